/*
 * Lists a door lock's family mobile keys as rows and removes a key in two stages. A row's delete
 * button asks the door lock service to delete that key's codebook entry. When the lock answers
 * through matches, the key is also deleted on the server, and its row goes away after that. Rows
 * are rebuilt from mobileKeys on every resume, and setting.familyKeys is kept in step with the
 * rows shown. selectedCodeBookSerial ties the tap to the lock's later response, so deleteCodebook
 * has to run before that response reaches matches.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kr.co.fenvalix.api.DoorLockApi
import kr.co.fenvalix.doorlock.entity.DoorLockResponse
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.entity.DoorLockSettings
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.MobileKey
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.requireView
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.PopUpListener

@SuppressLint("ValidFragment")
class SettingFamilyKeyFragment(
    private val doorLockService: DoorLockServiceManager?,
    private val mobileKeyId: String,
    private val setting: DoorLockSettings,
    private val mobileKeys: ArrayList<DoorKey>
) : Fragment(), DoorLockResponseFilter {

    /**
     * Rows now in layout_family_key, each tagged with its DoorKey. They are used to drop old rows
     * when the list is rebuilt and to find the row a lock response belongs to.
     */
    private var familyKeyViews = ArrayList<View>()
    /**
     * Codebook serial of the most recently confirmed delete, set in the dialog's onConfirm.
     */
    private var selectedCodeBookSerial: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setting_family_key, container, false) as ViewGroup
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the rows each time the fragment returns to the front.
        populateFamilyKeys()
    }

    /**
     * Returns true for any successful response of type 18 and false for everything else. Every
     * such response sets the activity result to OK and returns true, even when no row carries the
     * selected serial.
     */
    override fun matches(response: DoorLockResponse?): Boolean {
        if (response != null && response.type == 18 && !response.isFailure()) {
            activity!!.setResult(Activity.RESULT_OK)
            // Finds the row whose DoorKey has the serial chosen in the delete dialog.
            val removeFamilyKey = familyKeyViews.firstOrNull{view -> (view.tag as? DoorKey)?.codeBookSerial == selectedCodeBookSerial}
            if (removeFamilyKey != null) {
                val familyKey = removeFamilyKey.tag as DoorKey
                LoadingDialog.createDialogwithCoroutine(activity as Context) {
                    val ok = suspendCoroutine<Boolean> { cont ->
                        DeliveryFunctions.request(
                            "deleteMobilekey",
                            MobileKey(familyKey.id, familyKey.ownerId, familyKey.doorLockSerial),
                            object : ResultCallback<com.google.firebase.functions.HttpsCallableResult> {
                                override fun onComplete(t: com.google.android.gms.tasks.Task<com.google.firebase.functions.HttpsCallableResult>) {
                                    cont.resume(t.isSuccessful)
                                }

                                override fun onCancled() {
                                }
                            })
                    }

                    // The row and its setting entry are removed only when the server call reports
                    // success. Otherwise the list is left as it was.
                    if (ok) {
                        familyKeyViews.remove(removeFamilyKey)
                        setting.familyKeys.remove(familyKey.codeBookSerial)
                        val layout = requireView().findViewById<LinearLayout>(ViewIds.layout_family_key)
                        layout.removeView(removeFamilyKey)
                    }
                }
            }
            return true
        }

        return false
    }

    @SuppressLint("InflateParams")
    fun populateFamilyKeys() {
        // Cleared so it ends up with one entry per row added below, in row order.
        setting.familyKeys.clear()

        // Drop the rows of an earlier resume before adding them again
        val oldFamilyKeyLayout = view?.findViewById<LinearLayout>(ViewIds.layout_family_key)
        // Rows from an earlier resume are removed before rebuilding, so rows are not duplicated.
        for (oldView in familyKeyViews) {
            oldFamilyKeyLayout?.removeView(oldView)
        }
        familyKeyViews.clear()

        // Only keys flagged isFamily get a row.
        val familyKeys = mobileKeys.filter { k -> k.isFamily }
        for (key in familyKeys) {
            val codeBookSerial = key.codeBookSerial
            // Hex-decodes the serial and reads bytes 1 and 2 as one little-endian short. For
            // example, "0A0300" decodes to 0x0A, 0x03, 0x00; bytes 0x03 0x00 give 3, which %04d
            // shows as "0003".
            val buffer =
                ByteBuffer.wrap(DoorLockApi.hexToBytes(codeBookSerial), 1, 2).order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()

            val preset = layoutInflater.inflate(R.layout.view_setting_family_remove, null)
            // The DoorKey on the row lets matches get back to the key.
            preset.tag = key

            val codeIdText = preset.findViewById<TextView>(ViewIds.text_code_id)
            codeIdText.text = String.format(Locale.getDefault(), "%04d", buffer.get())

            val nickNameText = preset.findViewById<TextView>(ViewIds.text_nick_name)
            nickNameText.text = key.ownerName

            val deleteButton = preset.findViewById<RelativeLayout>(ViewIds.button_delete)
            // Carries the serial that onConfirm reads back from the clicked view.
            deleteButton.tag = codeBookSerial
            // The user's own key, whose id equals mobileKeyId, stays in the list but cannot be
            // deleted.
            deleteButton.isEnabled = key.id != mobileKeyId
            deleteButton.visibility = View.VISIBLE
            deleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    CustomDialog.showWithButtons(
                        activity as Context,
                        getString(R.string.popup_mobile_key_delete_title),
                        getString(R.string.popup_mobile_key_delete_message), getString(R.string.popup_delete),
                        getString(R.string.popup_cancel), object : PopUpListener {
                            override fun onConfirm() {
                                // view is the clicked delete button, so its tag is the serial set
                                // above.
                                val sn = view.tag as? String
                                if (sn != null) {
                                    // Kept so that matches can match the door lock's later
                                    // response to this row.
                                    selectedCodeBookSerial = sn
                                    doorLockService?.deleteCodebook(selectedCodeBookSerial)
                                }
                            }

                            override fun onCancel() {

                            }
                        },
                        null
                    )
                }
            })

            // requireView is reached from onResume, after onCreateView has made the view.
            val familyKeyLayout = requireView().findViewById<LinearLayout>(ViewIds.layout_family_key)
            familyKeyLayout.addView(preset)

            familyKeyViews.add(preset)
            // A null serial is stored as an empty string, so the entries still line up with the
            // rows.
            setting.familyKeys.add(codeBookSerial ?: "")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
