/*
 * Tests the menu, profile, family key, guest key and key management screens, each reached by
 * starting the app through the splash and tapping on from the main screen. Data is made by calling
 * the backend functions directly (CallableFunctions.call) as whichever user is signed in at that
 * moment, so the order of signUp and signIn calls decides who owns each key, delivery and history
 * event. Screens are built from the intent the previous one started (next), and results are fed
 * back with receiveResult to check how a screen reacts to the one it opened. Lists are read
 * through rows, which lays each list out tall enough to hold all of its rows.
 */
package kr.co.weltalor.home2.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.CallableFunctions
import com.google.firebase.storage.FirebaseStorage
import com.yalantis.ucrop.UCropActivity
import kr.co.weltalor.home2.TestSupport
import kr.co.weltalor.home2.TestSupport.next
import kr.co.weltalor.home2.TestSupport.waitUntil
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.library.MobileKeyCode
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/** Menu, profile and key screens (issue 7), each reached from the main screen after the app's start. */
@RunWith(RobolectricTestRunner::class)
class KeyScreensTest {
    /**
     * My number; the menu shows it formatted as +1 202-555-0101.
     */
    private val me = "+12025550101"
    /**
     * The account that sends keys to me; the profile test also uses it as a number already in use.
     */
    private val sender = "+12025550102"
    /**
     * The default guest validity: a date range, hours 9 to 18 and two weekdays, which the screens
     * render as one period, 09:00 ~ 18:00 and Mon Fri.
     */
    private val guestValidity = mapOf("startDay" to "2026-01-01", "endDay" to "2026-12-31", "startTime" to 9, "endTime" to 18,
            "weekday" to listOf("monday", "friday"))

    @Before
    fun setUp() = TestSupport.setUp()

    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun menuListsMyKeysOpensPagesUploadsTheLogAndLogsOut() {
        guestKeyFrom(sender, "Park", "S9", "Gate", me)
        TestSupport.signUp(me, "Kim")
        // A short pause so the family key is created after the guest key's delivery; the
        // newest-first order checked below depends on it.
        Thread.sleep(5)
        familyKey("S1", "Home")
        val main = main()
        val menu = menu(main)
        val rows = rows(menu.findViewById(R.id.recycler_key))
        // Row 0 is the profile header, and its key count is 2: my family key and the guest key
        // sent to me.
        assertEquals("Kim", text(rows[0], R.id.text_name))
        assertEquals("+1 202-555-0101", text(rows[0], R.id.text_phone_number))
        assertEquals(menu.getString(R.string.menu_oval, 2), text(rows[0], R.id.text_oval_num))
        // Newest first: my family key, then the guest key sent to me before it, with its dates, days, hours and sender.
        assertEquals(listOf("Home", "Gate"), rows.subList(1, 3).map { text(it, R.id.text_profile_oval_name) })
        assertEquals("Jan 1, 2026 ~ Dec 31, 2026", text(rows[2], R.id.text_period))
        assertEquals("Mon Fri 09:00 ~ 18:00", text(rows[2], R.id.text_day))
        // The sender's name fills in later than the rest of the row, so the list is laid out again
        // and polled until it shows.
        waitUntil { text(rows(menu.findViewById(R.id.recycler_key))[2], R.id.text_from) == "Park" }

        // The guide and FAQ buttons sit on the last row; each must start WebViewActivity with its
        // page name in Extra_Web.
        for ((button, page) in listOf(R.id.button_user_guide to "Web_Guide", R.id.button_faq to "Web_FAQ")) {
            rows.last().findViewById<View>(button).performClick()
            val web = shadowOf(menu).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, web.component!!.className)
            assertEquals(page, web.getStringExtra("Extra_Web"))
        }
        // A long press on the version text uploads the log, so exactly one upload must reach
        // storage.
        menu.findViewById<View>(R.id.text_version).performLongClick()
        waitUntil { FirebaseStorage.getInstance().uploads().size == 1 }

