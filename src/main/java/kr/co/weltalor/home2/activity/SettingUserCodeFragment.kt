/*
 * Manages a door lock's user codes on one settings screen: a toggle for user-code mode, plus
 * registering and deleting up to six codes. Taps send requests through doorLockService, and
 * results come back later through matches(). On success, matches() updates the shared
 * DoorLockSettings inside a loading-dialog coroutine and then changes the list on screen.
 * interestCode and setting.interestDoorLockSetup carry the pending request from the click to its
 * response, so they must be set before the service call is made. renderUserCodes rebuilds
 * everything from setting.userCodes, while addUserCodeView and removeUserCodeView keep the layout,
 * userCodeViews and codeCount in step.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import kr.co.fenvalix.doorlock.entity.DoorLockResponse
import kr.co.fenvalix.doorlock.entity.DoorLockSetup
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.entity.DoorLockSettings
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.PopUpListener

@SuppressLint("ValidFragment")
class SettingUserCodeFragment(private val doorLockService: DoorLockServiceManager?, private val doorLockId:String, private val setting: DoorLockSettings)
    : Fragment(), DoorLockResponseFilter {

    private lateinit var switchUserCode: Switch
    private val userCodeViews = ArrayList<View>()
    /**
     * Number of code rows now shown; the registration click compares it with 6 to block a seventh
     * code.
     */
    private val codeCount = AtomicInteger()
    /**
     * Code of the latest register or delete request; the 69 and 70 handlers read whatever value it
     * holds when the response arrives.
     */
    private var interestCode: String = ""

    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.button_user_code -> {
                // A copy of the current setup with guest mode flipped is stored as pending;
                // setting.doorLockSetup itself changes only when a successful 51 response arrives.
                val interest = DoorLockSetup(setting.doorLockSetup)
                setting.interestDoorLockSetup = interest
                interest.isGuestMode = !setting.doorLockSetup.isGuestMode
                doorLockService?.setupDoorLock(interest)
            }
            R.id.button_registration -> {
                if (codeCount.get() >= 6) {
                    showResMessage(R.string.setting_user_code_05)
                } else {
                    val editText = view!!.findViewById<EditText>(ViewIds.edit_user_code)
                    interestCode = editText.text.toString()
                    // Inclusive range: "123" and an 11-character code are rejected, while "1234"
                    // and a 10-character code pass; the content of the code is not checked here.
                    if (interestCode.length !in 4..10) {
                        showResMessage(R.string.setting_user_code_06)
                    } else {
                        // Checks for duplicates against every stored slot; a match at
                        // PROGRAM_CODE_INDEX gets its own message, and the field is cleared so the
                        // user retypes.
                        val index = setting.userCodes.indexOf(interestCode)
                        if (index >= 0) {
                            showResMessage(if (index != DoorLockSettings.PROGRAM_CODE_INDEX) R.string.setting_user_code_07 else R.string.setting_user_code_08)
                            view!!.findViewById<EditText>(ViewIds.edit_user_code).setText("")
                        } else {
                            // interestCode is already set, so the 69 response knows which code to
                            // store.
                            doorLockService?.setUserCode(true, interestCode)
                        }
                    }
                }
            }
            R.id.button_delete -> {
                // Asks for confirmation before deleting; the code to delete comes from the tag
                // that addUserCodeView put on this row's delete button.
                CustomDialog.showWithButtons(activity as Context,
                        getString(R.string.popup_mobile_key_delete_title),
                        getString(R.string.popup_mobile_key_delete_message),
                        getString(R.string.popup_delete), getString(R.string.popup_cancel),
                        object : PopUpListener {
                            override fun onConfirm() {
                                // Without a String tag nothing is sent and interestCode keeps its
                                // old value.
                                interestCode = (it.tag as? String) ?: return
                                doorLockService?.setUserCode(false, interestCode)
                            }
                            override fun onCancel() {
                            }
                        },
                        null
                )
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_setting_user_code, container, false)

        switchUserCode = root.findViewById(ViewIds.switch_user_code)
        // Only the mode toggle and registration button are wired here; each delete button gets the
        // listener when its row is added.
        root.findViewById<ConstraintLayout>(ViewIds.button_user_code).setOnClickListener(clickListener)

        root.findViewById<Button>(ViewIds.button_registration).setOnClickListener(clickListener)

        return root
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list on every resume so it matches the shared settings object.
        renderUserCodes()
    }

    /**
     * Returns false only for response types other than 51, 69 and 70; a null response and failed
     * responses of those types are reported as handled with no change made.
     */
    override fun matches(response: DoorLockResponse?): Boolean {
        response ?: return true
        when (response.type) {
            // result of applying the door lock setup
            51 -> {
                if (!response.isFailure) {
                    // With no pending setup, the 51 response is taken as handled and nothing is
                    // applied.
                    val interest = setting.interestDoorLockSetup ?: return true
                    LoadingDialog.createDialogwithCoroutine(activity as Context) {
                        val activity = this.activity as SettingActivity

                        activity.createHistory(if (interest.isGuestMode) "setting_uc_disabled" else "setting_uc_enabled")

                        // RESULT_OK tells the hosting activity's caller that settings changed.
                        this.activity!!.setResult(Activity.RESULT_OK)
                        // Applies the pending mode, then clears it; renderUserCodes then flips the
                        // switch to match.
                        setting.doorLockSetup.isGuestMode = interest.isGuestMode
                        setting.interestDoorLockSetup = null
                        renderUserCodes()
                    }
                }
            }
            // result of registering a user code
            69 -> {
                if (!response.isFailure) {
                    LoadingDialog.createDialogwithCoroutine(activity as Context) {
                        val activity = this.activity as SettingActivity
                        activity.createHistory("setting_uc_created")

                        // Stores the new code in the first empty or missing slot of six: for
                        // ["1111", "", "2222"] it goes to index 1.
                        for (x in 0 until 6) {
                            if (TextUtils.isEmpty(setting.userCodes.getOrNull(x))) {
                                setting.userCodes[x] = interestCode
                                break
                            }
                        }
                        this.activity!!.setResult(Activity.RESULT_OK)
                        view!!.findViewById<EditText>(ViewIds.edit_user_code).setText("")

                        // Appends a row rather than re-rendering, so the row order can differ from
                        // slot order until the next resume.
                        addUserCodeView(interestCode)
                        showNotice(getString(R.string.setting_user_code_03, interestCode))
                    }
                }
            }
            // result of deleting a user code
            70 -> {
                if (!response.isFailure) {
                    LoadingDialog.createDialogwithCoroutine(activity as Context) {
                        val activity = this.activity as SettingActivity
                        activity.createHistory("setting_uc_deleted")

                        this.activity!!.setResult(Activity.RESULT_OK)
                        // Clears the code's slot in the settings and removes its row.
                        removeUserCodeView(interestCode)
                        showNotice(getString(R.string.setting_user_code_04, interestCode))
                    }
                }
            }
            else -> return false
        }
        return true
    }

    private fun renderUserCodes() {
        // Checked means user codes are on, which is the opposite of guest mode.
        switchUserCode.isChecked = !setting.doorLockSetup.isGuestMode

        val layout = view!!.findViewById<LinearLayout>(ViewIds.layout_user_code)
        // The layout, view list and counter are reset together so that codeCount equals the rows
        // re-added below.
        layout.removeAllViews()
        userCodeViews.clear()
        codeCount.set(0)
        for (x in 0 until 6) {
            // Missing or empty slots are skipped, so only stored codes get rows, in slot order.
            val userCode = setting.userCodes.getOrNull(x) ?: continue
            if (TextUtils.isEmpty(userCode)) {
                continue
            }
            addUserCodeView(userCode)
        }
    }

    private fun addUserCodeView(userCode: String) {
        val layout = view!!.findViewById<LinearLayout>(ViewIds.layout_user_code)
        val child = layoutInflater.inflate(R.layout.view_setting_user_code, layout, false)
        // The row tag lets removeUserCodeView find this row; the button tag tells the delete click
        // which code to remove.
        child.tag = userCode

        val textUserCode = child.findViewById<TextView>(ViewIds.text_user_code)
        textUserCode.text = userCode

        val buttonDelete = child.findViewById<RelativeLayout>(ViewIds.button_delete)
        buttonDelete.setOnClickListener(clickListener)
        buttonDelete.tag = userCode

        layout.addView(child)
        userCodeViews.add(child)
        codeCount.incrementAndGet()
    }

    private fun removeUserCodeView(userCode: String) {
        // Finds the row by its tag; if no row shows this code, nothing changes.
        val child = userCodeViews.find { (it.tag as String) == userCode } ?: return
        val index = setting.userCodes.indexOf(userCode)
        if (index >= 0) {
            // An empty string marks the slot as free, so the 69 handler can reuse it for the next
            // registration.
            setting.userCodes[index] = ""
            val layout = view!!.findViewById<LinearLayout>(ViewIds.layout_user_code)
            layout.removeView(child)
            userCodeViews.remove(child)
            codeCount.decrementAndGet()
        }
    }

    private fun showResMessage(resId: Int) {
        showNotice(getString(resId))
    }

    /**
     * All messages on this screen use the same notice dialog with a fixed title.
     */
    private fun showNotice(message: String) {
        CustomDialog.showWithTitle(activity as Context,
                getString(R.string.popup_notice),
                message)
    }
}
