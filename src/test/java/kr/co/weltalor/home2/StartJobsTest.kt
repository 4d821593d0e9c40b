/*
 * Drives the app's start flows under Robolectric from the splash screen onward. It covers first
 * start signed out, a returning signed-in user, a new process start that opens a lock, phone
 * sign-in with wrong, sent and duplicate-session codes, sign-up, the main key list, push handling
 * and the log-upload gesture. Every test runs between TestSupport.setUp() and TestSupport.reset().
 * The tests obtain each next screen with next(from, class), and they poll with waitUntil for
 * results that arrive after asynchronous auth, Firestore or service work.
 */
package kr.co.weltalor.home2

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.CallableFunctions
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.storage.FirebaseStorage
import kr.co.fenvalix.doorlock.service.CookieService
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.fenvalix.stub.DoorLockDevice
import kr.co.weltalor.home2.TestSupport.next
import kr.co.weltalor.home2.TestSupport.splash
import kr.co.weltalor.home2.TestSupport.waitUntil
import kr.co.weltalor.home2.activity.*
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.library.ServiceCallbackManager
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.DuplicateDialog
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The start jobs, each reached from the launcher as the app reaches it. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val phone = "2025550123"
    /**
     * The phone field gets the local number, while codes are looked up and users registered under
     * this +1 form.
     */
    private val e164 = "+1$phone"

    @Before
    fun setUp() = TestSupport.setUp()

    @After
    fun tearDown() = TestSupport.reset()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)
    private fun hint(activity: Activity, id: Int) = activity.findViewById<EditText>(id).hint.toString()

    /** Sign-in or sign-up button, number, code request and [code] (default: the one sent). */
    private fun phoneAuth(button: Int, code: String? = null): PhoneAuthActivity {
        val splash = splash()
        splash.findViewById<View>(button).performClick()
        val auth = next(splash, PhoneAuthActivity::class.java)
        text(auth, R.id.edit_phone_number).text = phone
        auth.findViewById<View>(R.id.button_request).performClick()
        // With no code given, the code recorded for e164 is typed. It matches only if the screen
        // sent its request under the +1 form of the typed number.
        text(auth, R.id.edit_verification_code).text = code ?: PhoneAuthProvider.sentCode(e164)
        auth.findViewById<View>(R.id.button_action).performClick()
        // The returned screen may still be open, so callers wait for it to finish or for a dialog.
        return auth
    }

    /**
     * Robolectric keeps the most recently shown dialog. Callers poll it because dialogs appear
     * only after asynchronous sign-in work.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog()

    @Test
    fun startSignedOutShowsSignIn() {
        val app = RuntimeEnvironment.getApplication()
        val splash = splash()
        // Without a signed-in user the splash screen stays open instead of forwarding.
        assertEquals(false, splash.isFinishing)
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // Exactly these three channel ids must exist after startup, compared as a set so their
        // order does not matter.
        assertEquals(setOf("Service", "Notice", "DoorControl"), channels.toSet())
        // nextStartedService removes and returns the oldest recorded start, so CookieService must
        // be the first service started.
        assertEquals(CookieService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // the app's service callbacks are registered (the manager then stops: no keys)
        assertSame(ServiceCallbackManager, ReflectionHelpers.getStaticField(DoorLockServiceManager::class.java, "sServiceCallback"))
    }

    @Test
    fun startSignedInGoesToMain() {
        // signed in on this device; the push token is not known yet when the check starts
        TestSupport.signUp(e164, "Kim")
        val splash = splash()
        // A finishing splash screen plus MainActivity as the next started activity together show
        // the signed-in branch.
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertNotNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun newStartOpensTheDoorOnApproachWithAKeyMadeBefore() {
        // a user as sign-up leaves it (foreground service type) with a family key and its code on this phone
        TestSupport.signUp(e164, "Kim")
        val lock = DoorLockDevice("AB12CD34")
        try {
            KeySupport.familyKey(lock, "AB12CD34", "Home")
            // the process starts anew, as Android starts it: the application, then the launcher up to the main screen
            TestSupport.keyReachesService("AB12CD34") {
                // onCreate is called again on the existing Application to repeat a process start
                // within the same test.
                RuntimeEnvironment.getApplication().onCreate()
                next(splash(), MainActivity::class.java)
            }
            // The lock only advertises once the main screen is up, so the opening must come
            // through what that start set up.
            lock.advertise()
            // Waits, with a limit of 40, until the history for this serial holds a
            // familykey_opened action.
            KeySupport.until("family key opening", 40) { "familykey_opened" in KeySupport.historyActions("AB12CD34") }
        } finally {
            // leave() runs even when the wait fails, before the test ends.
            lock.leave()
        }
    }

    @Test
    fun signInWithWrongCodeThenTheSentCode() {
        TestSupport.signUp(e164, "Kim")
        // Signing out keeps the Firestore user record, so the sign-in that follows finds an
        // existing account.
        FirebaseAuth.getInstance().signOut()
        val auth = phoneAuth(R.id.button_sign_in, "12345")
        // A wrong code is reported in the field's hint, and the same screen stays open for a
        // second try.
        assertEquals(auth.getString(R.string.error_wrong_code), hint(auth, R.id.edit_verification_code))

        text(auth, R.id.edit_verification_code).text = PhoneAuthProvider.sentCode(e164)
        auth.findViewById<View>(R.id.button_action).performClick()
        // Finishing comes after asynchronous sign-in, so it is polled.
        waitUntil { auth.isFinishing }
        next(auth, MainActivity::class.java)
    }

    @Test
    fun signInWithSessionOnAnotherDeviceTakesOverAfterConfirm() {
        TestSupport.signUp(e164, "Kim")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Another device is simulated by overwriting both pushToken and deviceSession. This
        // mismatch brings up DuplicateDialog at sign-in.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("pushToken", "other device", "deviceSession", "other device")
        FirebaseAuth.getInstance().signOut()
        val auth = phoneAuth(R.id.button_sign_in)
        waitUntil { latestDialog() is DuplicateDialog }
        // Confirming in DuplicateDialog, whose id is button_possitive, takes over the session.
        latestDialog().findViewById<View>(R.id.button_possitive).performClick()
        waitUntil { auth.isFinishing }
        next(auth, MainActivity::class.java)
        val session = FirebaseFirestore.getInstance().collection("users").document(uid).get().result!!.data!!["deviceSession"]
        // After the takeover the stored session equals this device's push token held in
        // FireStoreManager.sPushToken.
        assertEquals(FireStoreManager.sPushToken, session)
    }

    @Test
    fun signInWithUnknownOrInvalidNumber() {
        // No account exists in this test, so the sign-in ends in the not-found dialog.
        val auth = phoneAuth(R.id.button_sign_in)
        waitUntil { latestDialog() is CustomDialog }
        val dialog = latestDialog()
        assertEquals(auth.getString(R.string.popup_not_find_user_title), dialog.findViewById<TextView>(R.id.text_title).text.toString())
        // Confirming the not-found dialog leads to SignUpActivity.
        dialog.findViewById<View>(R.id.button_positive).performClick()
        next(auth, SignUpActivity::class.java)

        text(auth, R.id.edit_phone_number).text = ""
        auth.findViewById<View>(R.id.button_request).performClick()
        // An empty number is rejected on the screen itself, with the error placed in the phone
        // field's hint.
        assertEquals(auth.getString(R.string.error_wrong_phone_number), hint(auth, R.id.edit_phone_number))
    }

    @Test
    fun signUp() {
        val auth = phoneAuth(R.id.button_sign_up)
        val signUp = next(auth, SignUpActivity::class.java)
        val nextButton = signUp.findViewById<View>(R.id.button_sign_up_next)
        // The first press with an empty name only sets the error hint and does not move on.
        nextButton.performClick()
        assertEquals(signUp.getString(R.string.error_empty_name), hint(signUp, R.id.edit_sign_up_name))
        text(signUp, R.id.edit_sign_up_name).text = "Lee"
        nextButton.performClick()
        // With a name but the policy unchecked, the checkbox text turns the error color instead of
        // moving on.
        assertEquals(signUp.getColor(R.color.color_error_red), text(signUp, R.id.check_sign_up_policy).currentTextColor)
        signUp.findViewById<View>(R.id.button_policy_detail).performClick()
        // The policy detail opens WebViewActivity with Extra_Web set to "Web_Policy".
        assertEquals("Web_Policy", next(signUp, WebViewActivity::class.java).intent.getStringExtra("Extra_Web"))

        signUp.findViewById<android.widget.CheckBox>(R.id.check_sign_up_policy).isChecked = true
        nextButton.performClick()
        val finish = next(signUp, SignUpFinishActivity::class.java)
        assertEquals("Lee", text(finish, R.id.text_sign_up_user_name).text.toString())
        finish.findViewById<View>(R.id.button_sign_up_finished).performClick()
        waitUntil { finish.isFinishing }
        next(finish, MainActivity::class.java)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The entered name is stored in the Firestore user document of the new uid.
        assertEquals("Lee", FirebaseFirestore.getInstance().collection("users").document(uid).get().result!!.data!!["name"])
    }

    @Test
    fun mainScreenListsKeysAndADeliveredOne() {
        // another user installs a lock and sends a guest key to this number
        TestSupport.signUp("+12025550199", "Park")
        // Calls are made as the user signed in last. Here the other user creates the "Front" lock
        // with battery 87 and then delivers a guest key for it to e164.
        CallableFunctions.call("createFamilykey", mapOf("doorlockSerial" to "AB12CD34", "codebookSerial" to "1", "name" to "Front", "doorlockBattery" to 87))
        val validity = mapOf("startDay" to "2026-01-01", "endDay" to "2026-12-31", "startTime" to 0, "endTime" to 24)
        CallableFunctions.call("createDeliveries", listOf(mapOf("receiverPhoneNumber" to e164, "payload" to
                mapOf("type" to "guestkey", "doorlockSerial" to "AB12CD34", "name" to "Front", "dateValidity" to validity))))
        // Signing up the second user makes e164 the current user, who then creates the family key
        // "Home" with battery 20.
        TestSupport.signUp(e164, "Kim")
        CallableFunctions.call("createFamilykey", mapOf("doorlockSerial" to "EF56GH78", "codebookSerial" to "1", "name" to "Home", "doorlockBattery" to 20))

        val main = next(splash(), MainActivity::class.java)
        // The list is checked only after a fragment tagged "dialog" has been added.
        waitUntil { main.supportFragmentManager.findFragmentByTag("dialog") != null }
        val list = main.findViewById<RecyclerView>(R.id.recycler_key)
        fun battery(row: Int) = list.getChildAt(row)?.findViewById<TextView>(R.id.text_battery_info)?.text.toString()
        // The list must reach three rows, two keys and a last row, and battery texts fill in
        // later, so both are awaited.
        waitUntil { list.childCount == 3 && battery(0).isNotEmpty() && battery(1).isNotEmpty() }
        val keys = (0..1).map { list.getChildAt(it).tag as DoorKey }
        // Compared as a set because the order of the two key rows is not fixed. Each name must
        // still pair with its own battery: Home with 20, Front with 87.
        assertEquals(setOf("Home" to "20", "Front" to "87"), (0..1).map { keys[it].doorLockName to battery(it) }.toSet())

        for (row in 0..2) {
            list.getChildAt(row).performClick()
            // peek does not consume the start. nextStartedActivity then removes it, so each row
            // sees only its own start.
            waitUntil { shadowOf(main).peekNextStartedActivity() != null }
            val intent = shadowOf(main).nextStartedActivity
            // Rows 0 and 1 open FamilyKeyActivity or GuestKeyActivity by the key's isFamily. For
            // row 2, getOrNull gives null, so it must open InstallActivity with no
            // Extra_MobileKey.
            val screen = keys.getOrNull(row)?.let { if (it.isFamily) FamilyKeyActivity::class else GuestKeyActivity::class } ?: InstallActivity::class
            assertEquals(screen.java.name, intent.component!!.className)
            assertEquals(keys.getOrNull(row)?.id, intent.getStringExtra("Extra_MobileKey"))
        }
        main.findViewById<View>(R.id.button_menu).performClick()
        val menu = shadowOf(main).nextStartedActivityForResult
        assertEquals(MenuActivity::class.java.name, menu.intent.component!!.className)
        // Feeding RESULT_OK back as the menu's result must take main to SignInActivity.
        shadowOf(main).receiveResult(menu.intent, Activity.RESULT_OK, null)
        next(main, SignInActivity::class.java)
    }

    @Test
    fun pushNotificationAndKeyRemovalRestart() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(HomeFirebaseMessagingService::class.java).create().get()
        // Creating the service may record service starts, so the list is cleared first. The later
        // nextStartedService then reports a start made by onMessageReceived.
        shadowOf(app).clearStartedServices()
        // The data carries a localization key with its argument for the text, and a
        // guestkey_deleted action.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("bodyLocKey", "door_opened"); putString("bodyLocArgs", "Front"); putString("action", "guestkey_deleted") }))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Service", posted.channelId)
        // The text must equal the noti_door_open string formatted with "Front", on the Service
        // channel.
        assertEquals(app.getString(R.string.noti_door_open, "Front"), posted.extras.getCharSequence("android.text").toString())
        // Tapping the notification reopens SplashActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        // Handling this message must start CookieService.
        assertEquals(CookieService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun longPressOnTheSplashLogoUploadsTheLog() {
        val splash = splash()
        // Counting uploads beforehand means an upload left from earlier cannot satisfy the wait.
        val before = FirebaseStorage.getInstance().uploads().size
        splash.findViewById<View>(R.id.main_logo).performLongClick()
        waitUntil { FirebaseStorage.getInstance().uploads().size > before }
        assertEquals("text/plain", FirebaseStorage.getInstance().uploads().values.last().metadata.contentType)
    }
}
