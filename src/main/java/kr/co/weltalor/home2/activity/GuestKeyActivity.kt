/*
 * Shows one guest door key, chosen by an id passed in the intent, with its lock's history list,
 * allowed weekdays, date period and daily time range, and lets the user delete it. onCreate looks
 * the key up in FireStoreManager's shared myMobileKeys, renders the cached history at once, then
 * reloads history under a loading dialog and renders again. If no key matches, the activity
 * finishes without rendering. Deleting goes through a confirm dialog, then awaits the
 * "deleteMobilekey" callable function. On success, and only for the key's owner, the key is
 * cleared from the shared lists and the repository and RESULT_OK is returned.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import java.text.DateFormat
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.HistoryEvent
import kr.co.weltalor.home2.entity.getEnd
import kr.co.weltalor.home2.entity.getStart
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.MobileKey
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.DateFormatHelper
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.MobileKeyDialog
import kr.co.weltalor.home2.widget.PopUpListener

class GuestKeyActivity : BaseActivity() {
    /**
     * Set only in onCreate when a matching key is found; updateViews and the delete handler both
     * read it, so neither may run before that assignment.
     */
    private lateinit var mobileKey: DoorKey
    private lateinit var keyHistoryAdapter: KeyHistorySectionAdapter
    /**
     * Replaced, never mutated, on each load, and handed to a fresh adapter by updateViews.
     */
    private lateinit var items: List<HistoryEvent>
    private val firebaseHelper = FireStoreManager.getInstance()
    private val dateFormat = DateFormatHelper.getDateFormat(DateFormat.MEDIUM)
    /**
     * One listener instance serves both buttons and tells them apart by view id.
     */
    private val onClickListener = ButtonClickListener(this)

    private class ButtonClickListener(private val activity: GuestKeyActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.button_back -> {
                    activity.onBackPressed()
                }
                R.id.button_guest_key_delete -> {
                    val doorKey = activity.mobileKey
                    // The key captured here is the one sent for deletion, even if mobileKey
                    // changes while the dialog is open.
                    MobileKeyDialog.showMobileKey(
                        activity.supportFragmentManager,
                        doorKey,
                        object : PopUpListener {
                            override fun onConfirm() {
                                // Delete the key on the server, then drop it locally if the signed-in user owns it
                                LoadingDialog.createDialogwithCoroutine(activity) {
                                    // Bridges the callback API into the coroutine: the block
                                    // suspends until onComplete resumes it with whether the server
                                    // call succeeded.
                                    val result = suspendCoroutine<Boolean> { cont ->
                                        DeliveryFunctions.request(
                                            "deleteMobilekey",
                                            MobileKey(
                                                doorKey.id,
                                                doorKey.ownerId,
                                                doorKey.doorLockSerial
                                            ),
                                            object : ResultCallback<com.google.firebase.functions.HttpsCallableResult> {
                                                override fun onComplete(task: com.google.android.gms.tasks.Task<com.google.firebase.functions.HttpsCallableResult>) {
                                                    cont.resume(task.isSuccessful)
                                                }

                                                override fun onCancled() {
                                                }
                                            }
                                        )
                                    }
                                    // A failed call changes nothing locally and leaves the screen
                                    // open.
                                    if (result) {
                                        val auth = activity.firebaseHelper.auth
                                        // Local cleanup and closing happen only when the signed-in
                                        // uid equals the key's ownerId; a null auth or another
                                        // user's key leaves the screen open after a successful
                                        // delete.
                                        if (auth != null && auth.uid == doorKey.ownerId) {
                                            // The key, its door lock entry (keyed by serial) and
                                            // the stored copy are removed together, so the
                                            // in-memory lists and the repository stay in step
                                            // (the key may have left the list already, by the
                                            // snapshot listener).
                                            activity.firebaseHelper.myMobileKeys.find { it.id == doorKey.id }?.let {
                                                activity.firebaseHelper.myMobileKeys.remove(it)
                                            }
                                            activity.firebaseHelper.myDoorLocks.remove(doorKey.doorLockSerial)
                                            MobileKeyRepository.deleteById(doorKey.id)
                                            // RESULT_OK is set on this path alone; backing out by
                                            // any other route leaves the default result.
                                            activity.setResult(Activity.RESULT_OK)
                                            activity.finish()
                                        }
                                    }
                                }
                            }

                            override fun onCancel() {

                            }
                        })
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guest_key)
        findViewById<ConstraintLayout>(ViewIds.button_back).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(ViewIds.button_guest_key_delete).setOnClickListener(onClickListener)

        // The id from "Extra_MobileKey" is matched against the in-memory list only, so a key that
        // is not loaded yet, or a missing extra, ends in finish() below.
        val mobileKey = firebaseHelper.myMobileKeys.find { it.id == intent.getStringExtra("Extra_MobileKey") }
        if (mobileKey != null) {
            this.mobileKey = mobileKey
            // Uses whatever history is already cached for this lock serial, or an empty list, so
            // the first render does not wait on the network.
            this.items = firebaseHelper.doorLockHistories[mobileKey.doorLockSerial] ?: emptyList()

            updateViews()
            // The lock's history is loaded again as the screen opens
            LoadingDialog.createDialogwithCoroutine(this) {
                // Requires a non-null doorLockSerial; selectHistories refills the shared
                // doorLockHistories map, which is why the entry is read again on the next line.
                firebaseHelper.selectHistories(mobileKey.doorLockSerial!!)
                this.items = firebaseHelper.doorLockHistories[mobileKey.doorLockSerial] ?: emptyList()
                updateViews()
            }
        } else {
            finish()
        }

    }

    /**
     * Each call builds a new adapter rather than updating the old one, so section expand state
     * from the first render is lost when the reload renders again.
     */
    private fun updateViews() {
        findViewById<RecyclerView>(ViewIds.recyclerview_keyhistory).layoutManager = LinearLayoutManager(this)
        keyHistoryAdapter = KeyHistorySectionAdapter(this, items, historyCallback, null)
        findViewById<RecyclerView>(ViewIds.recyclerview_keyhistory).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerview_keyhistory).adapter = keyHistoryAdapter

        findViewById<TextView>(ViewIds.text_key_oval_name).text = mobileKey.doorLockName

        // Matching is exact and lowercase; any other value, such as "Monday", highlights Sunday.
        // Highlights are only added, never reset, so a second render keeps the earlier ones.
        mobileKey.validity?.weekDay?.forEach {
            when (it) {
                "sunday" -> highlightDay(findViewById(ViewIds.key_use_day_sun))
                "monday" -> highlightDay(findViewById(ViewIds.key_use_day_mon))
                "tuesday" -> highlightDay(findViewById(ViewIds.key_use_day_tue))
                "wednesday" -> highlightDay(findViewById(ViewIds.key_use_day_wed))
                "thursday" -> highlightDay(findViewById(ViewIds.key_use_day_thr))
                "friday" -> highlightDay(findViewById(ViewIds.key_use_day_fri))
                "saturday" -> highlightDay(findViewById(ViewIds.key_use_day_sat))
                else -> highlightDay(findViewById(ViewIds.key_use_day_sun))
            }
        }
        // Stored dates are parsed with the dash pattern and shown in dateFormat, e.g. "2020-03-01"
        // is re-rendered in the display format; a key missing either date shows no period.
        val format = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)
        // The != true test treats both a null validity and a false hasPeriod() as "no period" and
        // shows an empty string.
        findViewById<TextView>(ViewIds.text_use_date).text = if (mobileKey.validity?.hasPeriod() != true) "" else getString(R.string.use_date,
            dateFormat.format(format.parse( mobileKey.validity?.startDate)),
            dateFormat.format(format.parse( mobileKey.validity?.endDate)))

        // The time range is always filled in, even when no date period is shown; getStart and
        // getEnd receive the validity as it is, possibly null.
        findViewById<TextView>(ViewIds.text_use_time).text = getString(R.string.use_time,
            mobileKey.validity.getStart(),
            mobileKey.validity.getEnd())

    }

    /**
     * Initialized when the activity is constructed, so it already exists when onCreate calls
     * updateViews.
     */
    private val historyCallback = object : KeyHistorySectionAdapter.OnItemClickListener {
        override fun onToggleSection(position: Int) {
            // The adapter position is mapped to its section index, and that section flips between
            // expanded and collapsed.
            if (keyHistoryAdapter.isSectionExpanded(keyHistoryAdapter.getSectionIndex(position))) {
                keyHistoryAdapter.collapseSection(keyHistoryAdapter.getSectionIndex(position))
            } else {
                keyHistoryAdapter.expandSection(keyHistoryAdapter.getSectionIndex(position))
            }
        }
    }

    /**
     * Only the text color changes; the days that are not allowed keep their layout color.
     */
    private fun highlightDay(view: TextView) {
        view.setTextColor(ContextCompat.getColor(this, R.color.color_green))
    }
}
