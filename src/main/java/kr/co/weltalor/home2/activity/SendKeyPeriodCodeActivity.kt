/*
 * Lets the user make a door lock code from a mobile key and share it, either valid over a chosen
 * run of days or usable once. onCreate looks up the key named in the "Extra_MobileKey" extra among
 * FireStoreManager's cached keys, then loads that lock's settings and the key's token. Every tap
 * goes through one shared listener, which changes the periodMode, startDate, endDate and
 * periodDays fields. In period mode a start date and a period must be picked before the create
 * button calls createPeriodKey. Each created code is logged through the "createHistories" cloud
 * function, and the send button shares the shown code as plain text.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.entity.DeviceSettings
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.HistoryContext
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.DoorLockEvent
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.firebase.Timestamp
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CalendarDialog
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.DateFormatHelper
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.PeriodTimeDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

class SendKeyPeriodCodeActivity: BaseActivity() {

    /**
     * Set in onCreate; if no cached key matches, the activity finishes before anything reads this.
     */
    private lateinit var mobileKey: DoorKey
    /**
     * Its periodOtpLength sets both the code length and the longest period allowed;
     * onActivityResult replaces it when that length changes.
     */
    private lateinit var doorLockSetting: DeviceSettings
    /**
     * May be null when MobileKeyRepository has no code for the key; it is passed on to
     * createPeriodKey as it is.
     */
    private var keyToken: String? = null

    /**
     * Dash date pattern used for the labels, the shared message and the history from/to values.
     */
    private val dateFormat = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)
    /**
     * True for the period code, false for the one-time code; it changes only when the user taps
     * the radio for the other mode.
     */
    private var periodMode = true
    /**
     * Counts days inclusively, from the start day to the last day.
     */
    private var periodDays = 1
    /**
     * Both calendars are shared by the dialogs and the create button; the create button later
     * overwrites endDate with the real expiry.
     */
    private val startDate = Calendar.getInstance()
    private val endDate = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_key_period_code)

        findViewById<ConstraintLayout>(R.id.button_back).setOnClickListener(clickListener)
        findViewById<RadioButton>(R.id.radio_period_code).setOnClickListener(clickListener)
        findViewById<RadioButton>(R.id.radio_disposable_code).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_send_key).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_create_code).setOnClickListener(clickListener)
        findViewById<TextView>(R.id.text_start_date).setOnClickListener(clickListener)
        findViewById<TextView>(R.id.text_select_period).setOnClickListener(clickListener)
        findViewById<View>(R.id.view_guide_code).setOnClickListener(clickListener)

        val fireStoreManager = FireStoreManager.instance
        // If the extra is missing, getStringExtra gives null, no id matches it, and the activity
        // finishes.
        val key = fireStoreManager.myMobileKeys.firstOrNull { it.id == intent.getStringExtra("Extra_MobileKey") }
        if (key != null) {
            mobileKey = key
            // Falls back to a default DeviceSettings when this lock is not cached.
            doorLockSetting = fireStoreManager.myDoorLocks[mobileKey.doorLockSerial]?.setting ?: DeviceSettings()
            keyToken = MobileKeyRepository.findCodeById(mobileKey.id)
        } else {
            finish()
            // The return is needed because the code below reads mobileKey, and reading an unset
            // lateinit would throw.
            return
        }

        val text_period_code_oval_name = findViewById<TextView>(R.id.text_period_code_oval_name)
        text_period_code_oval_name.text = mobileKey.doorLockName

        // The navi message must contain the link text, since the span runs from indexOf of that
        // text to indexOf plus its length.
        val ssb =  SpannableStringBuilder(getString(R.string.period_code_navi_message))
        val clickableSpan1 = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val intent = Intent(this@SendKeyPeriodCodeActivity, SettingActivity::class.java)
                intent.putExtra("Extra_DoorName", mobileKey.doorLockName)
                intent.putExtra("Extra_MobileKey", mobileKey.id)
                // Request code 32 is the one onActivityResult checks for.
                startActivityForResult(intent, 32)
            }
        }
        ssb.setSpan(clickableSpan1, getString(R.string.period_code_navi_message).indexOf(getString(R.string.period_code_navi_link)), getString(R.string.period_code_navi_message).indexOf(getString(R.string.period_code_navi_link)) + getString(R.string.period_code_navi_link).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.text_navi).text = ssb
        // The colour span goes on the same builder, and the text is set again so the view shows
        // both spans.
        ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_green)), getString(R.string.period_code_navi_message).indexOf(getString(R.string.period_code_navi_link)), getString(R.string.period_code_navi_message).indexOf(getString(R.string.period_code_navi_link)) + getString(R.string.period_code_navi_link).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.text_navi).text = ssb
        findViewById<TextView>(R.id.text_navi).isClickable = true
        // Without LinkMovementMethod, the ClickableSpan would never receive taps.
        findViewById<TextView>(R.id.text_navi).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is ignored, so the settings are reloaded every time the user comes back
        // from SettingActivity.
        if (requestCode == 32) {
            LoadingDialog.createDialogwithCoroutine(this) {
                val fireStoreManager = FireStoreManager.instance
                // Runs before the setting is read again from myDoorLocks.
                fireStoreManager.selectDoorLocks(mobileKey)
                val setting = fireStoreManager.myDoorLocks[mobileKey.doorLockSerial]?.setting ?: DeviceSettings()

                // Only a change in code length matters here; in period mode the date and period
                // labels go back to their placeholders, which forces the user to pick again under
                // the new day limit, though periodDays and startDate keep their old values.
                if (doorLockSetting.periodOtpLength != setting.periodOtpLength) {
                    doorLockSetting = setting
                    if (findViewById<RadioButton>(R.id.radio_period_code).isChecked) {
                        findViewById<TextView>(R.id.text_start_date).text = getString(R.string.period_code_start_date)
                        findViewById<TextView>(R.id.text_select_period).text = getString(R.string.period_code_select_period)
                    }
                }
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.button_back -> {
                onBackPressed()
            }
            R.id.radio_period_code -> {
                // The guard makes a tap on the already checked radio do nothing.
                if (!periodMode) {
                    periodMode = true
                    findViewById<View>(R.id.view_guide_code).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.layout_period_code).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.layout_disposable_code).visibility = View.GONE
                    // The old code is cleared and sending is disabled, so a code made in the other
                    // mode cannot be shared.
                    findViewById<TextView>(R.id.text_period_code).text = getString(R.string.empty_code_6_digits)
                    findViewById<Button>(R.id.button_create_code).text = getString(R.string.period_code_create_code)
                    findViewById<TextView>(R.id.text_start_date).text = getString(R.string.period_code_start_date)
                    findViewById<TextView>(R.id.text_select_period).text = getString(R.string.period_code_select_period)
                    findViewById<TextView>(R.id.text_navi).visibility = View.VISIBLE
                    findViewById<Button>(R.id.button_send_key).isEnabled = false
                }
            }
            // Hides the guide, navi link and period layout, clears the code and disables sending,
            // just as the period handler does in reverse.
            R.id.radio_disposable_code -> {
                if (periodMode) {
                    periodMode = false
                    findViewById<View>(R.id.view_guide_code).visibility = View.INVISIBLE
                    findViewById<ConstraintLayout>(R.id.layout_period_code).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.layout_disposable_code).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_period_code).text = getString(R.string.empty_code_6_digits)
                    findViewById<Button>(R.id.button_create_code).text = getString(R.string.period_code_create_code)
                    findViewById<TextView>(R.id.text_navi).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.button_send_key).isEnabled = false
                }
            }
            R.id.view_guide_code -> {
                CustomDialog.showMessage(this, getString(R.string.popup_guide_codelength))
            }
            R.id.text_start_date -> {
                // The longest period allowed depends on code length: 4 digits allow 3 days, 6
                // digits allow 7, and any other length allows 14.
                val maxDays =
                    when (doorLockSetting.periodOtpLength) {
                        4 -> 3
                        6 -> 7
                        else -> 14
                    }

                CalendarDialog.showDialog(this, maxDays, Date(), true, object : CalendarDialog.DateSelectListener {
                    override fun onCheckInSelected(date: Date?) {
                        startDate.time = date
                        // Setting both ends to midnight makes their difference whole days.
                        startDate[Calendar.HOUR_OF_DAY] = 0
                        startDate[Calendar.MINUTE] = 0
                        startDate[Calendar.SECOND] = 0
                        startDate[Calendar.MILLISECOND] = 0

                        findViewById<TextView>(R.id.text_start_date).text = dateFormat.format(date)
                    }

                    override fun onCheckOutSelected(date: Date?) {
                        endDate.time = date
                        endDate[Calendar.HOUR_OF_DAY] = 0
                        endDate[Calendar.MINUTE] = 0
                        endDate[Calendar.SECOND] = 0
                        endDate[Calendar.MILLISECOND] = 0

                        // Example: a start at 00:00 on the 10th and an end at 00:00 on the 12th
                        // give 2 days, so periodDays becomes 3.
                        val days = TimeUnit.MILLISECONDS.toDays(endDate.timeInMillis - startDate.timeInMillis).toInt()
                        periodDays = days + 1

                        findViewById<TextView>(R.id.text_select_period).text = getString(R.string.day_set, periodDays)
                    }
                })
            }
            R.id.text_select_period -> {
                val maxDays =
                    when (doorLockSetting.periodOtpLength) {
                        4 -> 3
                        6 -> 7
                        else -> 14
                    }

                // The dialog opens at the current periodDays and is limited by the same day table
                // used by the start date picker.
                PeriodTimeDialog.show(this, periodDays, maxDays, object : PeriodTimeDialog.OnTimeSelectListener {
                    override fun onTimeSelected(day: Int) {
                        periodDays = day
                        findViewById<TextView>(R.id.text_select_period).text = resources.getString(R.string.day_set, periodDays)
                    }
                })
            }
            R.id.button_create_code -> {
                // Either label still showing its placeholder means nothing was picked; this blocks
                // creation only in period mode, so a one-time code needs no dates.
                if (findViewById<TextView>(R.id.text_start_date).text.toString() == getString(R.string.period_code_start_date) ||
                    findViewById<TextView>(R.id.text_select_period).text.toString() == getString(R.string.period_code_select_period)
                ) {
                    if (findViewById<RadioButton>(R.id.radio_period_code).isChecked) {
                        CustomDialog.showWithTitle(this, getString(R.string.popup_code_period_title), getString(R.string.popup_code_period_message))
                        return@OnClickListener
                    }
                }

                // After the first code the button reads as refresh, and each later press makes a
                // new code.
                findViewById<Button>(R.id.button_create_code).text = getString(R.string.period_code_refresh)
                val otp: String = if (periodMode) {
                    // valid until 30 seconds before the last selected day ends
                    endDate.time = startDate.time
                    // Example: a start at 00:00 on the 10th with periodDays 3 gives 00:00 on the
                    // 13th, and taking off 30 seconds leaves 23:59:30 on the 12th; any end date
                    // picked in the calendar is replaced here.
                    endDate.add(Calendar.DAY_OF_YEAR, periodDays)
                    endDate.add(Calendar.SECOND, -30)

                    Logger.verbose(Logger.Level.USER, "OTP = ${startDate.time}, ${endDate.time}")
                    DoorLockServiceManager.getInstance().createPeriodKey(keyToken, doorLockSetting.periodOtpLength, startDate, endDate)
                } else {
                    val now = Calendar.getInstance()
                    // A one-time code starts now and is given no end.
                    DoorLockServiceManager.getInstance().createPeriodKey(keyToken, doorLockSetting.periodOtpLength, now, null)
                }
                findViewById<TextView>(R.id.text_period_code).text = otp
                // Sending becomes possible only once a code has been created.
                findViewById<Button>(R.id.button_send_key).isEnabled = true

                //Firebase 정보
                val sdf = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
                // Runs the suspending history call under a loading dialog while the code is
                // already on screen.
                LoadingDialog.createDialogwithCoroutine(this) {
                    if (periodMode) {
                        createHistory("otp_period_created", HistoryContext().apply {
                                // Date.toString uses the same pattern as sdf, so the round trip
                                // gives back each bound; in the example above, from is the 10th
                                // and to is the 12th.
                                from = dateFormat.format(sdf.parse(startDate.time.toString()))
                                to = dateFormat.format(sdf.parse(endDate.time.toString()))
                        })
                    } else {
                        // A one-time code is logged with no context.
                        createHistory("otp_onetime_created")
                    }
                }
            }
            R.id.button_send_key -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"

                // The message reads the code from the screen, and in period mode adds the start
                // day and the 23:59:30 end day set at creation.
                val message =
                        if (periodMode) getString(R.string.period_code_sms_message, findViewById<TextView>(R.id.text_period_code).text.toString(), dateFormat.format(startDate.time), dateFormat.format(endDate.time))
                        else getString(R.string.disposable_code_sms_message, findViewById<TextView>(R.id.text_period_code).text.toString())
                intent.putExtra(Intent.EXTRA_TEXT, message)
                val chooser = Intent.createChooser(intent, getString(R.string.period_code_sms_title))
                startActivity(chooser)
            }
        }
    }

    /**
     * Suspends until HistoryCallback resumes it; the Boolean success value is not used, and a null
     * doorLockSerial makes the !! throw.
     */
    suspend fun createHistory(eventName: String, context: HistoryContext? = null) {
        suspendCoroutine<Boolean?> { continuation ->
            val events = listOf(DoorLockEvent(eventName, mobileKey.doorLockSerial!!, Timestamp(), context))
            // Sends one event to the "createHistories" callable, stamped with a new Timestamp.
            DeliveryFunctions.request("createHistories", events, HistoryCallback(continuation))
        }
    }

    /**
     * Connects the callback-based request to the suspended coroutine by resuming it with whether
     * the task succeeded.
     */
    class HistoryCallback(private val continuation: Continuation<Boolean?>) : ResultCallback<com.google.firebase.functions.HttpsCallableResult> {
        override fun onComplete(result: com.google.android.gms.tasks.Task<com.google.firebase.functions.HttpsCallableResult>) {
            continuation.resumeWith(Result.success(result.isSuccessful))
        }

        /**
         * Nothing resumes the continuation here, so on this path createHistory does not return.
         */
        override fun onCancled() {
        }
    }
}
