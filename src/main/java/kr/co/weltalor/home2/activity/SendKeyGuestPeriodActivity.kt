/*
 * Lets the user set a guest period for each chosen contact on one mobile key, then sends the keys.
 * onCreate finds the key by the id in the intent, looks up its access code and the door lock's
 * public key, and builds one DeliveryPayload per contact at the same index. GuestMemberAdapter
 * shows the contacts and edits those payloads. Next checks that every payload is valid, fills in
 * the codes, and calls the "createDeliveries" function, suspending until DeliveryResultCallback
 * resumes it. On success it opens the share screen with request 19, and that screen's result
 * closes this one.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.DeliveryPayload
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.RequestDelivery
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.formatE164
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SendKeyGuestPeriodActivity : BaseActivity() {
	/**
	 * payloads[i] belongs to contacts[i]; the send step depends on this index match.
	 */
	private val payloads = arrayListOf<DeliveryPayload>()
	private lateinit var contacts: ArrayList<Contact>
	private lateinit var mobileKey: DoorKey
	/**
	 * Both stay null if no code or door lock is found, and are passed to updateCode as they are.
	 */
	private var accessCode: String? = null
	private var doorPublicKey: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_send_key_guest_period)

		val dbManager = FireStoreManager.instance
		val key = dbManager.myMobileKeys
			.firstOrNull { it.id == intent.getStringExtra("Extra_MobileKey") }
		// If the id extra is missing or matches none of the user's keys, the screen closes before
		// any view is set up.
		if (key != null) {
			mobileKey = key
			accessCode = MobileKeyRepository.findCodeById(mobileKey.id)
			// Null when the key's door lock serial is not in myDoorLocks.
			doorPublicKey = dbManager.myDoorLocks[mobileKey.doorLockSerial]?.publicKey()
		} else {
			finish()
			return
		}

		// A missing extra gives an empty list: no payloads are built, validation passes, and Next
		// sends an empty delivery list.
		this.contacts = intent.getParcelableArrayListExtra("Extra_Contact") ?: arrayListOf()

		findViewById<ConstraintLayout>(R.id.button_back).setOnClickListener(clickListener)
		findViewById<Button>(R.id.button_send_key_next).setOnClickListener(clickListener)

		// Every payload starts with the same door name and serial; the adapter fills in the guest
		// period.
		for (contact in contacts) {
			payloads.add(DeliveryPayload(mobileKey.doorLockName, mobileKey.doorLockSerial))
		}
		setupGuestList()
	}

	private fun setupGuestList() {
		findViewById<TextView>(R.id.text_send_key_oval_name).text = mobileKey.doorLockName
		val recyclerView = findViewById<RecyclerView>(R.id.recycler_guest_period)
		recyclerView.layoutManager = LinearLayoutManager(applicationContext)
		recyclerView.adapter = GuestMemberAdapter(this, contacts, payloads)
	}

	private val clickListener = View.OnClickListener { v ->
		when (v.id) {
			R.id.button_back -> onBackPressed()
			R.id.button_send_key_next -> {
				if (!areAllPayloadsValid()) {
					CustomDialog.showWithTitle(this, getString(R.string.popup_guest_period_title), getString(R.string.popup_guest_period_message))
					return@OnClickListener
				}
				// deliveries 생성
				val deliveries = ArrayList<RequestDelivery>()
				// Each payload is completed with the key's code book serial, and the contact's
				// phone number is changed to E.164 form.
				contacts.forEachIndexed { index, contact ->
					payloads[index].updateCode(accessCode, mobileKey.codeBookSerial, doorPublicKey)
					deliveries.add(
						RequestDelivery(contact.phoneNumber.formatE164(), payloads[index])
					)
				}

				val activity = this@SendKeyGuestPeriodActivity
				LoadingDialog.createDialogwithCoroutine(activity) {
					// The coroutine suspends here until the callback resumes it with the task's
					// success flag.
					val result = suspendCoroutine<Boolean> {
						DeliveryFunctions.request("createDeliveries", deliveries,
							DeliveryResultCallback(it)
						)
					}
					// On failure nothing more happens and the screen stays open.
					if (result) {
						val intent = Intent(applicationContext, SendKeySelectShareActivity::class.java)
						intent.putExtra("Extra_GuestKey", true)
						intent.putExtra("Extra_MobileKey", mobileKey.id)
						intent.putExtra("Extra_DoorName", mobileKey.doorLockName)
						intent.putParcelableArrayListExtra("Extra_Contact", contacts)
						intent.putParcelableArrayListExtra("Extra_Payload", payloads)
						startActivityForResult(intent, 19)
					}
				}
			}
		}
	}

	/**
	 * Returns false at the first invalid payload; returns true when there are no payloads.
	 */
	private fun areAllPayloadsValid(): Boolean {
		payloads.forEach { payload ->
			if (!payload.isValidation()) {
				return false
			}
		}
		return true
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			// Whatever the share screen returns, this screen finishes; only RESULT_OK is passed on
			// to its caller.
			19 -> {
				if (resultCode == Activity.RESULT_OK) {
					setResult(Activity.RESULT_OK)
				}
				finish()
			}
		}
	}

	/**
	 * Bridges the function's task callback into the suspended coroutine, logging the returned data
	 * when the call succeeds.
	 */
	class DeliveryResultCallback(val continuation: Continuation<Boolean>) : ResultCallback<HttpsCallableResult> {
		override fun onComplete(result: Task<HttpsCallableResult>) {
			if (result.isSuccessful) {
				Logger.error(Logger.Level.USER, result.result?.data.toString())
			}
			continuation.resume(result.isSuccessful)
		}

		override fun onCancled() {

		}
	}
}