        // Logout asks, then clears the device session, signs out and answers RESULT_OK: the main screen goes to sign-in.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        rows.last().findViewById<View>(R.id.button_logout).performClick()
        // The positive button of the latest dialog confirms the logout.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_positive).performClick()
        waitUntil { menu.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(menu).resultCode)
        assertNull(FirebaseAuth.getInstance().currentUser)
        TestSupport.signIn(me)
        assertEquals("", doc("users/$uid")["deviceSession"])
        // The menu's RESULT_OK, fed back to the main screen, must make it start SignInActivity.
        shadowOf(main).receiveResult(menu.intent, Activity.RESULT_OK, null)
        assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // A user without keys sees the "no mobile key" row and no key count.
        TestSupport.signUp("+12025550103", "Lee")
        val empty = rows(menu(main()).findViewById(R.id.recycler_key))
        // A user with no keys gets three rows: the header, the no-key row and one more.
        assertEquals(3, empty.size)
        assertEquals(View.GONE, empty[0].findViewById<View>(R.id.text_oval_num).visibility)
        assertEquals(menu.getString(R.string.profile_no_mobile_key_title), text(empty[1], R.id.text_profile_oval_name))
    }

    @Test
    fun profileNamePhotoServiceTypePhoneNumberAndWithdrawal() {
        TestSupport.signUp(sender, "Park")
        TestSupport.signUp(me, "Kim")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val menu = menu(main())
        var profile = profile(menu)
        assertEquals("Kim", profile.findViewById<EditText>(R.id.edit_profile_name).text.toString())
        assertEquals("+1 202-555-0101", text(profile, R.id.text_profile_phone_num))

        profile.findViewById<View>(R.id.button_service_type).performClick()
        // The service type changes asynchronously; once the box is checked, the user document's
        // serviceType must be 1.
        waitUntil { profile.findViewById<CheckBox>(R.id.check_service_type).isChecked }
        assertEquals(profile.getString(R.string.service_type_background), text(profile, R.id.check_service_type))
        assertEquals(1L, (doc("users/$uid")["serviceType"] as Number).toLong())

        // A gallery photo and a camera photo, each through the crop screen: a square JPEG stored as base64 and shown.
        val app = RuntimeEnvironment.getApplication()
        // Storage permission, mounted storage and an activity for the capture intent let both
        // photo choices start their source instead of stopping early.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // Both pictures are 400 wide and 300 or 150 high; the crop makes a square whose side
        // equals the height, so the stored image must be 300x300 or 150x150.
        for ((button, height) in listOf(R.id.button_photo_select to 300, R.id.button_photo_shoot to 150)) {
            profile.findViewById<View>(R.id.image_view_profile).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            val source = shadowOf(profile).nextStartedActivity
            val picture = Bitmap.createBitmap(400, height, Bitmap.Config.ARGB_8888)
            // A gallery pick returns the file's URI as the result data; the camera writes to the
            // EXTRA_OUTPUT URI the app supplied and returns no data.
            if (button == R.id.button_photo_select) {
                val file = File(app.cacheDir, "picked.png")
                file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shadowOf(profile).receiveResult(source, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            } else {
                val output = source.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                app.contentResolver.openOutputStream(output)!!.use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shadowOf(profile).receiveResult(source, Activity.RESULT_OK, null)
            }
            val cropIntent = shadowOf(profile).nextStartedActivity
            // The crop activity really runs and must finish on its own with RESULT_OK; its result
            // intent is then given to the profile screen.
            val crop = Robolectric.buildActivity(UCropActivity::class.java, cropIntent).setup().get()
            assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
            // The image before this pass is kept so that the wait below ends only when the new
            // image has been stored.
            val before = doc("user_profiles/$uid")["image"]
            shadowOf(profile).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
            waitUntil { doc("user_profiles/$uid")["image"] != before }
            // The image field holds base64 text; decoding it and then the bitmap gives the stored
            // size.
            val bytes = Base64.decode(doc("user_profiles/$uid")["image"] as String, 0)
            val stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            assertEquals(height, stored.width)
            assertEquals(height, stored.height)
            waitUntil { profile.findViewById<ImageView>(R.id.image_view_profile).drawable != null }
        }
        profile.findViewById<View>(R.id.image_view_profile).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_photo_default).performClick()
        // The default choice empties the stored image field.
        waitUntil { doc("user_profiles/$uid")["image"] == "" }

        // Phone number: PhoneAuthActivity in profile mode; my own number, then a number in use, then a new one.
        profile.findViewById<View>(R.id.layout_phone_num).performClick()
        val authIntent = shadowOf(profile).nextStartedActivity
        // Extra_Profile set to true starts the phone screen in profile mode.
        assertTrue(authIntent.getBooleanExtra("Extra_Profile", false))
        val auth = Robolectric.buildActivity(PhoneAuthActivity::class.java, authIntent).setup().get()
        // The phone field takes the number without its +1 prefix.
        fun request(number: String) {
            auth.findViewById<EditText>(R.id.edit_phone_number).setText(number.removePrefix("+1"))
            auth.findViewById<View>(R.id.button_request).performClick()
        }
        request(me)
        // Requesting my own number is refused at once, with the error shown as the field's hint.
        assertEquals(auth.getString(R.string.error_my_number), auth.findViewById<EditText>(R.id.edit_phone_number).hint)
        // For each number the code it was sent is entered; the sender's number is in use and must
        // raise the collision dialog exactly once, while the new number succeeds and closes the
        // screen.
        for (number in listOf(sender, "+12025550104")) {
            request(number)
            auth.findViewById<EditText>(R.id.edit_verification_code).setText(PhoneAuthProvider.sentCode(number))
            auth.findViewById<View>(R.id.button_action).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(auth.getString(R.string.error_firebase_collision),
                ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(R.id.text_message)?.text?.toString() }
                        .single { it == auth.getString(R.string.error_firebase_collision) })
        assertTrue(auth.isFinishing)
        // The phone screen's own result code is handed back, after which the profile must show the
        // new number.
        shadowOf(profile).receiveResult(authIntent, shadowOf(auth).resultCode, null)
        assertEquals("+12025550104", text(profile, R.id.text_profile_phone_num))

        // An empty name is not saved; a new one is saved on back.
        profile.findViewById<EditText>(R.id.edit_profile_name).setText("")
        // Back with an empty name still closes the screen, and no name is saved.
        profile.onBackPressed()
        assertTrue(profile.isFinishing)
        profile = profile(menu)
        profile.findViewById<EditText>(R.id.edit_profile_name).setText("Mom")
        profile.onBackPressed()
        // Saving the new name is asynchronous, so the close is waited for before the stored name
        // is read.
        waitUntil { profile.isFinishing }
        assertEquals("Mom", doc("user_profiles/$uid")["name"])

        // Withdrawal asks, then deleteUser, sign-out and RESULT_OK, which the menu passes on.
        profile = profile(menu)
        profile.findViewById<View>(R.id.button_withdrawal).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_positive).performClick()
        waitUntil { profile.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The store is read as a signed-in user; the withdrawn user's document must be gone.
        TestSupport.signIn("+12025550104")
        assertFalse(FirebaseFirestore.getInstance().collection("users").document(uid).get().result!!.exists())
        // Given the profile's RESULT_OK, the menu must itself finish with RESULT_OK.
        shadowOf(menu).receiveResult(profile.intent, Activity.RESULT_OK, null)
        assertTrue(menu.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(menu).resultCode)
    }

    @Test
    fun familyKeyHistoryFiltersCancelAndControls() {
        TestSupport.signUp(me, "Kim")
        // The family key is created now, so its history row falls in today's section.
        val keyId = familyKey("S1", "Front door")
        // The opening is one day old; the rename (12:00) and the mute change (12:01) are both two
        // days old.
        call("createHistories", listOf(
                event("S1", "familykey_opened", 1), event("S1", "familykey_user_renamed", 2, 0, mapOf("from" to "Kim", "to" to "Mom")),
                event("S1", "setting_mute_enabled", 2, 1)))
        call("createDeliveries", listOf(mapOf("receiverPhoneNumber" to sender,
                "payload" to mapOf("type" to "familykey", "doorlockSerial" to "S1", "name" to "Front door"))))
        val activity = keyScreen(main(), keyId, FamilyKeyActivity::class.java)
        assertEquals("Front door", text(activity, R.id.text_key_oval_name))

        // Day sections, newest first: today (the delivery, the key created), yesterday, two days ago.
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview_keyhistory)
        val types = rows(list).map { it.findViewById<TextView>(R.id.text_history_type)?.text?.toString() }
        // Eight rows, three day headers with no type plus five events; within a day the newest
        // comes first, so the 12:01 mute change precedes the 12:00 rename.
        assertEquals(listOf(null, activity.getString(R.string.history_family_key_delivery_created), activity.getString(R.string.history_family_key_created),
                null, activity.getString(R.string.history_family_key_open),
                null, activity.getString(R.string.history_setting_mute_enabled), activity.getString(R.string.history_user_renamed, "Kim", "Mom")), types)
        // Tapping today's header folds its two events away, leaving 6 rows; a second tap brings
        // back all 8.
        rows(list)[0].findViewById<View>(R.id.layout_member).performClick()
        assertEquals(6, rows(list).size)
        rows(list)[0].findViewById<View>(R.id.layout_member).performClick()
        assertEquals(8, rows(list).size)

        // The four filters: one section and its event each, then all again.
        for ((button, count) in listOf(R.id.button_filter_open_history to 2, R.id.button_filter_setting_changed to 2,
                R.id.button_filter_user to 2, R.id.button_filter_all to 8)) {
            activity.findViewById<View>(R.id.text_history_filter).performClick()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_filter_on).visibility)
            activity.findViewById<View>(button).performClick()
            assertEquals(count, rows(list).size)
        }

        // My pending delivery shows the cancel action; confirming cancels it and the action is gone.
        val cancel = rows(list).mapNotNull { it.findViewById<TextView>(R.id.button_request) }.single { it.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.history_key_cancel, activity.getString(R.string.family_key)), cancel.text)
        cancel.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_positive).performClick()
        waitUntil { rows(list).none { it.findViewById<View>(R.id.button_request)?.visibility == View.VISIBLE } }
        // The cancel must reach the backend: no cancellable deliveries remain.
        assertEquals(emptyList<Any>(), call("getCancellableDeliveries")["deliveries"])

        // The controls: key management, send key and settings (this key is enabled).
        for ((button, screen) in listOf(R.id.button_mobile_key to KeyManageActivity::class.java,
                R.id.button_send_key to SendKeyTypeActivity::class.java, R.id.button_setting to SettingTypeActivity::class.java)) {
            // Each control must start its screen with this key's id in Extra_MobileKey.
            activity.findViewById<View>(button).performClick()
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            assertEquals(keyId, started.getStringExtra("Extra_MobileKey"))
        }
    }

    @Test
    fun guestKeyShowsValidityAndHistoryAndDeletes() {
        guestKeyFrom(sender, "Park", "S9", "Gate", me)
        // The sender has a picture; I cancelled a family and a guest key delivery yesterday.
        val picture = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        FirebaseFirestore.getInstance().collection("user_profiles").document(FirebaseAuth.getInstance().currentUser!!.uid)
                .update("image", Base64.encodeToString(picture.toByteArray(), Base64.NO_WRAP))
        TestSupport.signUp(me, "Kim")
        // Both histories are one day old, and the family one (12:01) is newer than the guest one
        // (12:00).
        call("createHistories", listOf(event("S9", "familykey_delivery_canceled", 1, 1), event("S9", "guestkey_delivery_canceled", 1)))
        val main = main()
        val keyId = FireStoreManager.getInstance().myMobileKeys.single().id
        // The delivered guest key's code has been saved locally by the time the main screen is up.
        assertEquals("24680", MobileKeyRepository.findCodeById(keyId))
        val activity = keyScreen(main, keyId, GuestKeyActivity::class.java)
        assertEquals("Gate", text(activity, R.id.text_key_oval_name))
        assertEquals("Jan 1, 2026 ~ Dec 31, 2026", text(activity, R.id.text_use_date))
        assertEquals("09:00 ~ 18:00", text(activity, R.id.text_use_time))
        val green = activity.getColor(R.color.color_green)
        // The day views are listed Sunday first, and only Monday and Friday may be green.
        assertEquals(listOf(R.id.key_use_day_mon, R.id.key_use_day_fri), listOf(R.id.key_use_day_sun, R.id.key_use_day_mon, R.id.key_use_day_tue,
                R.id.key_use_day_wed, R.id.key_use_day_thr, R.id.key_use_day_fri, R.id.key_use_day_sat)
                .filter { activity.findViewById<TextView>(it).currentTextColor == green })
        val history = rows(activity.findViewById(R.id.recyclerview_keyhistory))
        // history[1] is the delivery under today's header; rows 3 and 4 come after yesterday's
        // header, the 12:01 family cancel first.
        assertEquals(activity.getString(R.string.history_guest_key_delivered), text(history[1], R.id.text_history_type))
        assertEquals(listOf(R.string.history_family_key_delivery_canceled, R.string.history_guest_key_delivery_canceled).map { activity.getString(it) },
                history.subList(3, 5).map { text(it, R.id.text_history_type) })
        // The sender's picture is loaded though my own profile is known.
        waitUntil { rows(activity.findViewById(R.id.recyclerview_keyhistory))[1].findViewById<ImageView>(R.id.imageview_from_user).drawable != null }

        // Delete asks with the key dialog, then deleteMobilekey: the key leaves my lists and the local store.
        activity.findViewById<View>(R.id.button_guest_key_delete).performClick()
        confirmKeyDialog(activity)
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The deleted key must be gone from my key list, from the local code store and from the
        // lock's mobilekeys collection.
        assertTrue(FireStoreManager.getInstance().myMobileKeys.none { it.id == keyId })
        assertNull(MobileKeyRepository.findCodeById(keyId))
        assertTrue(FirebaseFirestore.getInstance().collection("doorlock_mobilekeys").document("S9").collection("mobilekeys")
                .get().result!!.documents.none { it.id == keyId })
    }

    @Test
    fun aGuestKeyWithoutDatesShowsNoPeriod() {
        // This validity has hours and a weekday but no start or end day.
        guestKeyFrom(sender, "Park", "S9", "Gate", me, mapOf("startTime" to 9, "endTime" to 18, "weekday" to listOf("monday")))
        TestSupport.signUp(me, "Kim")
        val main = main()
        val keyId = FireStoreManager.getInstance().myMobileKeys.single().id
        // The main list is polled until the delivered key's row, tagged with its DoorKey, appears.
        waitUntil { rows(main.findViewById(R.id.recycler_key)).any { (it.tag as? DoorKey)?.id == keyId } }
        // With no dates, the period text is empty on the main row, on the menu row and on the
        // guest key screen.
        assertEquals("", text(rows(main.findViewById(R.id.recycler_key)).single { it.tag is DoorKey }, R.id.text_guestkey_period))
        assertEquals("", text(rows(menu(main).findViewById(R.id.recycler_key))[1], R.id.text_period))
        assertEquals("", text(keyScreen(main, keyId, GuestKeyActivity::class.java), R.id.text_use_date))
    }

    @Test
    fun keyManagementRemovesOthersKeysThenMine() {
        TestSupport.signUp(sender, "Park")
        TestSupport.signUp("+12025550103", "Lee")
        TestSupport.signUp(me, "Kim")
        val keyId = familyKey("S1", "Front door")
        // One family and one guest delivery on lock S1, both sent by me.
        call("createDeliveries", listOf(
                mapOf("receiverPhoneNumber" to sender, "payload" to mapOf("type" to "familykey", "doorlockSerial" to "S1", "code" to "1")),
                mapOf("receiverPhoneNumber" to "+12025550103", "payload" to mapOf("type" to "guestkey", "doorlockSerial" to "S1",
                        "code" to "2", "dateValidity" to guestValidity))))
        // Each receiver signs in and fetches its deliveries, which gives it its key; the lock then
        // has three users.
        for (phone in listOf(sender, "+12025550103")) {
            TestSupport.signIn(phone)
            call("getDeliveries")
        }
        TestSupport.signIn(me)
        val family = keyScreen(main(), keyId, FamilyKeyActivity::class.java)
        family.findViewById<View>(R.id.button_mobile_key).performClick()
        waitUntil { shadowOf(family).peekNextStartedActivity() != null }
        val manageIntent = shadowOf(family).nextStartedActivity
        val manageScreen = Robolectric.buildActivity(KeyManageActivity::class.java, manageIntent).setup()
        var manage = manageScreen.get()
        assertEquals("Front door", text(manage, R.id.text_oval_name))
        // Three users: Kim and Park on family keys, Lee on a guest key.
        assertEquals(manage.getString(R.string.mobile_key_user_count, 3), text(manage, R.id.text_user_count))
        fun names(list: Int) = rows(manage.findViewById(list)).map { text(it, R.id.text_user_name) }
        assertEquals(setOf("Kim", "Park"), names(R.id.recycler_view_family_key).toSet())
        assertEquals(listOf("Lee"), names(R.id.recycler_view_guest_key))

        // Another user's family key (removeMobilekey) and guest key (deleteMobilekey): the list reloads.
        fun remove(list: Int, name: String, rotate: Boolean = false) {
            rows(manage.findViewById(list)).single { text(it, R.id.text_user_name) == name }.findViewById<View>(R.id.button_delete).performClick()
            if (rotate) {
                // Rotated with the key dialog up: the screen comes back without it, the key still there.
                waitUntil { manage.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
                manage = manageScreen.recreate().get()
                shadowOf(Looper.getMainLooper()).idle()
                assertNull(manage.supportFragmentManager.findFragmentByTag("dialog"))
                return remove(list, name)
            }
            confirmKeyDialog(manage)
        }
        remove(R.id.recycler_view_family_key, "Park", true)
        // The family list is polled until only my own key remains.
        waitUntil { names(R.id.recycler_view_family_key) == listOf("Kim") }
        remove(R.id.recycler_view_guest_key, "Lee")
        // Once its last key is gone, the guest section is hidden and the user count drops to 1.
        waitUntil { manage.findViewById<View>(R.id.layout_guest_key).visibility == View.GONE }
        assertEquals(manage.getString(R.string.mobile_key_user_count, 1), text(manage, R.id.text_user_count))

        // My own key: the screen closes with RESULT_OK, and so does the family key screen.
        remove(R.id.recycler_view_family_key, "Kim")
        waitUntil { manage.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(manage).resultCode)
        assertTrue(FireStoreManager.getInstance().myMobileKeys.none { it.id == keyId })
        // Given the manage screen's RESULT_OK, the family key screen must finish.
        shadowOf(family).receiveResult(manageIntent, Activity.RESULT_OK, null)
        assertTrue(family.isFinishing)
    }

    // ---- the app's start and navigation

    /** The app started signed in: the splash, then the main screen it opens. */
    private fun main(): MainActivity = next(TestSupport.splash(), MainActivity::class.java)

    private fun menu(main: MainActivity): MenuActivity {
        // The menu button must start MenuActivity, which next then builds.
        main.findViewById<View>(R.id.button_menu).performClick()
        return next(main, MenuActivity::class.java)
    }

    private fun profile(menu: MenuActivity): ProfileActivity {
        menu.findViewById<View>(R.id.button_edit_profile).performClick()
        return next(menu, ProfileActivity::class.java)
    }

    /** The main screen's row of the key, tapped. */
    private fun <T : Activity> keyScreen(main: MainActivity, keyId: String, type: Class<T>): T {
        // Each key row carries its DoorKey as its tag; other rows carry no DoorKey.
        val list = main.findViewById<RecyclerView>(R.id.recycler_key)
        // The row is waited for, then exactly that one row is tapped.
        waitUntil { rows(list).any { (it.tag as? DoorKey)?.id == keyId } }
        rows(list).single { (it.tag as? DoorKey)?.id == keyId }.performClick()
        return next(main, type)
    }

    private fun confirmKeyDialog(activity: FragmentActivity) {
        // The key dialog is a fragment tagged "dialog" whose content is a child fragment, so both
        // views are waited for before its positive button is tapped.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog")!!
        waitUntil { dialog.childFragmentManager.fragments.any { it.view != null } }
        dialog.childFragmentManager.fragments.first { it.view != null }.view!!.findViewById<View>(R.id.button_possitive).performClick()
    }

    /** Every row of a list, laid out tall enough to hold them all. */
    private fun rows(list: RecyclerView): List<View> {
        // Idling first applies pending adapter changes; the 1080x20000 layout makes RecyclerView
        // create a child for every row, not only those a real screen would show.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Text of a view inside a list row.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Text of a view on a whole screen.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // ---- data made through the functions stand-in, as the app's own calls make it

    @Suppress("UNCHECKED_CAST")
    private fun call(name: String, data: Any? = null) = CallableFunctions.call(name, data) as Map<String, Any?>

    /**
     * The path is read as collection/document; only its first two parts are used.
     */
    private fun doc(path: String): Map<String, Any?> {
        val p = path.split("/")
        return FirebaseFirestore.getInstance().collection(p[0]).document(p[1]).get().result!!.data!!
    }

    /** A family key of the signed-in user on the lock, its code kept on this phone as the install keeps it. */
    private fun familyKey(serial: String, name: String): String {
        // The new key's id comes back under mobilekeyId; the key is made on code book 1 with
        // battery 80.
        val id = call("createFamilykey", mapOf("name" to name, "doorlockSerial" to serial, "codebookSerial" to "1",
                "doorlockBattery" to 80))["mobilekeyId"] as String
        // The code 12345678 is saved locally under the key id, as an install would save it.
        MobileKeyRepository.save(MobileKeyCode(id, serial, "12345678"))
        return id
    }

    /** [from] installs a lock and sends a guest key to [to] (delivered when [to]'s app starts). */
    private fun guestKeyFrom(from: String, name: String, serial: String, door: String, to: String, validity: Map<String, Any?> = guestValidity) {
        // signUp leaves the sender signed in, so the key and the delivery are created as the
        // sender.
        TestSupport.signUp(from, name)
        familyKey(serial, door)
        call("createDeliveries", listOf(mapOf("receiverPhoneNumber" to to, "payload" to mapOf("type" to "guestkey",
                "doorlockSerial" to serial, "name" to door, "code" to "24680", "dateValidity" to validity))))
    }

    /** An event at noon (and [minute]) some days ago. */
    private fun event(serial: String, action: String, daysAgo: Long, minute: Int = 0, context: Map<String, Any?>? = null) =
            mapOf("action" to action, "doorlockSerial" to serial, "context" to context, "eventedAt" to
                    LocalDate.now().minusDays(daysAgo).atTime(12, minute).atZone(ZoneId.systemDefault()).toInstant().toString())
}
