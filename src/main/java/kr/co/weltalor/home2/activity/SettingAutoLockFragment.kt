/*
 * Lets the user toggle auto-lock and set its delay. It sends an edited copy of the door lock setup
 * to the service and applies the change to the stored setup only once the lock confirms it.
 * onCreateView makes interestDoorLockSetup a copy of doorLockSetup, and the button listener edits
 * that copy and calls setupDoorLock. On a successful type 51 response, matches copies the changed
 * fields back, records history, sets the activity result to OK and refreshes the views.
 * doorLockSetup therefore holds the last confirmed values, and those are what updateViews
 * displays.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import kr.co.fenvalix.doorlock.entity.DoorLockResponse
import kr.co.fenvalix.doorlock.entity.DoorLockSetup
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.entity.DoorLockSettings
import kr.co.weltalor.home2.entity.HistoryContext
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog

@SuppressLint("ValidFragment")
class SettingAutoLockFragment(
        private val doorLockService: DoorLockServiceManager?,
        private val doorLockId: String,
        private val setting: DoorLockSettings)
    : Fragment(), DoorLockResponseFilter {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return (inflater.inflate(R.layout.fragment_setting_auto_lock, parent, false) as ViewGroup).also {
            switchAutoLock = it.findViewById(R.id.switch_auto_lock)
            editAutoLockTime = it.findViewById(R.id.edit_auto_lock)
            it.findViewById<ConstraintLayout>(R.id.button_auto_lock).setOnClickListener(buttonClickListener)
            it.findViewById<Button>(R.id.button_set).setOnClickListener(buttonClickListener)

            // 현재 설정값 저장용 객체 생성
            setting.interestDoorLockSetup = DoorLockSetup(setting.doorLockSetup)
        }
    }

    override fun onResume() {
        super.onResume()
        updateViews()
    }

    /**
     * Returns true for any successful type 51 response, even when interestDoorLockSetup is null,
     * so such a response counts as handled without any change being applied.
     */
    override fun matches(response: DoorLockResponse?): Boolean {
        if (response != null && response.type == 51 && !response.isFailure) {
            setting.interestDoorLockSetup?.also {
                // 설정값 변경 적용
                LoadingDialog.createDialogwithCoroutine(activity as Context) {
                    // Each field is compared on its own, so one response can record both an
                    // enabled/disabled entry and a delay-changed entry.
                    if (setting.doorLockSetup.isLedEnabled != it.isLedEnabled) {
                        setting.doorLockSetup.isLedEnabled = it.isLedEnabled
                        (activity as SettingActivity).createHistory(
                                if (it.isLedEnabled) "setting_autolock_enabled" else "setting_autolock_disabled")
                        activity!!.setResult(Activity.RESULT_OK)
                    }
                    if (setting.doorLockSetup.lockDelay != it.lockDelay) {
                        (activity as SettingActivity).createHistory("setting_autolock_changed",
                                HistoryContext().apply {
                                    // The old delay is read here, before doorLockSetup.lockDelay
                                    // is overwritten below; reading it afterwards would make from
                                    // and to equal.
                                    from = setting.doorLockSetup.lockDelay.toString()
                                    to = it.lockDelay.toString()
                                })
                        showResourceMessage(R.string.setting_01)
                        activity!!.setResult(Activity.RESULT_OK)
                        setting.doorLockSetup.lockDelay = it.lockDelay
                    }
                    updateViews()
                }
            }
            return true
        }
        return false
    }

    private lateinit var switchAutoLock: Switch
    private lateinit var editAutoLockTime: EditText

    private val buttonClickListener = View.OnClickListener {
        when (it.id) {
            R.id.button_auto_lock -> {
                // The request flips the confirmed value, not the pending copy, so repeated taps
                // before a reply keep asking for the same new state instead of toggling back.
                setting.interestDoorLockSetup?.isLedEnabled = !setting.doorLockSetup.isLedEnabled
                doorLockService?.setupDoorLock(setting.interestDoorLockSetup)
            }
            R.id.button_set -> {
                // Only non-empty text that parses to a number from 5 to 99 is sent. For example,
                // 30 is sent to the lock, while an empty field, 3 or 100 shows the error message
                // and sends nothing.
                editAutoLockTime.text.toString().takeIf {
                    !TextUtils.isEmpty(it)
                }?.let(Integer::parseInt)?.takeIf {
                    it in 5..99
                }?.also {
                    setting.interestDoorLockSetup?.lockDelay = it
                    doorLockService?.setupDoorLock(setting.interestDoorLockSetup)
                } ?: run {
                    showResourceMessage(R.string.setting_auto_lock_13)
                }
            }
        }
    }

    /**
     * Shows the confirmed values, not the pending copy, so a change appears here only after
     * matches has applied it.
     */
    private fun updateViews() {
        // 현재 설정값이 나타나도록 처리
        switchAutoLock.isChecked = setting.doorLockSetup.isLedEnabled
        editAutoLockTime.setText(setting.doorLockSetup.lockDelay.toString())
    }

    private fun showResourceMessage(messageId: Int) {
        showPopup(getString(messageId))
    }

    private fun showPopup(text: String) {
        CustomDialog.showWithTitle(activity as Context, getString(R.string.popup_notice), text)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
