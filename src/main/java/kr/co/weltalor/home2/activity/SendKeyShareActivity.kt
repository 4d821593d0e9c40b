/*
 * Lets the user pick the people who should receive a mobile door key, either from the phone's
 * contacts or by direct entry, and passes them to the next screen. onCreate reads the intent
 * extras and looks up the key and its door lock's usable or waiting keys in FireStoreManager's
 * cached data. It then builds a two-page pager whose fragments report each pick or removal through
 * ContactSelectionListener into selectedContacts. The send button hands those contacts and the key
 * id to the guest-period or install screen under request code 19, and any result from that screen
 * closes this one. Phone contacts load on an IO coroutine only once READ_CONTACTS is granted, and
 * a loading dialog refreshes the contact page when the load finishes.
 */
package kr.co.weltalor.home2.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.RadioButton
import kotlinx.android.synthetic.main.activity_sendkey.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.formatE164

class SendKeyShareActivity : BaseActivity() {

	private lateinit var mobileKey: DoorKey
	private lateinit var doorLockMobileKeys: List<DoorKey>
	private lateinit var directFragment: SendKeyDirectFragment
	private lateinit var contactFragment: ContactListFragment
	/**
	 * Number of this lock's usable or waiting keys of the same kind (family or guest) as this
	 * screen; it is set in onCreate and read by checkKeyLimit.
	 */
	private var existingKeyCount = 0
	private var guestKey = false
	private var contactPermissionGranted = false

	private var phoneContacts: ArrayList<Contact> = arrayListOf()
	val selectedContacts: ArrayList<Contact> = arrayListOf()
	/**
	 * Stays 8 for family keys and becomes 256 for guest keys in onCreate.
	 */
	private var maxKeyCount = 8

	private val clickListener = object : View.OnClickListener {
		override fun onClick(v: View) {
			when (v.id) {
				R.id.button_back -> {
					onBackPressed()
				}
				R.id.button_send_key -> {
					// With nothing selected, tapping send does nothing.
					if (selectedContacts.size > 0) {
						val intent = if (guestKey) {
							Intent(applicationContext, SendKeyGuestPeriodActivity::class.java)
						} else {
							Intent(applicationContext, InstallActivity::class.java).apply {
								putExtra("Extra_SendKey", true)
							}
						}
						intent.putParcelableArrayListExtra("Extra_Contact", selectedContacts)
						intent.putExtra("Extra_MobileKey", mobileKey.id)

						// Request code 19 is the one onActivityResult checks for.
						startActivityForResult(intent, 19)
					}
				}
				R.id.radio_send_key_contacts -> {
					if (!contactPermissionGranted) {
						checkContactPermission()
					}
					// Picks do not carry over between pages, so the selection is cleared and the
					// contact page is refreshed against the empty list.
					if (viewpager_sendkey.currentItem != 0) {
						selectedContacts.clear()
						viewpager_sendkey.currentItem = 0
						contactFragment.notifyContactsChanged()

						searchview_filter.visibility = View.VISIBLE
						radio_send_key_direct.setAppearance(R.style.text_14_999999)
						radio_send_key_contacts.setAppearance(R.style.text_16_259c54)
						setupSearchAndButton()
					}
				}
				R.id.radio_send_key_direct -> {
					if (viewpager_sendkey.currentItem != 1) {
						selectedContacts.clear()
						viewpager_sendkey.currentItem = 1

						searchview_filter.visibility = View.GONE
						radio_send_key_direct.setAppearance(R.style.text_16_259c54)
						radio_send_key_contacts.setAppearance(R.style.text_14_999999)
						setupSearchAndButton()
					}
				}
			}
		}
	}

	private val contactListener = object : ContactSelectionListener {
		override fun onContactAdded(contact: Contact) {
			selectedContacts.add(contact)
			button_send_key.text = getString(
					R.string.send_key_button,
					selectedContacts.size,
					if (guestKey) getString(R.string.guest) else getString(R.string.family)
			)
		}

		override fun onContactRemoved(contact: Contact) {
			selectedContacts.remove(contact)
			button_send_key.text = getString(
					R.string.send_key_button,
					selectedContacts.size,
					if (guestKey) getString(R.string.guest) else getString(R.string.family)
			)
		}
	}

	private val queryListener = object : SearchView.OnQueryTextListener {
		override fun onQueryTextSubmit(query: String?): Boolean {
			return false
		}

		override fun onQueryTextChange(query: String?): Boolean {
			contactFragment.filterContacts(query)
			return false
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sendkey)
		// If permission is already held, the flag is set here so that loadContactList further down
		// actually runs; otherwise the load waits for onRequestPermissionsResult.
		checkContactPermission()

		guestKey = intent.getBooleanExtra("Extra_GuestKey", false)
		if (guestKey) {
			text_send_key_title.setText(R.string.send_guest_key_title)
			maxKeyCount = 256
		}

		button_back.setOnClickListener(clickListener)
		button_send_key.setOnClickListener(clickListener)
		radio_send_key_direct.setOnClickListener(clickListener)
		radio_send_key_contacts.setOnClickListener(clickListener)

		FireStoreManager.getInstance().apply {
			// If the key id is not among the cached keys, the activity finishes and returns before
			// any view or pager is set up.
			myMobileKeys.find { it.id == intent.getStringExtra("Extra_MobileKey") }?.let {
				mobileKey = it

				// A key with no lock serial is looked up under the "" entry; a lock with no entry
				// yields an empty list.
				this@SendKeyShareActivity.doorLockMobileKeys = doorLockMobileKeys[it.doorLockSerial ?: ""]
						?.filter { key -> key.isUsable || key.isWaiting }
						?: emptyList()
			} ?: run {
				finish()
				return
			}
		}

		// isFamily == !guestKey counts family keys on the family screen and non-family keys on the
		// guest screen.
		existingKeyCount = doorLockMobileKeys.filter {
			it.isFamily == guestKey.not()
		}.size

		setupViewPager()
		loadContactList()
		setupSearchAndButton()
		searchview_filter.setOnQueryTextListener(queryListener)
	}

