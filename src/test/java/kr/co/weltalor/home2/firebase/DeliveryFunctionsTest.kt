/*
 * Exercises the backend's callable functions under Robolectric with a reset Firestore and a
 * Realm-backed local key store, calling them through DeliveryFunctions.request as the app does.
 * request turns the callback into a suspending call that returns the finished Task, so each test
 * checks isSuccessful, the result data or the exception. The helpers sign users in and up, install
 * a lock with a family key and build guest deliveries. TestSupport.signIn switches the acting user
 * between steps, and FireStoreManager queries then show what that user and the lock see.
 */
package kr.co.weltalor.home2.firebase

import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.runBlocking
import kr.co.weltalor.home2.castTo
import kr.co.weltalor.home2.TestSupport
import kr.co.weltalor.home2.entity.DeviceSettings
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.HistoryEvent
import kr.co.weltalor.home2.library.MobileKeyCode
import kr.co.weltalor.home2.library.MobileKeyRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** The backend's callable functions, reached through DeliveryFunctions and FireStoreManager as the app calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeliveryFunctionsTest {
    /**
     * Two phone numbers; which user is signed in is switched with TestSupport.signIn before each
     * backend call.
     */
    private val kim = "+821055510001"
    private val lee = "+821055510002"

    @Before
    fun setUp() {
        // Each test starts with empty backend data and an initialised local key store.
        FirebaseFirestore.reset()
        MobileKeyRepository.initRealm(RuntimeEnvironment.getApplication())
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun request(function: String, data: Any?) = suspendCoroutine<Task<HttpsCallableResult>> {
        val callback = object : ResultCallback<HttpsCallableResult> {
            override fun onComplete(task: Task<HttpsCallableResult>) = it.resume(task)
            override fun onCancled() {}
        }
        // A List goes to the list overload of DeliveryFunctions.request; every other value, null
        // included, goes to the other overload.
        if (data is List<*>) DeliveryFunctions.request(function, data as List<Any>, callback)
        else DeliveryFunctions.request(function, data, callback)
    }

    private suspend fun signUp(phone: String, name: String): String {
        // Signs in first, so createUser makes the account for that uid; the uid is returned for
        // ownership checks.
        val uid = TestSupport.signIn(phone)
        assertTrue(request("createUser", UserAccount("token", "publicKey", name, true, false)).isSuccessful)
        return uid
    }

    private suspend fun install(serial: String, codeBook: String): String {
        // The battery of 80 and the settings version "1.0" set here are what aFamilyKeyIs... later
        // reads back from the lock.
        val request = RequestDoorLock("Home", serial, codeBook, null, 80, DeviceSettings("1.0", 2))
        // The function's result data is cast to a MobileKeyDocument, and its key id is returned.
        return request("createFamilykey", request).result.data.castTo(MobileKeyDocument::class.java)!!.mobileKeyId
    }

    /**
     * Every guest key here uses code book C0, the one install puts on S1.
     */
    private fun guestKey(serial: String, code: String) =
            DeliveryPayload("Home", serial).apply { keyType = DoorKey.GUEST; codeBookSerial = "C0"; this.code = code }

    private suspend fun lockKeys(serial: String): List<DoorKey> {
        val manager = FireStoreManager.getInstance()
        // The fetch must succeed, and its result is read from the manager's map keyed by serial.
        assertTrue(manager.selectDoorLockMobileKeys(serial))
        return manager.doorLockMobileKeys[serial]!!
    }

    @Test
    fun signUpCreatesTheUserThatCheckUserFinds() = runBlocking {
        signUp(kim, "Kim")
        val manager = FireStoreManager.getInstance()
        assertTrue(manager.isExistUser())
        assertTrue(manager.checkUser())
        assertEquals("Kim", manager.profile!!.name)
        // The account exists now, so a second sign-up fails.
        assertFalse(request("createUser", UserAccount("token", "publicKey", "Kim", true, false)).isSuccessful)
    }

    @Test
    fun aFamilyKeyIsInMyKeysAndTheLockKeysAndFollowsTheLocalCode() = runBlocking {
        signUp(kim, "Kim")
        val id = install("S1", "C0")
        val manager = FireStoreManager.getInstance()
        // Without a local code the key is switched off on the server, with one it is switched on.
        assertTrue(manager.selectDoorLocks())
        assertEquals("disabled", manager.myMobileKeys.single { it.id == id }.status)
        assertEquals("disabled", lockKeys("S1").single().status)
        // Saving a code for the key id in the local store and selecting again flips the lock's
        // copy to enabled.
        MobileKeyRepository.save(MobileKeyCode(id, "S1", "code"))
        assertTrue(manager.selectDoorLocks())
        assertEquals("enabled", lockKeys("S1").single { it.id == id }.status)
        val key = manager.myMobileKeys.single()
        assertEquals(DoorKey.FAMILY to "S1", key.keyType to key.doorLockSerial)
        val lock = manager.selectDoorLocks(key)!!
        // The lock's battery and settings version come from the values install sent: 80 and "1.0".
        assertEquals(80 to "1.0", lock.battery to lock.setting!!.version)
        assertNotNull(lock.publicKey())
    }

    @Test
    fun aGuestKeySentToAPhoneNumberReachesThatUserAndTheLocalKeyStore() = runBlocking {
        // Lee must have an account before the delivery, so the phone number resolves to Lee's uid.
        val leeUid = signUp(lee, "Lee")
        signUp(kim, "Kim")
        install("S1", "C0")
        assertTrue(request("createDeliveries", listOf(RequestDelivery(lee, guestKey("S1", "G123")))).isSuccessful)

        TestSupport.signIn(lee)
        val manager = FireStoreManager.getInstance()
        assertTrue(manager.checkUser())
        // checkDelivery receives the key for Lee and stores its code locally, which the last
        // assertion reads back by key id.
        manager.checkDelivery(RuntimeEnvironment.getApplication())
        assertTrue(manager.selectDoorLocks())
        val key = manager.myMobileKeys.single()
        assertEquals(listOf(DoorKey.GUEST, "enabled", leeUid, "Kim"), listOf(key.keyType, key.status, key.ownerId, key.creatorName))
        assertEquals("G123", MobileKeyRepository.findCodeById(key.id))
    }

    @Test
    fun aCancelledDeliveryIsNoLongerCancellable() = runBlocking {
        // Lee never signs up here, so the delivery stays pending and can be cancelled.
        signUp(kim, "Kim")
        install("S1", "C0")
        assertTrue(request("createDeliveries", listOf(RequestDelivery(lee, guestKey("S1", "G123")))).isSuccessful)
        val manager = FireStoreManager.getInstance()
        manager.checkCancelableDelivery()
        assertTrue(manager.selectHistories("S1"))
        val historyId = manager.doorLockHistories["S1"]!!.single { it.action == HistoryEvent.GUEST_KEY_DELIVERY_CREATED }.id
        // The delivery is cancellable only after checkCancelableDelivery has run, and its id comes
        // from the creation history entry.
        assertTrue(DeliveryFunctions.isCancelable(historyId))
        // While pending, the guest key sits on the lock with status "waiting".
        assertEquals("waiting", lockKeys("S1").single { it.keyType == DoorKey.GUEST }.status)

        val cancel = hashMapOf("deliveryIds" to listOf(DeliveryFunctions.getCancelDeliveryID(historyId)))
        assertTrue(request("cancelDeliveries", cancel).isSuccessful)
        manager.checkCancelableDelivery()
        assertFalse(DeliveryFunctions.isCancelable(historyId))
        // Cancelling removes the waiting guest key and leaves only the family key.
        assertEquals(listOf(DoorKey.FAMILY), lockKeys("S1").map { it.keyType })
        // Only a pending delivery can be cancelled.
        assertFalse(request("cancelDeliveries", cancel).isSuccessful)
    }

    @Test
    fun removingOrDeletingAKeyTakesItOutOfBothLists() = runBlocking {
        signUp(lee, "Lee")
        val kimUid = signUp(kim, "Kim")
        install("S1", "C0")
        val family = DeliveryPayload("Home", "S1", "C1:x:F456")
        // Two deliveries in one call, a family key and a guest key, both to Lee.
        assertTrue(request("createDeliveries", listOf(RequestDelivery(lee, family), RequestDelivery(lee, guestKey("S1", "G123")))).isSuccessful)
        TestSupport.signIn(lee)
        FireStoreManager.getInstance().run { checkUser(); checkDelivery(RuntimeEnvironment.getApplication()) }
        // After Lee accepts them, the lock holds three keys: Kim's family key plus Lee's two.
        assertEquals(3, lockKeys("S1").size)

        // The lock's owner removes Lee's family key; Lee deletes the guest key.
        TestSupport.signIn(kim)
        val leeFamily = lockKeys("S1").single { it.isFamily && it.ownerId != kimUid }
        // Kim, the signed-in lock owner, removes Lee's family key by naming Lee as the owner.
        assertTrue(request("removeMobilekey", MobileKey(leeFamily.id, leeFamily.ownerId, "S1")).isSuccessful)
        TestSupport.signIn(lee)
        val leeGuest = lockKeys("S1").single { !it.isFamily }
        // Naming Kim as the owner of Lee's guest key fails; only the request with the key's real
        // owner succeeds.
        assertFalse(request("deleteMobilekey", MobileKey(leeGuest.id, kimUid, "S1")).isSuccessful)
        assertTrue(request("deleteMobilekey", MobileKey(leeGuest.id, leeGuest.ownerId, "S1")).isSuccessful)

        // Only Kim's own key remains on the lock, and Lee has no keys left.
        assertEquals(listOf(kimUid), lockKeys("S1").map { it.ownerId })
        val manager = FireStoreManager.getInstance()
        assertTrue(manager.selectDoorLocks())
        assertTrue(manager.myMobileKeys.isEmpty())
    }

    @Test
    fun createdHistoriesComeBackNewestFirstForFiveDays() = runBlocking {
        signUp(kim, "Kim")
        install("S1", "C0")
        // One hour in milliseconds; the events fall 2 hours, 1 hour and 6 days before now.
        val hour = 3600_000L
        val events = listOf(
                DoorLockEvent(HistoryEvent.FAMILY_KEY_OPENED, "S1", Timestamp(Date(System.currentTimeMillis() - 2 * hour)), null),
                DoorLockEvent(HistoryEvent.SETTING_MUTE_ENABLED, "S1", Timestamp(Date(System.currentTimeMillis() - hour)), null),
                DoorLockEvent(HistoryEvent.GUEST_KEY_OPENED, "S1", Timestamp(Date(System.currentTimeMillis() - 6 * 24 * hour)), null))
        assertTrue(request("createHistories", events).isSuccessful)
        // An eventedAt given as a string makes the batch fail, and no "x" entry shows up in the
        // histories.
        assertFalse(request("createHistories", listOf(hashMapOf("action" to "x", "doorlockSerial" to "S1", "eventedAt" to "today"))).isSuccessful)

        val manager = FireStoreManager.getInstance()
        assertTrue(manager.selectHistories("S1"))
        // Newest first: the install's FAMILY_KEY_CREATED, mute 1 hour ago, open 2 hours ago; the
        // 6-day-old guest open falls outside five days.
        assertEquals(listOf(HistoryEvent.FAMILY_KEY_CREATED, HistoryEvent.SETTING_MUTE_ENABLED, HistoryEvent.FAMILY_KEY_OPENED),
                manager.doorLockHistories["S1"]!!.map { it.action })
    }

    @Test
    fun syncReportsTheCodeBooksThatBelongToKeysAndDropsKeysWhoseCodeBookIsGone() = runBlocking {
        signUp(kim, "Kim")
        val id = install("S1", "C0")
        suspend fun sync(codeBooks: List<String>) =
                request("syncMobilekeys", RequestDoorLock(null, "S1", null, codeBooks)).result.data.castTo(SyncStatusDocument::class.java)!!
        // C0 belongs to the installed key, so only C0 is reported; C5 belongs to no key, and no
        // key is dropped.
        val first = sync(listOf("C0", "C5"))
        assertEquals(listOf("C0") to emptyList<String>(), first.codeBooks to first.mobileKeys)
        // Without C0 the key's code book is gone, so its id is reported as dropped and the lock's
        // key list becomes empty.
        val second = sync(listOf("C5"))
        assertEquals(emptyList<String>() to listOf(id), second.codeBooks to second.mobileKeys)
        assertTrue(lockKeys("S1").isEmpty())
    }

    @Test
    fun deletingTheUserRemovesItsDocumentsAndKeys() = runBlocking {
        signUp(kim, "Kim")
        install("S1", "C0")
        // deleteUser takes no data and acts on the signed-in user.
        assertTrue(request("deleteUser", null).isSuccessful)
        assertFalse(FireStoreManager.getInstance().isExistUser())
        assertTrue(lockKeys("S1").isEmpty())
    }

    @Test
    fun anUnknownFunctionOrBadInputFails() = runBlocking {
        signUp(kim, "Kim")
        // A function name the backend does not have fails with NOT_FOUND.
        val unknown = request("openEveryDoor", null)
        assertEquals(FirebaseFunctionsException.Code.NOT_FOUND, (unknown.exception as FirebaseFunctionsException).code)
        // A family-key request without a serial fails with INVALID_ARGUMENT.
        val noSerial = request("createFamilykey", RequestDoorLock("Home", null, "C0"))
        assertEquals(FirebaseFunctionsException.Code.INVALID_ARGUMENT, (noSerial.exception as FirebaseFunctionsException).code)
    }
}
