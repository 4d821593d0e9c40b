/*
 * Lets the user type a new program code, checks it on the device and sends it to the door lock,
 * then applies it when the lock answers through matches. The click listener stores the typed text
 * in interestCode and calls programCode only when its length is 4 to 10 and it matches no entry in
 * setting.userCodes. When a non-failing type 72 response arrives, the old code at
 * PROGRAM_CODE_INDEX is recorded as history and then overwritten. For this to work, interestCode
 * must still hold the value that was sent.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import kr.co.fenvalix.doorlock.entity.DoorLockResponse
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.entity.DoorLockSettings
import kr.co.weltalor.home2.entity.HistoryContext
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.requireView
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog

@SuppressLint("ValidFragment")
class SettingProgramCodeFragment(private val doorLockService: DoorLockServiceManager?,
                                 private val doorLockId: String,
                                 private val setting: DoorLockSettings) : Fragment(), DoorLockResponseFilter {
    /**
     * Set on every click, even one that fails validation, and read back in matches, so a later
     * click before the reply arrives changes what gets recorded.
     */
    private var interestCode: String = ""

    private val changeClickListener = View.OnClickListener { v ->
        if (v.id == R.id.button_change) {
            interestCode = requireView().findViewById<EditText>(R.id.edit_program_code).text.toString()
            // The range is inclusive: four to ten characters pass, so "123" is rejected and "1234"
            // is accepted.
            if (interestCode.length !in 4..10) {
                showMessageById(R.string.setting_program_code_11)
            } else if (setting.userCodes.indexOf(interestCode).let { if (it >= 0) {
                        // slot 6 holds the current program code
                        showMessageById(if (it == DoorLockSettings.PROGRAM_CODE_INDEX) R.string.setting_program_code_09 else R.string.setting_program_code_10)
                        // A code equal to any stored user code clears the field and yields true,
                        // which selects the empty branch so no request is sent.
                        requireView().findViewById<EditText>(R.id.edit_program_code).setText("")
                        true
                    } else false }
            ) {

            } else doorLockService?.programCode(interestCode)
        }
    }

    /**
     * Only a non-null response whose type is not 72 returns false; every type 72 response, failed
     * or not, and a null response are claimed here, and a failure just shows nothing.
     */
    override fun matches(response: DoorLockResponse?): Boolean {
        response?.let {
            // only the program code change result is handled here
            if (it.type != 72) return false
            if (!it.isFailure) LoadingDialog.createDialogwithCoroutine(activity as Context) {
                (activity as SettingActivity).createHistory("setting_pc_changed", HistoryContext().also { h ->
                    h.from = setting.userCodes[DoorLockSettings.PROGRAM_CODE_INDEX]
                    h.to = interestCode
                })
                activity!!.setResult(Activity.RESULT_OK)
                // The history entry above is built before this overwrite, so its from field still
                // holds the previous code.
                setting.userCodes[DoorLockSettings.PROGRAM_CODE_INDEX] = interestCode
                requireView().findViewById<EditText>(R.id.edit_program_code).setText(setting.userCodes[DoorLockSettings.PROGRAM_CODE_INDEX])
                showMessage(getString(R.string.setting_program_code_12, interestCode))
            }
        }
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return (inflater.inflate(R.layout.fragment_setting_program_code, container, false) as ViewGroup).apply {
            val button = findViewById<Button>(R.id.button_change)
            button.setOnClickListener(changeClickListener)
        }
    }

    override fun onResume() {
        super.onResume()
        // The field is refilled from the shared settings on each resume, so text typed but never
        // sent is replaced by the stored code.
        requireView().findViewById<EditText>(R.id.edit_program_code).setText(setting.userCodes[DoorLockSettings.PROGRAM_CODE_INDEX])
    }

    private fun showMessageById(messageId: Int) = showMessage(getString(messageId))

    private fun showMessage(message: String) {
        CustomDialog.showWithTitle(activity as Context, getString(R.string.popup_notice), message)
    }
}
