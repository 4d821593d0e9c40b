/*
 * Drives FireStoreManager's suspend calls inside runBlocking against documents each test writes
 * straight into FirebaseFirestore, then reads those documents back to check what the calls stored.
 * Before each test, signIn resets FirebaseFirestore, signs in a fixed phone number through
 * TestSupport and keeps the returned uid, which every document path embeds. The helpers doc, put,
 * read and key share one slash-separated path scheme, so seeded data and assertions point at the
 * same documents. Some tests also check the manager's in-memory lists and maps, which its select
 * calls fill.
 */
package kr.co.weltalor.home2.firebase

import android.app.Application
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kr.co.fenvalix.api.KeyStoreHelper
import kr.co.weltalor.home2.AndroidKeyStoreHost
import kr.co.weltalor.home2.TestSupport
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.NotificationSettings
import kr.co.weltalor.home2.library.MobileKeyCode
import kr.co.weltalor.home2.library.MobileKeyRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date

/** The data-layer jobs through FireStoreManager as the screens call it, on the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FireStoreManagerTest {
    /**
     * Set in signIn before each test; every seeded path under users, user_profiles,
     * user_mobilekeys and user_doorlock_histories is built on it.
     */
    private lateinit var uid: String

    @Before
    fun signIn() {
        FirebaseFirestore.reset()
        uid = TestSupport.signIn("+821055501234")
        // sPushToken is static on FireStoreManager, so it is set back to empty here; otherwise the
        // "tokenB" that userSession leaves would carry into the next test.
        FireStoreManager.sPushToken = ""
        AndroidKeyStoreHost.install()
        // KeyStoreHelper is set up with the Robolectric application; its publicKey is what
        // userSession expects updateUser to store as publickey.
        KeyStoreHelper.initialize(RuntimeEnvironment.getApplication())
    }

    /**
     * Reads the path as alternating collection and document names:
     * "user_mobilekeys/u/mobilekeys/k1" gives collection user_mobilekeys, document u, then
     * collection mobilekeys, document k1.
     */
    private fun doc(path: String): DocumentReference {
        val p = path.split("/")
        var ref = FirebaseFirestore.getInstance().collection(p[0]).document(p[1])
        // Starts at index 2 in pairs, so the path needs an even number of parts; an odd count
        // makes p[i + 1] run past the end.
        for (i in 2 until p.size step 2) ref = ref.collection(p[i]).document(p[i + 1])
        return ref
    }

    /**
     * Replaces the whole document with the given pairs; nothing waits for the returned task.
     */
    private fun put(path: String, vararg fields: Pair<String, Any?>) = doc(path).set(mapOf(*fields))
    /**
     * Takes .result at once, so get() must already be complete on return; a missing document has
     * null data and the !! throws.
     */
    private fun read(path: String) = doc(path).get().result!!.data!!
    /**
     * The key's name is its id; by default it sits on lock S1 as a familykey.
     */
    private fun key(id: String, status: String, serial: String = "S1", type: String = "familykey") =
            put("user_mobilekeys/$uid/mobilekeys/$id", "type" to type, "status" to status, "name" to id, "doorlockSerial" to serial)

    @Test
    fun userSession() = runBlocking {
        val manager = FireStoreManager.getInstance()
        // Still false here because no users document exists yet; it becomes true after users and
        // user_profiles are both written.
        assertFalse(manager.isExistUser())
        put("users/$uid", "name" to "Kim", "pushToken" to "other", "deviceSession" to "")
        put("user_profiles/$uid", "name" to "Kim")
        assertTrue(manager.isExistUser())
        // At this point deviceSession is "" and sPushToken is "", and checkUser returns true.
        assertTrue(manager.checkUser())

        // This device registers its token as the session; another device's token is then refused.
        FireStoreManager.sPushToken = "tokenA"
        assertTrue(manager.updateUser())
        assertEquals("tokenA", read("users/$uid")["deviceSession"])
        assertEquals(KeyStoreHelper.getInstance().publicKey, read("users/$uid")["publickey"])
        assertTrue(manager.checkUser())
        FireStoreManager.sPushToken = "tokenB"
        assertFalse(manager.checkUser())
        // With forceSignOut, the mismatched token makes updateUser return false and signs the user
        // out, as the null currentUser shows.
        assertFalse(manager.updateUser(forceSignOut = true))
        assertNull(FirebaseAuth.getInstance().currentUser)
        FireStoreManager.destroy()
        // After destroy() and with no signed-in user, updateDeviceSession on a fresh getInstance()
        // returns false.
        assertFalse(FireStoreManager.getInstance().updateDeviceSession("t", "t"))
    }

    @Test
    fun profileEdits() = runBlocking {
        put("users/$uid", "name" to "Kim", "serviceType" to 0)
        put("user_profiles/$uid", "name" to "Kim")
        val manager = FireStoreManager.getInstance()
        assertTrue(manager.checkUser())
        assertTrue(manager.updateUserName("Lee"))
        assertTrue(manager.updateProfileImage("aGVsbG8="))
        assertTrue(manager.updateServiceType(1))
        assertEquals("Lee", FirebaseAuth.getInstance().currentUser!!.displayName)
        // Both updates write user_profiles, which afterwards holds exactly these two fields.
        assertEquals(mapOf("name" to "Lee", "image" to "aGVsbG8="), read("user_profiles/$uid"))
        // Firestore returns stored integers as Long, so the 1 written by updateServiceType
        // compares as 1L.
        assertEquals(1L, read("users/$uid")["serviceType"])
        // serviceType 1 is what makes isBackground true.
        assertTrue(manager.user!!.isBackground())
        // selectProfile prefixes the stored image with "data:image/jpg;base64,"; a uid with no
        // profile gives null.
        assertEquals("data:image/jpg;base64,aGVsbG8=", manager.selectProfile(uid)!!.imageUri)
        assertNull(manager.selectProfile("nobody"))
    }

    @Test
    fun myKeysFollowTheLocalCodes() = runBlocking {
        // The local code store has to be opened before save and deleteById below use it.
        MobileKeyRepository.initRealm(RuntimeEnvironment.getApplication())
        put("users/$uid", "name" to "Kim")
        key("k1", "enabled")
        key("k2", "disabled")
        key("k3", "waiting")
        MobileKeyRepository.save(MobileKeyCode("k2", "S1", "code2"))
        // Only k2 has a local code now; deleteById makes sure k1 has none.
        MobileKeyRepository.deleteById("k1")
        val manager = FireStoreManager.getInstance()

        // k1 has no local code and is disabled, k2 has one and is enabled; a waiting key stays.
        assertTrue(manager.selectDoorLocks())
        assertEquals(listOf("disabled", "enabled", "waiting"), manager.myMobileKeys.map { it.status })
        // The changed statuses are written back to the stored documents, not only to myMobileKeys.
        assertEquals("disabled", read("user_mobilekeys/$uid/mobilekeys/k1")["status"])
        assertEquals("enabled", read("user_mobilekeys/$uid/mobilekeys/k2")["status"])

        // The snapshot listener replaces the list when the keys change.
        key("k4", "enabled", "S2", "guestkey")
        // No select call follows the put, so k4 reaches the list only through the listener; it
        // comes last, as a guestkey on lock S2.
        assertEquals(listOf("k1", "k2", "k3", "k4"), manager.myMobileKeys.map { it.id })
        assertEquals("guestkey", manager.myMobileKeys[3].keyType)
    }

    @Test
    fun backgroundKeyList() = runBlocking {
        key("k1", "enabled")
        put("users/$uid", "serviceType" to 0)
        // The static myMobileKeys() gives null while serviceType is 0 and the key list once it is
        // 1.
        assertNull(FireStoreManager.myMobileKeys())
        put("users/$uid", "serviceType" to 1)
        assertEquals(listOf("k1"), FireStoreManager.myMobileKeys()!!.map { it.id })
        FireStoreManager.getInstance()
        put("users/$uid", "serviceType" to 0)
        // After getInstance() has been called, serviceType 0 no longer yields null.
        assertEquals(listOf("k1"), FireStoreManager.myMobileKeys()!!.map { it.id })
    }

    @Test
    fun keyNameAndNotifications() = runBlocking {
        key("k1", "enabled")
        val manager = FireStoreManager.getInstance()
        assertTrue(manager.updateMobileKeyName("k1", "Front door"))
        assertTrue(manager.updateMobileKeyNotification("k1", NotificationSettings.FIELD_HISTORY, false))
        val stored = read("user_mobilekeys/$uid/mobilekeys/k1")
        assertEquals("Front door", stored["name"])
        // FIELD_HISTORY is stored inside the notifications map under openHistories.
        assertEquals(mapOf("openHistories" to false), stored["notifications"])
        // Unknown key ids make both updates return false.
        assertFalse(manager.updateMobileKeyName("missing", "x"))
        assertFalse(manager.updateMobileKeyNotification("missing", NotificationSettings.FIELD_USER, true))
    }

    @Test
    fun lockProfiles() = runBlocking {
        put("doorlock_private_profiles/S1", "battery" to 80, "publickey" to "-----BEGIN PUBLIC KEY-----\nAB\n-----END PUBLIC KEY-----",
                "settings" to mapOf("firmwareVersion" to "1.2", "deviceType" to 3, "otpLen" to 6))
        put("doorlock_public_profiles/S2", "battery" to 50)
        val manager = FireStoreManager.getInstance()

        // A familykey reads doorlock_private_profiles and a guestkey doorlock_public_profiles,
        // both by doorLockSerial.
        val family = manager.selectDoorLocks(DoorKey("familykey").apply { doorLockSerial = "S1" })!!
        assertEquals(80, family.battery)
        // publicKey() drops the PEM header and footer lines, leaving "AB".
        assertEquals("AB", family.publicKey())
        assertEquals("1.2", family.setting!!.version)
        assertEquals(50, manager.selectDoorLocks(DoorKey("guestkey").apply { doorLockSerial = "S2" })!!.battery)
        // A key with no doorLockSerial gives null.
        assertNull(manager.selectDoorLocks(DoorKey("familykey")))
        assertEquals(50, manager.selectPublicDoorLocks("S2")!!.battery)
        // selectPublicDoorLocks also caches the profile in myPublicDoorLocks under its serial.
        assertEquals("S2", manager.myPublicDoorLocks["S2"]!!.id)
        assertNull(manager.selectPublicDoorLocks(null))

        assertTrue(manager.updateDoorLockPeriodOtp("S1", 8, 3))
        // Reloads S1 so that myDoorLocks holds the settings as stored after the update.
        manager.selectDoorLocks(DoorKey("familykey").apply { doorLockSerial = "S1" })
        assertEquals(8, manager.myDoorLocks["S1"]!!.setting!!.periodOtpLength)
        assertEquals(3, manager.myDoorLocks["S1"]!!.setting!!.periodStartTime)
        // S9 has no profile, so the update returns false.
        assertFalse(manager.updateDoorLockPeriodOtp("S9", 8, 3))
    }

    @Test
    fun lockKeysAndHistories() = runBlocking {
        put("doorlock_mobilekeys/S1/mobilekeys/a", "type" to "familykey", "status" to "enabled", "ownedBy" to uid)
        put("doorlock_mobilekeys/S1/mobilekeys/b", "type" to "guestkey", "status" to "enabled",
                "dateValidity" to mapOf("startDay" to "2024-01-01", "endDay" to "2024-01-31", "weekday" to listOf("monday")))
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        for ((id, ago) in listOf("h1" to day, "h2" to 3 * day, "h3" to 6 * day, "h4" to 0L)) {
            put("user_doorlock_histories/$uid/doorlocks/S1/histories/$id", "action" to "familykey_opened", "eventedAt" to Date(now - ago))
        }
        val manager = FireStoreManager.getInstance()

        assertTrue(manager.selectDoorLockMobileKeys("S1"))
        val keys = manager.doorLockMobileKeys["S1"]!!
        assertEquals(listOf("a", "b"), keys.map { it.id })
        assertEquals(listOf("monday"), keys[1].validity!!.weekDay)
        // b carries an endDay in its dateValidity, and isExpired is true for it.
        assertTrue(keys[1].isExpired)

        // The last five days, newest first.
        assertTrue(manager.selectHistories("S1"))
        // h3, six days old, falls outside the five days; h4 (now), h1 (one day) and h2 (three
        // days) remain.
        assertEquals(listOf("h4", "h1", "h2"), manager.doorLockHistories["S1"]!!.map { it.id })
    }
}