	private fun setupViewPager() {
		contactFragment = ContactListFragment(guestKey, phoneContacts, contactListener)
		directFragment = SendKeyDirectFragment(guestKey, contactListener)
		// The adapter returns the two fragment instances created just above.
		viewpager_sendkey.adapter = SendKeyPagerAdapter(supportFragmentManager)
		viewpager_sendkey.setPagingEnabled(false)
	}

	private fun setupSearchAndButton() {
		button_send_key.text = getString(
				R.string.send_key_button,
				selectedContacts.size,
				if (guestKey) getString(R.string.guest) else getString(R.string.family)
		)

		searchview_filter.apply {
			// Also clears any typed filter text.
			setIconifiedByDefault(false)
			(findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)).apply {
				setTextColor(ContextCompat.getColor(this@SendKeyShareActivity, R.color.color_info_text))
				setHintTextColor(ContextCompat.getColor(this@SendKeyShareActivity, R.color.color_info_text))
				setBackground(null)
				text = null
			}
		}
	}

	private fun checkContactPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
					!= PackageManager.PERMISSION_GRANTED) {

				// Request code 10 is not compared in onRequestPermissionsResult, so any permission
				// result is handled as this one.
				requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 10)
			} else {
				contactPermissionGranted = true
			}
		} else {
			contactPermissionGranted = true
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// On denial the screen falls back to the direct-entry page and checks its radio button.
		if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			contactPermissionGranted = true
			loadContactList()
		} else {
			viewpager_sendkey.currentItem = 1

			radio_send_key_direct.isChecked = true
			searchview_filter.visibility = View.GONE
			radio_send_key_direct.setAppearance(R.style.text_16_259c54)
			radio_send_key_contacts.setAppearance(R.style.text_14_999999)
		}
	}

	private fun RadioButton.setAppearance(style: Int) {
		// Before API 23 setTextAppearance needs a Context argument.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			setTextAppearance(this@SendKeyShareActivity, style)
		} else {
			setTextAppearance(style)
		}
	}

	private fun loadContactList() {
		if (contactPermissionGranted) {
			launchAsync(Dispatchers.IO) {
				var cursor: Cursor? = null
				// phoneContacts is the same list instance given to ContactListFragment, so it is
				// emptied and refilled in place.
				phoneContacts.clear()
				contentResolver.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						arrayOf(
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.TYPE),
						null,
						null,
						"${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC"
				).apply {
					this?.run {
						while (moveToNext()) {
							val type = getInt(2)
							// Only mobile and work-mobile numbers become contacts.
							if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
									|| type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {

								Contact(this.getString(0), this.getString(1)).also {
									phoneContacts.add(it)
									// A contact is disabled when any usable or waiting key of this
									// lock matches its number by Contact.equals, whatever the
									// key's kind.
									it.enable = doorLockMobileKeys.find { mk -> it.equals(mk.phoneNumber) } == null
								}
							}
						}

						close()
						cursor = this

						// Wait a little for the contact fragment to be attached before it is refreshed
						for (i in 0..20) {
							if (!contactFragment.isAdded) {
								delay(100)
							} else {
								break
							}
						}
					}
				}
				cursor
			}.also {
				// The dialog's coroutine waits for the load job and then refreshes the contact
				// page.
				LoadingDialog.createDialogwithCoroutine(this) {
					it.join()
					contactFragment.notifyContactsChanged()
				}
			}
		}
	}

	fun checkKeyLimit(): Boolean {
		// The sum must stay strictly below the maximum. For example, with 3 existing family keys
		// and a maximum of 8, this returns true while 4 or fewer contacts are selected and false
		// at 5.
		val success = selectedContacts.size + existingKeyCount < maxKeyCount
		if (success.not()) {
			val title = if (guestKey) getString(R.string.popup_over_guest_key_title)
				else getString(R.string.popup_over_family_key_title)
			val msg = if (guestKey) getString(R.string.popup_over_guest_key_message)
				else getString(R.string.popup_over_family_key_message)

			CustomDialog.showWithTitle(this, title, msg)
		}
		return success
	}

	// True when no usable key of this door lock already uses the number
	fun isNumberAvailable(number: String): Boolean {
		// Both numbers go through formatE164 before comparing. On the family screen only family
		// keys block a number, while on the guest screen a key of either kind does.
		return doorLockMobileKeys.find {
			it.phoneNumber.formatE164() == number.formatE164()
					&& (guestKey || it.isFamily)
		} == null
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Any result from the send flow finishes this screen, but RESULT_OK is the only result
		// passed back to the caller.
		if (requestCode == 19) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK)
			}
			finish()
		}
	}

	private inner class SendKeyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
		override fun getCount() = 2

		override fun getItem(position: Int): Fragment {
			// Position 0 is the contact list and position 1 is direct entry.
			return when (position % 2) {
				0 -> contactFragment
				else -> directFragment
			}
		}
	}

	/**
	 * Implemented by contactListener and passed to both fragments so their picks update
	 * selectedContacts and the button label.
	 */
	interface ContactSelectionListener {
		fun onContactAdded(contact: Contact)
		fun onContactRemoved(contact: Contact)
	}
}
