/*
 * Edits two door lock settings, the OTP code length (4, 6 or 8 digits) and the period start hour,
 * and applies them only after the lock confirms. Every writePeriod request carries the changed
 * value together with the other current one, with the hour converted to seconds. matches converts
 * the returned counter back to hours and saves flags and hour to Firestore. If that save succeeds,
 * each value that differs gets a history entry and is updated in both the local setting and the
 * cached lock in myDoorLocks. rootView is assigned in onCreateView and must exist before matches
 * or selectOtpLengthRadio runs.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import java.util.concurrent.TimeUnit
import kr.co.fenvalix.doorlock.entity.DoorLockResponse
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.entity.DoorLockSettings
import kr.co.weltalor.home2.entity.HistoryContext
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.HourRangeDialog
import kr.co.weltalor.home2.widget.LoadingDialog

@SuppressLint("ValidFragment")
class SettingSetCodeDigitsFragment(private val doorLockService: DoorLockServiceManager?,
                                   private val doorLockId: String,
                                   private val setting: DoorLockSettings) : Fragment(), DoorLockResponseFilter {
    /**
     * Assigned in onCreateView and used later by matches and selectOtpLengthRadio to find the
     * radio buttons and the time button.
     */
    private lateinit var rootView: View

    private val timeClickListener = View.OnClickListener {
        // The dialog opens at the stored start hour, and only the start selection is acted on.
        HourRangeDialog.show(activity!!, setting.periodStartTime, null, object : HourRangeDialog.OnTimeSelectListener {
            override fun onStartSelected(selected: Int) {
                if (setting.periodStartTime != selected) {
                    // A write is sent only when the hour changes; for example, hour 9 is sent as
                    // 32400 seconds along with the current length.
                    doorLockService?.writePeriod(setting.periodOtpLength, selected.hoursToSeconds())
                }
            }

            override fun onEndSelected(selected: Int) = Unit
        })
    }

    private fun Int.hoursToSeconds() = TimeUnit.HOURS.toSeconds(this.toLong())

    /**
     * Claims only non-null, successful type 130 responses and returns true for them even when the
     * activity is not a SettingActivity; every other response returns false.
     */
    override fun matches(response: DoorLockResponse?): Boolean {
        // only a successful period OTP write result is handled here
        if (response != null && response.type == 130 && !response.isFailure) {
            (activity as? SettingActivity)?.let { act ->
                LoadingDialog.createDialogwithCoroutine(act) {
                    val flags = response.flags
                    // counter is in seconds and whole hours are kept, so 32400 gives 9 and 5400
                    // gives 1.
                    val time = TimeUnit.SECONDS.toHours(response.counter).toInt()

                    // Local state and history change only if this save reports success, while both
                    // branches below resync the radio and set RESULT_OK.
                    val done = FireStoreManager.getInstance().updateDoorLockPeriodOtp(doorLockId, flags, time)

                    if(done) {
                        // setting otp len
                        if (setting.periodOtpLength != flags) {
                            act.createHistory("setting_otplen_changed", HistoryContext().also { h ->
                                h.from = setting.periodOtpLength.toString()
                                h.to = response.flags.toString()
                            })
                            setting.periodOtpLength = flags
                            FireStoreManager.getInstance().myDoorLocks[doorLockId]?.setting
                                    ?.periodOtpLength = setting.periodOtpLength
                        }
                        // setting otp start time
                        if (setting.periodStartTime != time) {
                            act.createHistory("setting_otpstart_changed", HistoryContext().also { h ->
                                h.from = setting.periodStartTime.toString()
                                h.to = time.toString()
                            })
                            setting.periodStartTime = time
                            FireStoreManager.getInstance().myDoorLocks[doorLockId]?.setting
                                    ?.periodStartTime = setting.periodStartTime

                            rootView.findViewById<Button>(R.id.button_time).run {
                                // Only the start hour is shown on this button, so it is refreshed
                                // only when the hour changed.
                                text = getString(R.string.period_start, setting.periodStartTime)
                            }
                        }
                        selectOtpLengthRadio()
                        act.setResult(Activity.RESULT_OK)
                    }
                    else {
                        // The setting is unchanged here, so this puts the radio back to the stored
                        // length if the user had checked another one.
                        selectOtpLengthRadio()
                        act.setResult(Activity.RESULT_OK)
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Any length other than 4 or 6 checks the 8-digit button. Checking a button fires the group
     * listener, which sends nothing when the length equals the setting.
     */
    private fun selectOtpLengthRadio() {
        when (setting.periodOtpLength) {
            4 -> rootView.findViewById<RadioButton>(R.id.radio_4_digits).isChecked = true
            6 -> rootView.findViewById<RadioButton>(R.id.radio_6_digits).isChecked = true
            else -> rootView.findViewById<RadioButton>(R.id.radio_8_digits).isChecked = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = (inflater.inflate(R.layout.fragment_setting_set_code_digits, container, false) as ViewGroup).apply {
            // Unknown ids map to 6; for example, checking 8 while the stored length is 6 and the
            // hour is 2 sends writePeriod(8, 7200).
            findViewById<RadioGroup>(R.id.radio_group_digits).setOnCheckedChangeListener { _, checkedId ->
                val selectedLength: Int = when (checkedId) {
                    R.id.radio_4_digits -> 4
                    R.id.radio_8_digits -> 8
                    else -> 6
                }
                if (setting.periodOtpLength != selectedLength) {
                    doorLockService?.writePeriod(selectedLength, setting.periodStartTime.hoursToSeconds())
                }
            }

            val timeButton = findViewById<Button>(R.id.button_time)
            timeButton.text = getString(R.string.period_start, setting.periodStartTime)
            timeButton.setOnClickListener(timeClickListener)
        }

        // This runs after the listener is attached. A stored length of 4, 6 or 8 causes no write,
        // but any other stored length checks 8 and triggers a write of 8.
        selectOtpLengthRadio()

        return rootView
    }
}
