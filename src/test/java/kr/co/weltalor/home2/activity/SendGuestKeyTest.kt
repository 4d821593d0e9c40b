/*
 * Runs the whole guest-key flow under Robolectric, from the sender's family key to the receiver's
 * phone opening the lock. Each screen is opened from the intent the previous screen started, and
 * its texts are checked before the next step. The period is picked by clicking day cells in the
 * calendar dialog and setting a number picker in the latest dialog. Each expected text is rebuilt
 * from the current Calendar, so the asserts hold on any day. setUp signs up the sender; tearDown
 * makes the lock leave and resets KeySupport before the next test.
 */
package kr.co.weltalor.home2.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.shawnlin.numberpicker.NumberPicker
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kr.co.fenvalix.stub.DoorLockDevice
import kr.co.weltalor.home2.TestSupport
import kr.co.weltalor.home2.activity.KeySupport.click
import kr.co.weltalor.home2.activity.KeySupport.text
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sending a guest key: share (direct tab) -> dates, hours, weekdays per contact -> deliveries -> the receiver's key. */
@RunWith(RobolectricTestRunner::class)
class SendGuestKeyTest {
    private val app = KeySupport.app
    /**
     * The lock id must match the one given to familyKey, keyReachesService and historyActions
     * below.
     */
    private val lock = DoorLockDevice("AB12CD34")

    @Before
    fun setUp() {
        KeySupport.setUp()
        TestSupport.signUp("+12015550100", "Minji")
    }

    @After
    fun tearDown() {
        lock.leave()
        KeySupport.reset()
    }

    @Test
    fun sendsAGuestKeyWithItsPeriod() {
        val key = KeySupport.familyKey(lock, "AB12CD34", "Home")
        val type = KeySupport.openSendKeyType(key)
        type.click(R.id.button_send_key_guest)
        val share = KeySupport.open(SendKeyShareActivity::class.java, KeySupport.started(type).intent)
        assertEquals(app.getString(R.string.send_guest_key_title), share.text(R.id.text_send_key_title))
        // Answers the contacts request with a denial, so the contact is then typed in by hand.
        share.onRequestPermissionsResult(10, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        share.findViewById<EditText>(R.id.edit_send_key_input_name).setText("Sora")
        // Entered without the country code; the receiver later signs up as +12015550131 and must
        // still get the key.
        share.findViewById<EditText>(R.id.edit_send_key_phone_number).setText("2015550131")
        share.click(R.id.button_send_key_add)
        share.click(R.id.button_send_key)

        val period = KeySupport.open(SendKeyGuestPeriodActivity::class.java, KeySupport.started(share).intent)
        KeySupport.idle()
        // Pressing next before any period is chosen must raise the guest-period popup.
        period.click(R.id.button_send_key_next)
        assertTrue(KeySupport.dialogTexts().contains(app.getString(R.string.popup_guest_period_message)))
        // Row 0 is the one contact added on the share screen.
        val row = period.findViewById<RecyclerView>(R.id.recycler_guest_period).getChildAt(0)
        assertEquals("Sora", row.findViewById<android.widget.TextView>(R.id.text_guest_period_user_name).text)

        // Dates: today to the day after tomorrow in the calendar dialog.
        row.findViewById<View>(R.id.view_period_box).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        // The calendar's first child is used as the day grid; cells 0 and 2 must be today and two
        // days on, as the date asserts require.
        val days = dialog.findViewById<MaterialCalendarView>(R.id.material_calendar).getChildAt(0) as ViewGroup
        days.getChildAt(0).performClick()
        days.getChildAt(2).performClick()
        dialog.findViewById<View>(R.id.button_positive).performClick()
        val start = Calendar.getInstance()
        // For example, a start on the 10th gives an end on the 12th.
        val end = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 2) }
        val dash = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        assertEquals(dash.format(start.time), row.findViewById<android.widget.TextView>(R.id.text_start_date).text)
        assertEquals(dash.format(end.time), row.findViewById<android.widget.TextView>(R.id.text_end_date).text)

        // Hours: from this hour to the end of the day.
        val hour = start.get(Calendar.HOUR_OF_DAY)
        row.findViewById<View>(R.id.layout_time_box).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // Only the start hour is set; the end stays at 24, as the summary check expects.
        dialog.findViewById<NumberPicker>(R.id.number_picker_start).value = hour
        dialog.findViewById<View>(R.id.button_positive).performClick()
        assertEquals(String.format("%02d", hour), row.findViewById<android.widget.TextView>(R.id.text_start_time).text)

        // Weekdays: all but the one three days on (outside the dates).
        val weekBoxes = listOf(R.id.check_week_sun, R.id.check_week_mon, R.id.check_week_tue, R.id.check_week_wed,
            R.id.check_week_thr, R.id.check_week_fri, R.id.check_week_sat)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7. Adding 2 and taking mod 7 gives the 0-based
        // weekBoxes index three days on. Monday (2) gives 4, which is Thursday, and Saturday (7)
        // gives 2, which is Tuesday.
        val offDay = (start.get(Calendar.DAY_OF_WEEK) + 2) % 7
        // This click leaves that day out, as the expected day list below shows.
        row.findViewById<View>(weekBoxes[offDay]).performClick()

        period.click(R.id.button_send_key_next)
        val shown = KeySupport.open(SendKeySelectShareActivity::class.java, KeySupport.started(period).intent)
        KeySupport.idle()
        val medium = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // The summary shows dates in the locale's medium format, while the rows and the stored key
        // use yyyy-MM-dd.
        assertEquals(app.getString(R.string.use_date, medium.format(start.time), medium.format(end.time)), shown.text(R.id.text_send_key_period_value))
        // The names are in weekBoxes order, Sunday first, so the same offDay index drops the same
        // day.
        val dayNames = listOf(R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thr, R.string.fri, R.string.sat)
            .map { app.getString(it) }.filterIndexed { index, _ -> index != offDay }
        assertEquals(dayNames.joinToString(", "), shown.text(R.id.text_send_key_day_value))
        assertEquals(app.getString(R.string.use_time, String.format("%02d", hour), "24"), shown.text(R.id.text_send_key_time_value))

        // The receiver signs up and gets the key with its code and period.
        val receiver = TestSupport.signUp("+12015550131", "Sora")
        // Within its period, the receiver's phone opens the lock on approach with it, once the main screen is open.
        TestSupport.keyReachesService("AB12CD34") { KeySupport.openMain() }
        val manager = FireStoreManager.getInstance()
        // single() fails unless the receiver holds exactly one mobile key.
        val guestKey = manager.myMobileKeys.single()
        assertFalse(guestKey.isFamily)
        // The stored end date keeps the dashed form shown in the row.
        assertEquals(dash.format(end.time), guestKey.validity!!.endDate)
        assertEquals(receiver, guestKey.ownerId)
        // The key must have a non-empty code stored under its id.
        assertFalse(MobileKeyRepository.findCodeById(guestKey.id).isNullOrEmpty())

        lock.advertise()
        // Polls, with 40 as its limit, until the lock's history lists a guest-key opening.
        KeySupport.until("guest key opening", 40) { "guestkey_opened" in KeySupport.historyActions("AB12CD34") }
    }
}
