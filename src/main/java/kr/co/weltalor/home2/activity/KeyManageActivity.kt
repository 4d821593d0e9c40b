/*
 * Shows every mobile key shared on one door lock in a family list and a guest list, and lets the
 * user delete a key. onCreate looks up the key whose id came in the intent extra and closes the
 * screen if there is none. filterKeys builds the lists from the shared repository, and bindViews
 * fills the views from them, so filterKeys must run first. One click listener handles the back
 * button, the collapsible headers and each row's delete button. A confirmed delete calls a cloud
 * function, then either clears local state and closes (the user's own key) or reloads and redraws
 * the lists.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.MobileKey
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.MobileKeyDialog
import kr.co.weltalor.home2.widget.PopUpListener

class KeyManageActivity : BaseActivity() {

    /**
     * Shared singleton that supplies auth, myMobileKeys, myDoorLocks and the doorLockMobileKeys
     * map read by filterKeys and the delete handler.
     */
    private val repository = FireStoreManager.getInstance()

    /**
     * Set only in onCreate, before filterKeys or bindViews read its doorLockSerial and
     * doorLockName.
     */
    private lateinit var mobileKey: DoorKey
    private lateinit var familyItems: List<DoorKey>
    private lateinit var guestItems: List<DoorKey>
    /**
     * Every key on the lock, including keys that are in neither list, so the delete handler can
     * find any row's key by id.
     */
    private lateinit var mobileKeys: ArrayList<DoorKey>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_manage)

        val id = intent.getStringExtra("Extra_MobileKey")
        val key = repository.myMobileKeys.firstOrNull { it.id == id }
        if (key != null) {
            mobileKey = key
        } else {
            // Without a key whose id equals the extra, the screen cannot show anything and closes.
            finish()
            // Returning keeps filterKeys and bindViews from reading the lateinit mobileKey, which
            // would throw.
            return
        }

        findViewById<ConstraintLayout>(ResourceIds.ViewIds.button_back).setOnClickListener(clickListener)
        findViewById<View>(ResourceIds.ViewIds.view_family_key_header).setOnClickListener(clickListener)
        findViewById<View>(ResourceIds.ViewIds.view_guest_key_header).setOnClickListener(clickListener)

        filterKeys()
        bindViews()
    }

    private fun filterKeys() {
        // A serial with no map entry gives an empty list, so both sections and the count come out
        // empty.
        mobileKeys = repository.doorLockMobileKeys.get(mobileKey.doorLockSerial) ?: arrayListOf()
        familyItems = mobileKeys.filter { it.isFamily && it.isUsable }
        // A key with status "guest_expired" lands here even when it is family or unusable. A key
        // that is not usable and not "guest_expired" appears in neither list.
        guestItems = mobileKeys.filter { (!it.isFamily && it.isUsable) || it.status == "guest_expired" }
    }

    private fun bindViews() {
        val textOvalName = findViewById<TextView>(ResourceIds.ViewIds.text_oval_name)
        textOvalName.text = mobileKey.doorLockName

        val textUserCount = findViewById<TextView>(ResourceIds.ViewIds.text_user_count)
        // Counts only listed keys: 2 family plus 3 guest shows 5, and an unlisted unusable key
        // adds nothing.
        textUserCount.text = getString(R.string.mobile_key_user_count, familyItems.size + guestItems.size)

        val recyclerFamilyKey = findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_family_key)
        recyclerFamilyKey.layoutManager = LinearLayoutManager(this)
        recyclerFamilyKey.isNestedScrollingEnabled = false
        recyclerFamilyKey.adapter = KeyManageAdapter(this, familyItems, clickListener)

        if (guestItems.isEmpty()) {
            val layoutGuestKey = findViewById<ConstraintLayout>(ResourceIds.ViewIds.layout_guest_key)
            layoutGuestKey.visibility = View.GONE

            val recyclerGuestKey = findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_guest_key)
            // Detaching the adapter clears rows left from an earlier bind, as when bindViews runs
            // again after the last guest key is deleted.
            recyclerGuestKey.adapter = null
        } else {
            val layoutGuestKey = findViewById<ConstraintLayout>(ResourceIds.ViewIds.layout_guest_key)
            layoutGuestKey.visibility = View.VISIBLE

            val recyclerGuestKey = findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_guest_key)
            recyclerGuestKey.layoutManager = LinearLayoutManager(this)
            recyclerGuestKey.isNestedScrollingEnabled = false
            recyclerGuestKey.adapter = KeyManageAdapter(this, guestItems, clickListener)
        }
    }

    /**
     * Dispatches on view id. The adapter rows get this same listener, so their delete buttons land
     * here too.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.button_back -> {
                    onBackPressed()
                }
                // The delete button's tag holds the key id. A null tag, or an id not in
                // mobileKeys, does nothing.
                R.id.button_delete -> {
                    (v.tag as String?)?.let {
                        mobileKeys.firstOrNull { it2 ->
                            it2.id == it
                        }?.let { key ->
                            MobileKeyDialog.showMobileKey(supportFragmentManager, key, object : PopUpListener {
                                override fun onCancel() {

                                }

                                override fun onConfirm() {
                                    // The request and the local updates run in a coroutine while
                                    // the loading dialog is shown.
                                    LoadingDialog.createDialogwithCoroutine(this@KeyManageActivity) {
                                        val data = MobileKey(key.id, key.ownerId, key.doorLockSerial)
                                        // Family keys go to "removeMobilekey" and all others to
                                        // "deleteMobilekey", each with the key's id, owner and
                                        // lock serial.
                                        val cmd = if (key.isFamily) "removeMobilekey" else "deleteMobilekey"
                                        // Turns the callback into a suspending call that resumes
                                        // with whether the function task succeeded.
                                        val result = suspendCoroutine<Boolean> {
                                            DeliveryFunctions.request(cmd, data, object : ResultCallback<HttpsCallableResult> {
                                                override fun onCancled() {
                                                }

                                                override fun onComplete(task: Task<HttpsCallableResult>) {
                                                    it.resume(task.isSuccessful)
                                                }
                                            })
                                        }

                                        // On failure, local state and the screen stay as they
                                        // were.
                                        if (!result) return@createDialogwithCoroutine

                                        // With no signed-in user, nothing local changes even
                                        // though the server call succeeded.
                                        val myUser = repository.auth ?: return@createDialogwithCoroutine
                                        // Comparing the owner with the signed-in uid decides
                                        // whether the user removed their own access or another
                                        // person's key.
                                        if (myUser.uid == key.ownerId) {
                                            // the user's own key: drop it locally and close the screen
                                            val localKey = repository.myMobileKeys.firstOrNull { it.id == key.id }
                                            // The key is removed from the in-memory list (unless
                                            // the snapshot listener took it out already), then its
                                            // door lock's entry, then the stored copy, so no local
                                            // source still holds the deleted key.
                                            if (localKey != null) repository.myMobileKeys.remove(localKey)

                                            val doorLockSerial = key.doorLockSerial
                                            repository.myDoorLocks.remove(doorLockSerial)

                                            MobileKeyRepository.deleteById(key.id)

                                            // Tells the calling screen that the user's key is gone
                                            // before this screen closes.
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        } else {
                                            // Another person's key: the lock's keys are queried
                                            // again, then the lists are rebuilt and rebound.
                                            // filterKeys reads whatever the doorLockMobileKeys map
                                            // holds at that moment.
                                            val doorLockSerial = mobileKey.doorLockSerial ?: return@createDialogwithCoroutine
                                            FireStoreManager.getInstance().selectDoorLockMobileKeys(doorLockSerial)

                                            filterKeys()
                                            bindViews()
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
                // Each tap flips both the list's visibility and the arrow checkbox. The checkbox
                // is not derived from the visibility, so the two match only if they matched at the
                // start.
                R.id.view_family_key_header -> {
                    val recyclerFamilyKey = findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_family_key)
                    if (recyclerFamilyKey.visibility == View.VISIBLE) {
                        findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_family_key).visibility = View.GONE
                    } else {
                        findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_family_key).visibility = View.VISIBLE
                    }

                    val checkArrowFamily = findViewById<CheckBox>(ResourceIds.ViewIds.check_arrow_family)
                    checkArrowFamily.isChecked = !checkArrowFamily.isChecked
                }
                // Same toggle as the family header, but for the guest list and its arrow.
                R.id.view_guest_key_header -> {
                    val recyclerGuestKey = findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_guest_key)
                    if (recyclerGuestKey.visibility == View.VISIBLE) {
                        findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_guest_key).visibility = View.GONE
                    } else {
                        findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_view_guest_key).visibility = View.VISIBLE
                    }

                    val checkArrowGuest = findViewById<CheckBox>(ResourceIds.ViewIds.check_arrow_guest)
                    checkArrowGuest.isChecked = !checkArrowGuest.isChecked
                }
            }
        }
    }

    /**
     * Both callbacks are empty, so confirming or cancelling through this listener changes no
     * state.
     */
    private val dialogListener = object : PopUpListener {
        override fun onCancel() {

        }

        override fun onConfirm() {

        }
    }

}
