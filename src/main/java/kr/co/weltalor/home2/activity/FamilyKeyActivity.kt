/*
 * Shows one mobile key's door lock history and links to the screens that manage, send or configure
 * that key. onCreate picks the key from FireStoreManager's cached myMobileKeys by the id passed in
 * the intent, then shows the cached history for its door lock and reloads it. The unfiltered
 * history is kept in allHistory and the shown subset in items. applyFilter turns currentFilter
 * into a set of action strings and rebuilds the RecyclerView adapter. Results from the child
 * screens and delivery cancellations feed back into the same reload, filter and setupRecycler
 * path.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.castTo
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.HistoryEvent
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.MobileKeyListResponse
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.KeyActionListener
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.PopUpListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FamilyKeyActivity : BaseActivity() {
    /**
     * Shared singleton whose myMobileKeys and doorLockHistories caches are read here after each
     * refresh call.
     */
    private val firebaseRepository: FireStoreManager = FireStoreManager.getInstance()
    /**
     * Set in onCreate only when a matching key is found, because the screen finishes otherwise;
     * every later method reads it.
     */
    private lateinit var mobileKey: DoorKey
    /**
     * The subset of allHistory currently handed to the adapter; it equals allHistory under
     * FILTER_ALL.
     */
    private lateinit var items: List<HistoryEvent>
    /**
     * Unfiltered history of this key's door lock, replaced after every selectHistories call so
     * filters always start from the full list.
     */
    private lateinit var allHistory: List<HistoryEvent>
    private lateinit var keyHistoryAdapter: KeyHistorySectionAdapter

    /**
     * Remembered so that a reload reapplies the filter the user last chose.
     */
    private var currentFilter: FilterType = FilterType.FILTER_ALL

    /**
     * FILTER_ALL keeps every event, including actions that none of the other filters list.
     */
    enum class FilterType {
        FILTER_ALL,
        FILTER_SETTING,
        FILTER_USER,
        FILTER_OPEN
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_key)

        findViewById<ConstraintLayout>(ResourceIds.ViewIds.button_back).setOnClickListener(onClickListener)
        findViewById<View>(ResourceIds.ViewIds.button_send_key).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(ResourceIds.ViewIds.button_mobile_key).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(ResourceIds.ViewIds.button_setting).setOnClickListener(onClickListener)
        findViewById<TextView>(ResourceIds.ViewIds.text_history_filter).setOnClickListener(onClickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_filter_all).setOnClickListener(onClickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_filter_open_history).setOnClickListener(onClickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_filter_setting_changed).setOnClickListener(onClickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_filter_user).setOnClickListener(onClickListener)

        // The extra is compared with each cached key id; if no key matches, the elvis branch
        // closes the activity before any lateinit field is used.
        firebaseRepository.myMobileKeys.find {
            it.id == intent.getStringExtra("Extra_MobileKey")
        }?.let {
            mobileKey = it
            // A lock with no cached entry shows an empty list instead of failing.
            allHistory = firebaseRepository.doorLockHistories[mobileKey.doorLockSerial] ?: emptyList()
            items = allHistory
            setupRecycler()
            // The lock's history and my cancellable deliveries are loaded again as the screen opens
            reloadHistory()
        } ?: finish()
    }

    /** Reloads the cancelable deliveries and this lock's history, and applies the current filter to the fresh list. */
    private fun reloadHistory() {
        // Runs the steps in order, so allHistory is read only after selectHistories has run, and
        // the filter is applied to that fresh list. doorLockSerial must be non-null here.
        LoadingDialog.createDialogwithCoroutine(this) {
            DeliveryFunctions.getCancelableDeliveries(FireStoreManager.getInstance().auth?.uid ?: "")
            FireStoreManager.getInstance().selectHistories(mobileKey.doorLockSerial!!)
            allHistory = firebaseRepository.doorLockHistories[mobileKey.doorLockSerial!!] ?: emptyList()
            applyFilter(currentFilter)
        }
    }


    /**
     * Only RESULT_OK results are acted on; any other result code leaves the screen unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Result from KeyManageActivity: the OK result is passed on to this screen's
                // caller and this screen closes.
                17 -> {
                    this.setResult(resultCode)
                    if (resultCode == Activity.RESULT_OK) {

                        finish()
                    }
                }
                // Result from SendKeyTypeActivity: a sent key can change the cancellable
                // deliveries and the history, so both are reloaded.
                19 -> reloadHistory()
                // Result from SettingTypeActivity: the key is looked up again by id in the cache
                // so a renamed door lock shows its new name. If the key is no longer cached, the
                // old object is kept.
                32 -> {
                    firebaseRepository.myMobileKeys.find {
                        it.id == mobileKey.id
                    }?.let {
                        mobileKey = it
                    }
                    findViewById<TextView>(ResourceIds.ViewIds.text_key_oval_name).text = mobileKey.doorLockName
                    this.setResult(resultCode)
                    // Unlike reloadHistory, only the history is refreshed here; cancellable
                    // deliveries are not reloaded.
                    LoadingDialog.createDialogwithCoroutine(this) {
                        FireStoreManager.getInstance().selectHistories(mobileKey.doorLockSerial!!)
                        allHistory = firebaseRepository.doorLockHistories[mobileKey.doorLockSerial!!] ?: emptyList()
                        applyFilter(currentFilter)
                    }
                }
            }
        }
    }


    /**
     * Sets currentFilter first, so later reloads reuse it, then collects the action strings that
     * pass. Example: under FILTER_OPEN an event with action "guestkey_opened" is kept and one with
     * "setting_mute_enabled" is dropped.
     */
    private fun applyFilter(filteredBy: FilterType) {
        val filterList = mutableListOf<String>()
        currentFilter = filteredBy

        when (currentFilter) {
            FilterType.FILTER_OPEN -> {
                filterList.add("familykey_opened")
                filterList.add("guestkey_opened")
            }
            FilterType.FILTER_SETTING -> {
                filterList.add("setting_uc_created")
                filterList.add("setting_uc_deleted")
                filterList.add("setting_uc_enabled")
                filterList.add("setting_uc_disabled")
                filterList.add("setting_pc_changed")
                filterList.add("setting_otplen_changed")
                filterList.add("setting_otpstart_changed")
                filterList.add("setting_autolock_changed")
                filterList.add("setting_autolock_enabled")
                filterList.add("setting_autolock_disabled")
                filterList.add("setting_mute_enabled")
                filterList.add("setting_mute_disabled")
                filterList.add("setting_protection_enabled")
                filterList.add("setting_protection_disabled")
            }
            FilterType.FILTER_USER -> {
                filterList.add("peer_familykey_removed")
                filterList.add("peer_familykey_deleted")
                filterList.add("peer_guestkey_deleted")
                filterList.add("familykey_deleted")
                filterList.add("familykey_user_renamed")
                filterList.add("guestkey_user_renamed")
            }
            else -> {

            }
        }

        // FILTER_ALL skips the action test, so events whose action is in no list still appear.
        items = if (currentFilter == FilterType.FILTER_ALL) {
            allHistory
        } else {
            allHistory.filter {
                filterList.contains(it.action)
            }
        }
        // The adapter is rebuilt, not updated in place, so the list always reflects the new items.
        setupRecycler()
    }

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.button_back -> onBackPressed()

            R.id.button_mobile_key -> {
                // The door lock's mobile keys are fetched before KeyManageActivity starts, so it
                // opens after that call returns. A null serial skips the fetch but still opens the
                // screen.
                LoadingDialog.createDialogwithCoroutine(this) {
                    mobileKey.doorLockSerial?.let { doorLockSerial ->
                        FireStoreManager.getInstance().selectDoorLockMobileKeys(doorLockSerial)
                    }
                    Intent(applicationContext, KeyManageActivity::class.java).apply {
                        this.putExtra("Extra_MobileKey", mobileKey.id)
                    }.also { intent ->
                        startActivityForResult(intent, 17)
                    }
                }
            }

            R.id.button_send_key -> {
                // A key whose status is not "enabled" cannot send keys; the tap is ignored.
                if (mobileKey.status == "enabled") {
                    Intent(applicationContext, SendKeyTypeActivity::class.java).apply {
                        this.putExtra("Extra_MobileKey", mobileKey.id)
                    }.also { intent ->
                        startActivityForResult(intent, 19)
                    }
                }
            }

            R.id.button_setting -> {
                // The same status check applies to settings. The door name is passed alongside the
                // key id, and request code 32 routes the result to the rename handling in
                // onActivityResult.
                if (mobileKey.status == "enabled")  LoadingDialog.createDialogwithCoroutine(this) {
                    mobileKey.doorLockSerial?.let { doorLockSerial ->
                        FireStoreManager.getInstance().selectDoorLockMobileKeys(doorLockSerial)
                    }
                    Intent(this, SettingTypeActivity::class.java).apply {
                        this.putExtra("Extra_MobileKey", mobileKey.id)
                        this.putExtra("Extra_DoorName", mobileKey.doorLockName)
                    }.also { intent ->
                        startActivityForResult(intent, 32)
                    }
                }
            }

            R.id.text_history_filter -> {
                // Opens the filter choice panel; each filter button below hides it again, shows
                // its label and applies its filter.
                findViewById<LinearLayout>(ResourceIds.ViewIds.layout_filter_on).visibility = View.VISIBLE
            }

            R.id.button_filter_all -> {
                findViewById<LinearLayout>(ResourceIds.ViewIds.layout_filter_on).visibility = View.GONE
                findViewById<TextView>(ResourceIds.ViewIds.text_history_filter).text = getString(R.string.history_filter_all)
                applyFilter(FilterType.FILTER_ALL)
            }

            R.id.button_filter_open_history -> {
                findViewById<LinearLayout>(ResourceIds.ViewIds.layout_filter_on).visibility = View.GONE
                findViewById<TextView>(ResourceIds.ViewIds.text_history_filter).text = getString(R.string.history_filter_open_history)
                applyFilter(FilterType.FILTER_OPEN)
            }

            R.id.button_filter_setting_changed -> {
                findViewById<LinearLayout>(ResourceIds.ViewIds.layout_filter_on).visibility = View.GONE
                findViewById<TextView>(ResourceIds.ViewIds.text_history_filter).text = getString(R.string.history_filter_setting_changed)
                applyFilter(FilterType.FILTER_SETTING)
            }

            R.id.button_filter_user -> {
                findViewById<LinearLayout>(ResourceIds.ViewIds.layout_filter_on).visibility = View.GONE
                findViewById<TextView>(ResourceIds.ViewIds.text_history_filter).text = getString(R.string.history_filter_user)
                applyFilter(FilterType.FILTER_USER)
            }
        }
    }

    /**
     * Builds a fresh KeyHistorySectionAdapter from items on every call, so any section expand
     * state held by the previous adapter is not carried over. The door lock name label is also
     * reset here from mobileKey.
     */
    private fun setupRecycler() {
        findViewById<RecyclerView>(ResourceIds.ViewIds.recyclerview_keyhistory).layoutManager = LinearLayoutManager(this)
        keyHistoryAdapter = KeyHistorySectionAdapter(this, items, historyClickListener, historyListener)
        findViewById<RecyclerView>(ResourceIds.ViewIds.recyclerview_keyhistory).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ResourceIds.ViewIds.recyclerview_keyhistory).adapter = keyHistoryAdapter
        findViewById<TextView>(ResourceIds.ViewIds.text_key_oval_name).text = mobileKey.doorLockName
    }

    private val historyClickListener = object : KeyHistorySectionAdapter.OnItemClickListener {
        override fun onToggleSection(position: Int) {
            // The tapped position is mapped to its section index, and that section is toggled:
            // collapsed if expanded, expanded otherwise.
            if (keyHistoryAdapter.isSectionExpanded(keyHistoryAdapter.getSectionIndex(position))) {
                keyHistoryAdapter.collapseSection(keyHistoryAdapter.getSectionIndex(position))
            } else {
                keyHistoryAdapter.expandSection(keyHistoryAdapter.getSectionIndex(position))
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    private val historyListener = object : KeyActionListener {
        // Asks for confirmation before cancelling the key delivery tied to a history entry. The
        // message names the recipient and whether it was a guest key or a family key.
        override fun onKeyAction(historyID: String, isGuest: Boolean, name: String?) {
            CustomDialog.showWithButtons(this@FamilyKeyActivity,
                    getString(R.string.popup_cancel_key_title),
                    getString(R.string.popup_cancel_key_message, name,  getString(if (isGuest) R.string.guest_key else R.string.family_key)),
                    getString(R.string.popup_ok),
                    getString(R.string.popup_cancel),
                    object : PopUpListener {
                        override fun onConfirm() {
                            LoadingDialog.createDialogwithCoroutine(this@FamilyKeyActivity) {
                                // A null or empty delivery id for this history entry means nothing
                                // is cancelled and no request is sent.
                                DeliveryFunctions.getCancelDeliveryID(historyID)?.let { deliveryId ->
                                    if (deliveryId.isNotEmpty()) {
                                        val canceled = requestCancelDeliveries(deliveryId)
                                        // After a successful cancel, the cancellable deliveries
                                        // are reloaded and the adapter is rebuilt from the current
                                        // items; the history list itself is not fetched again.
                                        if (canceled) {
                                            DeliveryFunctions.getCancelableDeliveries(FireStoreManager.getInstance().auth?.uid ?: "")
                                            setupRecycler()
                                        }
                                    }
                                }
                            }
                        }
                        override fun onCancel() {}
                    }, null)
        }
    }

    /**
     * Suspends until RequestCallback resumes it with the success flag. The "cancelDeliveries" call
     * gets a one-element "deliveryIds" list.
     */
    private suspend fun requestCancelDeliveries(deliveryId: String): Boolean = suspendCoroutine {
        DeliveryFunctions.request("cancelDeliveries", HashMap<String, Any?>().apply { put("deliveryIds", listOf(deliveryId)) }, RequestCallback(it))
    }

    /**
     * Bridges the callback to the suspending call. onComplete resumes the continuation once with
     * result.isSuccessful; a cancelled call reaches onComplete too (unsuccessful), so onCancled does not
     * resume it.
     */
    private class RequestCallback(val continuation : Continuation<Boolean>) : ResultCallback<com.google.firebase.functions.HttpsCallableResult> {
        override fun onComplete(result : com.google.android.gms.tasks.Task<com.google.firebase.functions.HttpsCallableResult>) {
            val data : MobileKeyListResponse? = if (result.isSuccessful) result.result?.data.castTo(MobileKeyListResponse::class.java) else null
            // A continuation from suspendCoroutine may be resumed only once, so this is the single
            // resume point.
            continuation.resume(result.isSuccessful)
        }

        override fun onCancled() {}
    }

}
