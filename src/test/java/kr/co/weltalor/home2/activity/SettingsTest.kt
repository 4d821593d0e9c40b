/*
 * Drives the door settings screens under Robolectric against a stub lock (DoorLockDevice) and the
 * FireStoreManager backend. Every test starts from the keys made in setUp and reaches the settings
 * menu through settingType, which follow and openSettings build on. The lock-settings path needs
 * the lock advertising, installed() to have set the lock's code length, and connect() to reach the
 * menu. After that, open() enters a sub-page, back() leaves it, and find/tap act on whichever
 * fragment is showing. Results are checked on screen, in the latest dialog, and by rereading keys,
 * locks and histories from the backend.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.shawnlin.numberpicker.NumberPicker
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kr.co.fenvalix.doorlock.Actions
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.fenvalix.doorlock.service.DoorLockState
import kr.co.fenvalix.stub.DoorLockDevice
import kr.co.weltalor.home2.TestSupport
import kr.co.weltalor.home2.activity.KeySupport.idle
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The door settings: the settings menu, and the lock's own settings over Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * One serial ties together the stub lock, both family keys and every backend lookup of
     * histories, locks and keys.
     */
    private val serial = "AB12CD34"
    /**
     * A getter, so every use fetches the current FireStoreManager instance instead of keeping one
     * captured when the test object was built.
     */
    private val fm get() = FireStoreManager.getInstance()
    private lateinit var lock: DoorLockDevice
    /**
     * Lee's family key: it is made while Lee is signed in, so the screens act on it as the user's
     * own key.
     */
    private lateinit var key: DoorKey

    /** A user holding a family key on the lock (code kept locally), another user's family key on it, and a code book no key owns. */
    @Before
    fun setUp() {
        KeySupport.setUp()
        // The stub starts in setup mode, which the settings screens connect to; the second test
        // switches it off only to see a normal open.
        lock = DoorLockDevice(serial).setupMode(true)
        TestSupport.signUp("+821011112222", "Kim")
        KeySupport.familyKey(lock, serial, "Home")
        // Kim's key is made first, then Lee signs up and stays signed in, so on the family-key
        // page Kim's key is the other user's and can be deleted.
        TestSupport.signUp("+821033334444", "Lee")
        key = KeySupport.familyKey(lock, serial, "Home")
        lock.installCodeBook("Code_02")
    }

    @After
    fun tearDown() {
        lock.leave()
        KeySupport.reset()
        // The Bluetooth threads end their calls into Android before the next test's app starts.
        val quiet = System.currentTimeMillis() + 2000
        // The wait is measured in wall-clock time, not looper time, so the Bluetooth threads
        // really get 2000 ms to finish.
        waitFor("quiet") { System.currentTimeMillis() > quiet }
    }

    /** The main screen's key row -> the family key screen, kept for the test. */
    private val family by lazy { KeySupport.openFamilyKey(key) }

    /** The family key screen's settings control (request 32). */
    private fun settingType(): SettingTypeActivity {
        // Discards screens the family screen started earlier, so the one read after the click is
        // the settings menu.
        while (KeySupport.hasStarted(family)) KeySupport.started(family)
        family.findViewById<View>(R.id.button_setting).performClick()
        // The start is awaited instead of read at once, since the click does not record it
        // synchronously.
        waitFor("settings menu screen") { KeySupport.hasStarted(family) }
        val next = KeySupport.started(family)
        assertEquals(32, next.requestCode)
        return KeySupport.open(SettingTypeActivity::class.java, next.intent)
    }

    /**
     * Clicks a button, runs the main looper so the resulting start is recorded, then builds the
     * screen that `from` started from that intent.
     */
    private fun <T : Activity> follow(from: Activity, button: Int, type: Class<T>): T {
        from.findViewById<View>(button).performClick()
        idle()
        return KeySupport.open(type, KeySupport.started(from).intent)
    }

    /**
     * message and confirm both act on the most recent dialog, so they must run right after the
     * step that shows it.
     */
    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_message).text.toString()
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_positive).performClick()
    /**
     * Refetches the histories on every call, so a waitFor that polls it sees events the lock sends
     * later.
     */
    private fun histories(): List<String> {
        runBlocking { fm.selectHistories(serial) }
        return fm.doorLockHistories[serial]!!.map { it.action }
    }

    @Test
    fun settingsMenuRenamesTheDoorAndSwitchesNotifications() {
        val type = settingType()
        val rename = follow(type, R.id.button_change_door_name, SettingChangeNameActivity::class.java)
        val name = rename.findViewById<EditText>(R.id.edit_change_door_name)
        // An empty name is refused by putting the error text into the field's hint, not by showing
        // a dialog.
        rename.findViewById<View>(R.id.button_change).performClick()
        assertEquals(rename.getString(R.string.error_empty_door_name), name.hint.toString())
        name.setText("Front door")
        rename.findViewById<View>(R.id.button_change).performClick()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(rename).resultCode)
        assertEquals("Front door", fm.myMobileKeys.single { it.id == key.id }.doorLockName)
        // Passing rename's OK result back makes the menu finish; handing the menu's result on to
        // the family screen refreshes the door name it shows.
        shadowOf(type).receiveResult(rename.intent, Activity.RESULT_OK, null)
        assertTrue(type.isFinishing)
        shadowOf(family).receiveResult(type.intent, shadowOf(type).resultCode, null)
        assertEquals("Front door", family.findViewById<TextView>(R.id.text_key_oval_name).text.toString())

        val notice = follow(settingType(), R.id.button_change_alarm, SettingChangeNoticeActivity::class.java)
        val rows = listOf(R.id.button_door_lock_open_notice to R.id.switch_door_lock_open_notice,
            R.id.button_door_lock_change_setting_notice to R.id.switch_door_lock_change_setting_notice,
            R.id.button_door_lock_user_notice to R.id.switch_door_lock_user_notice)
        // Each switch starts on; clicking the row button, not the switch itself, turns it off, and
        // idle lets the change be saved.
        for ((button, switch) in rows) {
            assertTrue(notice.findViewById<Switch>(switch).isChecked)
            notice.findViewById<View>(button).performClick()
            idle()
        }
        // A newly opened notice screen shows the off state is read back from the saved key rather
        // than left over in the old screen's views.
        val reread = follow(settingType(), R.id.button_change_alarm, SettingChangeNoticeActivity::class.java)
        val saved = fm.myMobileKeys.single { it.id == key.id }.notification
        assertFalse(saved.history || saved.setting || saved.user)
        for ((_, switch) in rows) assertFalse(reread.findViewById<Switch>(switch).isChecked)
        assertEquals(reread.getString(R.string.setting_change_notice_off), reread.findViewById<TextView>(R.id.text_door_lock_user_notice).text)
    }

    private lateinit var settings: SettingActivity
    private fun openSettings() {
        settings = follow(settingType(), R.id.button_change_setting, SettingActivity::class.java)
    }

    /**
     * text reads views on the activity itself, while find and tap read the fragment currently in
     * layout_setting_fragment, so they follow whatever page open() shows.
     */
    private fun text(id: Int) = settings.findViewById<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = settings.getString(id, *args)
    private fun <T : View> find(id: Int) = page().findViewById<T>(id)
    private fun tap(id: Int) = find<View>(id).performClick()
    private fun page() = settings.supportFragmentManager.findFragmentById(R.id.layout_setting_fragment)!!.view!!
    private fun menuShown() = settings.findViewById<View>(R.id.layout_setting_menu).visibility == View.VISIBLE
    /**
     * The wait limit is always 20, passed to KeySupport.until.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = KeySupport.until(what, 20, condition)

    /** Connects from the guide page and waits for the read chain to end on the menu. */
    private fun connect() {
        // Must start on the guide page: the menu only appears once the install button's connection
        // and read chain have finished.
        assertFalse(menuShown())
        settings.findViewById<View>(R.id.button_install).performClick()
        waitFor("settings menu") { menuShown() }
    }

    private fun open(button: Int) {
        settings.findViewById<View>(button).performClick()
        idle()
    }

    private fun back() {
        settings.onBackPressed()
        idle()
    }

    /** The lock as the install screen leaves it: its code length set (it reports 0 before). */
    private fun installed() {
        val app = RuntimeEnvironment.getApplication()
        var written = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val manager = DoorLockServiceManager.getInstance()
                // A result of type 2 is answered with setPeriod(6); any other type sets written,
                // which is true only for type 130, so a later result of another type would clear
                // it again.
                if (manager.actionResult.type == 2) manager.setPeriod(6) else written = manager.actionResult.type == 130
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(Actions.RESULT))
        // Marks the Bluetooth state connected and listening before the service starts, as a screen
        // would.
        DoorLockState.getInstance().apply { setConnected(true); setListening(true) }
        DoorLockServiceManager.start(app)
        waitFor("code length") { written }
        // Unregistering, stopping the service and resetting the state leave the settings screen
        // free to open its own connection.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        DoorLockServiceManager.stop()
        DoorLockState.reset()
    }

    @Test
    fun lockSettingsAreReadSavedOnTheLockAndReadBack() {
        lock.enrolCard(1)
        lock.enrolCard(3)
        lock.advertise()
        installed()
        openSettings()
        connect()
        // Expected counts: no user codes yet, two family keys (Kim's and Lee's), two cards (slots
        // 1 and 3), code length 6 from installed(), and an auto-lock time of 10.
        assertEquals(str(R.string.setting_active, 0), text(R.id.text_user_code_use_count))
        assertEquals(str(R.string.setting_active, 2), text(R.id.text_family_use_count))
        assertEquals(str(R.string.setting_active, 2), text(R.id.text_card_use_count))
        assertEquals("6", text(R.id.text_period_code_length))
        assertEquals(str(R.string.setting_auto_lock_time, 10), text(R.id.text_door_auto_lock))

        // user codes: each rule, add, delete, the switch
        open(R.id.button_user_code)
        val code = find<EditText>(R.id.edit_user_code)
        fun register(value: String) {
            code.setText(value)
            tap(R.id.button_registration)
        }
        // 12 is refused with rule 06, and 1234, the value the program code page shows, is refused
        // with rule 08; neither reaches the lock.
        for ((value, rule) in listOf("12" to R.string.setting_user_code_06, "1234" to R.string.setting_user_code_08)) {
            register(value)
            assertEquals(str(rule), message())
        }
        // Each code waits for the lock's confirmation before the next one, so the six writes never
        // overlap.
        for (value in listOf("1111", "2222", "3333", "4444", "5555", "6666")) {
            register(value)
            waitFor("user code $value") { message() == str(R.string.setting_user_code_03, value) }
        }
        // A seventh code gets rule 05, so the list holds at most six.
        register("7777")
        assertEquals(str(R.string.setting_user_code_05), message())
        val rows = find<LinearLayout>(R.id.layout_user_code)
        rows.getChildAt(0).findViewById<View>(R.id.button_delete).performClick()
        confirm()
        // The row count drops only after the lock confirms the delete: 6 to 5.
        waitFor("user code deleted") { rows.childCount == 5 }
        register("2222")
        // 2222 is refused with rule 07 after the delete.
        assertEquals(str(R.string.setting_user_code_07), message())
        tap(R.id.button_user_code)
        waitFor("user codes off") { !find<Switch>(R.id.switch_user_code).isChecked }
        back()
        assertEquals(str(R.string.setting_inactive), text(R.id.text_user_code_use_count))

        // program code: 4-10 digits, not a user code
        open(R.id.button_program_code)
        val program = find<EditText>(R.id.edit_program_code)
        assertEquals("1234", program.text.toString())
        // 123 is refused with rule 11 (below four digits), and 2222 with rule 10, because it is a
        // registered user code.
        for ((value, rule) in listOf("123" to R.string.setting_program_code_11, "2222" to R.string.setting_program_code_10)) {
            program.setText(value)
            tap(R.id.button_change)
            assertEquals(str(rule), message())
        }
        program.setText("97531")
        tap(R.id.button_change)
        waitFor("program code") { message() == str(R.string.setting_program_code_12, "97531") }
        back()

        // family keys: mine cannot be deleted, another user's is deleted from the lock and the backend
        open(R.id.button_family_key)
        val keys = find<LinearLayout>(R.id.layout_family_key)
        // The rows are sorted before comparing, since their order on the page is not asserted.
        val names = (0 until keys.childCount).map { keys.getChildAt(it).findViewById<TextView>(R.id.text_nick_name).text.toString() }
        assertEquals(listOf("Kim", "Lee"), names.sorted())
        val other = keys.getChildAt(names.indexOf("Kim"))
        // Lee's row is the signed-in user's own key, so its delete button is disabled.
        assertFalse(keys.getChildAt(names.indexOf("Lee")).findViewById<View>(R.id.button_delete).isEnabled)
        other.findViewById<View>(R.id.button_delete).performClick()
        confirm()
        waitFor("family key deleted") { keys.childCount == 1 }
        // The delete must also reach the backend: only Lee's key id remains on the lock's key
        // list.
        runBlocking { fm.selectDoorLockMobileKeys(serial) }
        assertEquals(listOf(key.id), fm.doorLockMobileKeys[serial]!!.map { it.id })
        back()

        // card keys: delete slot 3
        open(R.id.button_card_key)
        val cards = find<RecyclerView>(R.id.recycler_keyfop)
        // Idle lets the RecyclerView lay out; findViewHolderForAdapterPosition returns nothing
        // before layout.
        idle()
        assertEquals(2, cards.adapter!!.itemCount)
        // Position 1 is the second of the two cards, the one in slot 3.
        cards.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.button_delete).performClick()
        confirm()
        waitFor("card deleted") { cards.adapter!!.itemCount == 1 }
        back()

        // code digits and start hour, also in the lock's profile
        open(R.id.button_period_code_length)
        // Checking the radio saves right away with no button, so the wait watches the histories
        // for the change.
        find<RadioButton>(R.id.radio_8_digits).isChecked = true
        waitFor("8 digits") { "setting_otplen_changed" in histories() }
        tap(R.id.button_time)
        val hours = ShadowDialog.getLatestDialog()
        hours.findViewById<NumberPicker>(R.id.number_picker_start).value = 9
        hours.findViewById<View>(R.id.button_positive).performClick()
        waitFor("start hour") { find<TextView>(R.id.button_time).text == str(R.string.period_start, 9) }
        // Rereads the lock from the backend to check that both values were also saved in the
        // lock's profile.
        runBlocking { fm.selectDoorLocks(key) }
        assertEquals(8, fm.myDoorLocks[serial]!!.setting!!.periodOtpLength)
        assertEquals(9, fm.myDoorLocks[serial]!!.setting!!.periodStartTime)
        back()

        // auto-lock: 5-99 seconds, then off
        open(R.id.button_door_auto_lock)
        val seconds = find<EditText>(R.id.edit_auto_lock)
        seconds.setText("4")
        tap(R.id.button_set)
        // 4 is below the 5-99 range and gets rule 13; 30 is accepted.
        assertEquals(str(R.string.setting_auto_lock_13), message())
        seconds.setText("30")
        tap(R.id.button_set)
        waitFor("auto-lock time") { message() == str(R.string.setting_01) }
        tap(R.id.button_auto_lock)
        waitFor("auto-lock off") { !find<Switch>(R.id.switch_auto_lock).isChecked }
        back()

        // mute and protection on the menu
        open(R.id.button_mute_door_lock)
        // Mute and protection are switched from the menu's own rows, so these go through
        // settings.findViewById rather than the page.
        waitFor("mute") { settings.findViewById<Switch>(R.id.switch_mute).isChecked }
        open(R.id.button_reset)
        waitFor("protection") { settings.findViewById<Switch>(R.id.switch_reset).isChecked }

        // back leaves settings and restarts the door-lock service: out of settings mode, the lock opens with my key
        back()
        // Back from the menu itself finishes the settings screen.
        assertTrue(settings.isFinishing)
        KeySupport.closeScreens()
        // Once the screens are closed the settings connection is gone; turning setup mode off lets
        // the restarted service open the lock with Lee's key.
        assertFalse(DoorLockState.isConnected())
        lock.setupMode(false)
        waitFor("door opened") { "familykey_opened" in histories() }
        // Setup mode is restored so that settings can connect again for the read-back.
        lock.setupMode(true)

        // read back from the lock
        openSettings()
        connect()
        assertEquals(str(R.string.setting_inactive), text(R.id.text_user_code_use_count))
        // One family key and one card remain after the deletes, and the length now reads 8.
        assertEquals(str(R.string.setting_active, 1), text(R.id.text_family_use_count))
        assertEquals(str(R.string.setting_active, 1), text(R.id.text_card_use_count))
        assertEquals("8", text(R.id.text_period_code_length))
        // A disabled auto-lock shows the same "off" string the notification screen uses.
        assertEquals(str(R.string.setting_change_notice_off), text(R.id.text_door_auto_lock))
        assertTrue(settings.findViewById<Switch>(R.id.switch_mute).isChecked && settings.findViewById<Switch>(R.id.switch_reset).isChecked)
        open(R.id.button_user_code)
        assertEquals(5, find<LinearLayout>(R.id.layout_user_code).childCount)
        back()
        open(R.id.button_program_code)
        assertEquals("97531", find<EditText>(R.id.edit_program_code).text.toString())
        back()
        open(R.id.button_period_code_length)
        assertEquals(str(R.string.period_start, 9), find<TextView>(R.id.button_time).text)
        back()
        open(R.id.button_door_auto_lock)
        // The 30 seconds stay stored although auto-lock was turned off.
        assertEquals("30", find<EditText>(R.id.edit_auto_lock).text.toString())
        // distinct collapses repeated actions, such as the six code creations, and sorting removes
        // any dependence on event order.
        assertEquals(listOf("cardkey_deleted", "familykey_deleted", "setting_autolock_changed", "setting_autolock_disabled",
            "setting_mute_enabled", "setting_otplen_changed", "setting_otpstart_changed", "setting_pc_changed",
            "setting_protection_enabled", "setting_uc_created", "setting_uc_deleted", "setting_uc_disabled"),
            histories().filter { it.startsWith("setting") || it.endsWith("deleted") }.distinct().sorted())
    }

    @Test
    fun noLockWithinTheTimeoutShowsTheRetry() {
        // The Bluetooth adapter is on, but the lock is not advertising, so the search can find
        // nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        openSettings()
        // Rotated on the guide, then while searching: the screen comes back on its guide.
        settings = KeySupport.recreate(settings)
        assertEquals(str(R.string.connect), text(R.id.button_install))
        settings.findViewById<View>(R.id.button_install).performClick()
        settings = KeySupport.recreate(settings)
        settings.findViewById<View>(R.id.button_install).performClick()
        // Idling 11 seconds of main-looper time runs the search past its timeout with no lock
        // found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val retry = find<View>(R.id.button_search_retry)
        assertEquals(View.VISIBLE, retry.visibility)
        assertFalse(menuShown())
        // The lock starts advertising only now, so the retry is what finds it.
        lock.advertise()
        retry.performClick()
        waitFor("settings menu") { menuShown() }
        // Reaching the menu removes the guide fragment, including any restored by the two
        // recreations.
        assertTrue(settings.supportFragmentManager.fragments.none { it is GuidePageFragment })
    }
}
