package kr.co.weltalor.home2.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.CallableFunctions
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kr.co.fenvalix.doorlock.service.DoorLockHost
import kr.co.fenvalix.stub.DoorLockDevice
import kr.co.weltalor.home2.TestSupport
import kr.co.weltalor.home2.entity.DocumentMapper
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.library.MobileKeyCode
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/** What the install and send-key tests share: signed-up users, a family key on a stand-in lock, the main thread. */
internal object KeySupport {
    val app get() = RuntimeEnvironment.getApplication()

    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Starts a screen with the intent the previous one built, as Android does. */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }.get().also { idle() }

    /** A screen opened so far, re-created from its saved state as on a rotation: the new activity. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> recreate(activity: T): T = (opened.single { it.get() === activity }.recreate().get() as T).also { idle() }

    /** The next screen the activity started, for a result or not (Robolectric's two queues move on together). */
    fun started(activity: Activity): ShadowActivity.IntentForResult {
        until("next screen") { hasStarted(activity) }
        val next = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity
        return next
    }

    fun hasStarted(activity: Activity) = shadowOf(activity).peekNextStartedActivityForResult() != null

    /**
     * Closes the screens opened so far: their broadcast receivers leave the support library's
     * LocalBroadcastManager, which outlives a test.
     */
    fun closeScreens() {
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        opened.clear()
    }

    /** Before each test: the host as the app needs it. After each: the screens closed, the stand-ins and caches emptied. */
    fun setUp() {
        TestSupport.setUp()
        // The app's start has bound its door-lock service, which stops without keys.
        idle()
    }

    fun reset() {
        closeScreens()
        TestSupport.reset()
    }

    /**
     * The signed-in user's family key on the lock, as an install leaves it: a code book on the
     * lock, the key (callable createFamilykey) and its code in the local store; the key as stored.
     */
    fun familyKey(lock: DoorLockDevice, serial: String, name: String): DoorKey {
        val access = lock.installCodeBook("Code_00").split(":")
        @Suppress("UNCHECKED_CAST")
        val created = CallableFunctions.call("createFamilykey", mapOf("name" to name, "doorlockSerial" to serial,
            "codebookSerial" to access[0], "doorlockBattery" to 80,
            "settings" to mapOf("firmwareVersion" to "1.0", "deviceType" to 1, "otpLen" to 6))) as Map<String, Any?>
        val id = created["mobilekeyId"] as String
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        MobileKeyRepository.save(MobileKeyCode(id, serial, access[2], uid, true))
        val stored = FirebaseFirestore.getInstance().collection("user_mobilekeys").document(uid)
            .collection("mobilekeys").document(id).get().result
        return DocumentMapper.toObjectWithId(stored, DoorKey::class.java)!!
    }

    /** The main screen as the app's start leaves it for a signed-in user: the splash, then the screen it started. */
    fun openMain(): MainActivity = open(MainActivity::class.java, started(TestSupport.splash()).intent)

    /** The main screen's add row -> the install screen -> its name page -> the guide. */
    fun openGuide(main: MainActivity, name: String): InstallActivity {
        val keys = main.findViewById<RecyclerView>(R.id.recycler_key)
        keys.getChildAt(keys.childCount - 1).performClick()
        val activity = open(InstallActivity::class.java, started(main).intent)
        activity.findViewById<EditText>(R.id.edit_install_oval_name).setText(name)
        activity.click(R.id.button_install_next)
        return activity
    }

    /** Android destroys a screen that has finished; Robolectric leaves that to the test. */
    fun destroyFinished() = opened.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /** The main screen's row of [key] -> the family key screen. */
    fun openFamilyKey(key: DoorKey, main: MainActivity = openMain()): FamilyKeyActivity {
        val list = main.findViewById<RecyclerView>(R.id.recycler_key)
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }.singleOrNull { (it.tag as? DoorKey)?.id == key.id }
        until("the key's row on the main screen") { row() != null }
        row()!!.performClick()
        return open(FamilyKeyActivity::class.java, started(main).intent)
    }

    /** The main screen's key row -> the family key screen -> its send button -> SendKeyTypeActivity. */
    fun openSendKeyType(key: DoorKey, main: MainActivity = openMain()): SendKeyTypeActivity {
        val family = openFamilyKey(key, main)
        family.click(R.id.button_send_key)
        val next = started(family)
        assertEquals(19, next.requestCode)
        return open(SendKeyTypeActivity::class.java, next.intent)
    }

    /** The lock's history as the app reads it for the signed-in user. */
    fun historyActions(serial: String): List<String> {
        val manager = FireStoreManager.getInstance()
        runBlocking { manager.selectHistories(serial) }
        return manager.doorLockHistories[serial].orEmpty().map { it.action }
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
    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.let { TestSupport.visibleTexts(it.window!!.decorView) } ?: emptyList()
}
