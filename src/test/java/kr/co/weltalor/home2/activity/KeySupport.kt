package kr.co.weltalor.home2.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.CallableFunctions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kr.co.fenvalix.doorlock.service.DoorLockHost
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.fenvalix.doorlock.service.DoorLockState
import kr.co.fenvalix.stub.DoorLockDevice
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.library.MobileKeyCode
import kr.co.weltalor.home2.library.MobileKeyRepository
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the install and send-key tests share: signed-up users, a family key on a stand-in lock, the main thread. */
internal object KeySupport {
    val app get() = RuntimeEnvironment.getApplication()

    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Starts a screen with the intent the previous one built, as Android does. */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }.get().also { idle() }

    /**
     * Closes the screens opened so far: their broadcast receivers leave the support library's
     * LocalBroadcastManager, which outlives a test.
     */
    fun closeScreens() {
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        opened.clear()
    }

    /** Empties the stand-ins' stores and the app's caches, and opens the local key store as the app does. */
    fun reset() {
        closeScreens()
        DoorLockServiceManager.stop()
        DoorLockState.reset()
        FirebaseFirestore.reset()
        FirebaseAuth.getInstance().signOut()
        FireStoreManager.destroy()
        MobileKeyRepository.initRealm(app)
    }

    /** Signs in with the code the Auth stand-in sent and signs up (callable createUser); gives the uid. */
    fun signUp(phone: String, name: String): String {
        signIn(phone)
        CallableFunctions.call("createUser", mapOf("name" to name, "termsOfService" to true))
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    fun signIn(phone: String) {
        var verificationId = ""
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(exception: FirebaseException) {}
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                    verificationId = id
                }
            }, null)
        val code = PhoneAuthProvider.sentCode(phone)
        assertTrue(FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code)).isSuccessful)
        FireStoreManager.destroy()
    }

    /**
     * The signed-in user's family key on the lock, as an install leaves it: a code book on the
     * lock, the key (callable createFamilykey), its code in the local store, and the app's caches
     * loaded as the main screen loads them.
     */
    fun familyKey(lock: DoorLockDevice, serial: String, name: String): DoorKey {
        val access = lock.installCodeBook("Code_00").split(":")
        @Suppress("UNCHECKED_CAST")
        val created = CallableFunctions.call("createFamilykey", mapOf("name" to name, "doorlockSerial" to serial,
            "codebookSerial" to access[0], "doorlockBattery" to 80,
            "settings" to mapOf("firmwareVersion" to "1.0", "deviceType" to 1, "otpLen" to 6))) as Map<String, Any?>
        val id = created["mobilekeyId"] as String
        MobileKeyRepository.save(MobileKeyCode(id, serial, access[2], FirebaseAuth.getInstance().currentUser!!.uid, true))
        val manager = FireStoreManager.getInstance()
        return runBlocking {
            manager.updateUser()
            manager.selectDoorLocks()
            manager.myMobileKeys.first { it.id == id }.also { manager.selectDoorLocks(it) }
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread with the Bluetooth and coroutine threads until the condition holds. */
    fun until(what: String, seconds: Int = 20, condition: () -> Boolean) = DoorLockHost.pumpUntil(what, seconds, condition)

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The texts of the latest dialog's views, e.g. a popup's title and message. */
    fun dialogTexts(): List<String> {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
        val texts = ArrayList<String>()
        fun collect(view: View) {
            if (view is TextView) texts.add(view.text.toString())
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(dialog.window!!.decorView)
        return texts
    }
}
