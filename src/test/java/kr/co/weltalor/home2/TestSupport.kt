package kr.co.weltalor.home2

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import kr.co.fenvalix.api.KeyStoreHelper
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.service.DoorLockHost
import kr.co.fenvalix.doorlock.service.DoorLockPrefs
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.fenvalix.doorlock.service.DoorLockState
import kr.co.weltalor.home2.activity.SplashActivity
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Shared by the screen tests: setting up and resetting the host and stand-ins, waiting, signing a phone number in and up. */
object TestSupport {
    /** Runs the main looper (its clock moving on with the real time) until [done] holds; fails after 30 s. */
    fun waitUntil(done: () -> Boolean) = DoorLockHost.pumpUntil("condition", 30, done)

    /** The app started as Android starts it, up to its first screen: the splash gone on, or showing the sign-in. */
    fun splash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val signIn = splash.getString(R.string.sign_in_info_1)
        waitUntil { splash.isFinishing || splash.findViewById<TextView>(R.id.text_subtitle).text == signIn }
        return splash
    }

    /** The texts of the visible text views under [view], in layout order. */
    fun visibleTexts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) } else emptyList()
    }

    /** Builds the activity that [from] started last, with its intent. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Signs [phone] in through the Auth stand-in (code request, then the code it sent); gives its uid. */
    fun signIn(phone: String): String {
        var verificationId: String? = null
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 120, TimeUnit.SECONDS, null,
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(exception: FirebaseException) = throw exception
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
            }, null)
        val credential = PhoneAuthProvider.getCredential(verificationId!!, PhoneAuthProvider.sentCode(phone))
        check(FirebaseAuth.getInstance().signInWithCredential(credential).isSuccessful)
        FireStoreManager.destroy()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** Signs [phone] in and creates its user in the backend stand-in, bound to this device's push token; gives its uid. */
    fun signUp(phone: String, name: String): String {
        val uid = signIn(phone)
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        val user = mapOf("name" to name, "termsOfService" to true, "pushToken" to token, "deviceSession" to token)
        check(FirebaseFunctions.getInstance().getHttpsCallable("createUser").call(user).isSuccessful)
        return uid
    }

    /** Call before each test (@Before): the device's AndroidKeyStore (Robolectric has none) with the app's key pair; clear stand-ins. */
    fun setUp() {
        AndroidKeyStoreHost.install()
        KeyStoreHelper.initialize(RuntimeEnvironment.getApplication())
        settle()
        clear()
    }

    /**
     * Call after each test (@After): clear stand-ins; the door-lock service stopped so that the next
     * test's app starts its own; logging off again (HomeApplication pointed it at this test's cache
     * dir, which goes away).
     */
    fun reset() {
        clear()
        settle()
        ReflectionHelpers.setStaticField(DoorLockPrefs::class.java, "instance", null) // held this test's app
        Logger.setAllLevelsEnabled(false)
        Logger.setLogFile(null, null, false)
    }

    /**
     * Stops the door-lock service once the coroutines of its starts are over: each start's
     * ServiceCallbackManager.showForeground loads the keys (the log shows "myMobileKeys =") and then
     * polls up to 5.5 s for a running service to hand them to ("updateMobileKeys()"), which would
     * otherwise be a service that a later step or test starts. A service runs meanwhile for them.
     */
    fun settle() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(Looper.getMainLooper()).idle() // the app's service connection: it stops without keys
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
        DoorLockServiceManager.stop()
        DoorLockState.getInstance().setConnected(true) // so that this start loads no keys of its own
        DoorLockServiceManager.start(app) // stays until the main looper delivers its connection
        while (logLines("updateMobileKeys()").size < logLines("myMobileKeys =").size) {
            if (time.parse(logLines("myMobileKeys =").last().substring(0, 29)).time + 6500 < System.currentTimeMillis()) break
            Thread.sleep(20)
        }
        DoorLockServiceManager.stop()
        shadowOf(Looper.getMainLooper()).idle()
        DoorLockState.reset()
    }

    private fun logLines(what: String): List<String> {
        val log = File(Logger.getLogFilePath(null))
        return if (log.exists()) log.readLines().filter { it.contains(what) } else emptyList()
    }

    /**
     * Runs [step], a step of the app that (re)starts the door-lock service, on a phone with
     * Bluetooth on, and waits until the key of lock [serial] has reached its Bluetooth service: by
     * the update after the start's key loading (ServiceCallbackManager.showForeground, on another
     * thread), or by the service's start when the loading ended before the service connected. A lock
     * in reach before would meet the service while its keys change under it.
     */
    fun keyReachesService(serial: String, step: () -> Unit) {
        fun handed() = logLines(serial).count { "updateDevices =" in it || "devices add =" in it }
        val before = handed()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        step()
        DoorLockHost.pumpUntil("key handed to the service", 30) { handed() > before }
    }

    /** Signed out, an empty store and storage, no push token known yet (as in a new process). */
    private fun clear() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.reset()
        ReflectionHelpers.getField<MutableMap<*, *>>(FirebaseStorage.getInstance(), "uploads").clear()
        FireStoreManager.destroy()
        FireStoreManager.sPushToken = ""
    }
}
