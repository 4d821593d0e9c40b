/*
 * Lists the card keys registered on a door lock and deletes one on request. Tapping a row's delete
 * button opens a confirm dialog. On confirm, a clone of supportCard with that id removed becomes
 * interestSupportCard and is sent through setPermissions. When a successful type 146 response
 * arrives, matches sets the activity result to OK and waits for a cardkey_deleted history entry to
 * be sent. It then stores the response's slot flags as supportCard, clears the pending copy and
 * refreshes the adapter.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kr.co.fenvalix.doorlock.entity.DoorLockResponse
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.entity.DoorLockSettings
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.DoorLockEvent
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.firebase.Timestamp
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.PopUpListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@SuppressLint("ValidFragment")
class SettingCardKeyFragment(
        private val doorLockService: DoorLockServiceManager?,
        private val doorLockSerial: String,
        private val setting: DoorLockSettings
    ) : Fragment(), DoorLockResponseFilter {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return (inflater.inflate(R.layout.fragment_setting_card_key, parent, false) as ViewGroup).also {
            it.findViewById<RecyclerView>(R.id.recycler_keyfop).also {
                val context = activity as SettingActivity
                it.layoutManager = LinearLayoutManager(context)
                // The adapter starts from setting.getSupportCardItem(). Later changes reach it only
                // through updateItems.
                cardAdapter = CardKeyAdapter(context, setting.getSupportCardItem(), deleteClickListener)
                it.adapter = cardAdapter
            }
        }
    }

    /**
     * Assigned in onCreateView, which must have run before matches refreshes the list through it.
     */
    private lateinit var cardAdapter: CardKeyAdapter

    /**
     * The id comes from the button tag that CardKeyAdapter sets on each row; a tag that is not an
     * Int opens no dialog.
     */
    private val deleteClickListener = View.OnClickListener {
        it.tag.let {
            it as? Int
        }?.also { id ->
            CustomDialog.showWithButtons(
                    activity!!,
                    getString(R.string.popup_delete_keyfop_title),
                    getString(R.string.popup_delete_keyfop_message, id),
                    getString(R.string.popup_delete),
                    getString(R.string.popup_cancel),
                    object : PopUpListener {
                        override fun onConfirm() {
                            // The clone is made fresh on each confirm, so the delete edits only a
                            // copy and supportCard keeps the confirmed state until the lock
                            // answers.
                            setting.interestSupportCard = setting.supportCard.clone()
                            setting.interestSupportCard?.also {
                                it.delete(id)
                                // supportLength is passed along with the edited copy; nothing
                                // local changes until the matching response arrives.
                                doorLockService?.setPermissions(
                                        setting.supportLength, it)
                            }
                        }

                        override fun onCancel() {}
                    },
                    null)
        }
    }

    override fun matches(response: DoorLockResponse?): Boolean {
        // Any successful type 146 response is handled here, whether or not a delete was started
        // from this screen.
        if (response != null && response.type == 146 && !response.isFailure) {
            activity!!.setResult(Activity.RESULT_OK)
            LoadingDialog.createDialogwithCoroutine(activity as Context) {
                // wait until the history entry has been sent
                suspendCoroutine<Boolean> { continuation ->
                    DeliveryFunctions.request(
                        "createHistories",
                        listOf(
                            DoorLockEvent(
                                "cardkey_deleted", doorLockSerial, Timestamp(), null)
                        ),
                        @Suppress("NAME_SHADOWING")
                        object : ResultCallback<com.google.firebase.functions.HttpsCallableResult> {
                            override fun onComplete(result: com.google.android.gms.tasks.Task<com.google.firebase.functions.HttpsCallableResult>) {
                                // Only onComplete resumes the wait; a cancelled request
                                // reaches it too, unsuccessful.
                                continuation.resume(result.isSuccessful)
                            }

                            override fun onCancled() {}
                        })
                }
                // Runs after the history request completes, whether it succeeded or not, because
                // the Boolean passed to resume is not checked.
                setting.interestSupportCard = null
                // The slot flags reported by the lock become the confirmed state, rather than the
                // locally edited copy, so the list shows what the lock actually holds.
                setting.supportCard = response.slotFlags
                // The adapter gets a new list built from the updated supportCard; this is the only
                // way later changes reach it.
                cardAdapter.updateItems(setting.getSupportCardItem())
            }
            return true
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
