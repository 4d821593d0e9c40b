/*
 * Shows the door chosen for sharing with the contacts and delivery payloads passed in by the
 * caller, and lets the user invite those contacts by SMS. onCreate reads the extras and resolves
 * the mobile key from FireStoreManager's cached keys. It also collects each contact's phone
 * number, then initViews fills the door name and the recycler. The send button hands the collected
 * numbers to sendSms. sendSms builds the message from the profile name, the door name and a link
 * prefix chosen by build flavor, then opens the messaging app.
 */
package kr.co.weltalor.home2.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import kotlinx.android.synthetic.main.activity_send_key_select_share.*
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.entity.DeviceInfo
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.DeliveryPayload
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.BuildConfig
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.formatSmart

class SendKeySelectShareActivity : BaseActivity() {
    /*******************
     * Attributes
     */
    private var guestKey = false
    private var mobileKey: DoorKey? = null
    private lateinit var contactList :List<Contact>
    private lateinit var doorName: String
    private var userName:String?=null
    private lateinit var memberList: ArrayList<DeviceInfo>
    private var phoneNumbers:ArrayList<String> = arrayListOf()
    private var payloads = arrayListOf<DeliveryPayload>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_key_select_share)

        // Set before anything else, so the caller receives RESULT_OK however this screen is left,
        // including through the back button.
        setResult(RESULT_OK)
        /*******************
         * Init values
         */
        memberList = arrayListOf()
        // Defaults to false when the extra is absent; only a guest share swaps the title text.
        guestKey = intent.getBooleanExtra(EXTRA_GUEST_KEY, false)
        if (guestKey) {
            text_send_key_title.setText(R.string.send_guest_key_title)
        }

        val firebaseRepository = FireStoreManager.getInstance()
        // Matches the key id extra against keys already cached by FireStoreManager; no fetch is
        // made here.
        firebaseRepository.myMobileKeys.find { key -> key.id == intent.getStringExtra(EXTRA_MOBILE_KEY) }.also {
            if (it != null)
                mobileKey = it
            else finish()
        }
        // A missing door name becomes an empty string, so the title view and the SMS body get a
        // non-null value.
        doorName = intent.getStringExtra(EXTRA_DOOR_NAME) ?: ""
        userName = firebaseRepository.profile?.name ?: null
        // Contacts and payloads default to empty lists when their extras are absent, which leaves
        // both the recycler and phoneNumbers empty.
        contactList = intent.getParcelableArrayListExtra(EXTRA_CONTACT)?:ArrayList()
        // phoneNumbers keeps the order of contactList, and duplicate numbers are kept.
        contactList.forEach {
            phoneNumbers.add(it.phoneNumber)
        }
        payloads = intent.getParcelableArrayListExtra(EXTRA_PAYLOAD)?: arrayListOf()

        /*******************
         * Init Views
         */
        //Header
        button_back.setOnClickListener(clickListener)

        button_send_key_sms.setOnClickListener(clickListener)

        initViews()
    }

    private fun initViews() {
        //TextView

        text_send_key_oval_name.text = doorName
        //RecyclerView
        recycler_select_share_member.layoutManager = LinearLayoutManager(applicationContext)
        recycler_select_share_member.adapter =
            ShareMemberAdapter(applicationContext, guestKey, contactList,payloads)
    }

    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.button_back -> onBackPressed()
            R.id.button_send_key_sms -> {
                sendSms(phoneNumbers)
            }
            else -> {
            }
        }
    }

    private fun sendSms(list: List<String>) {
        // The build flavor picks the invite link host: dev and staging builds each get their own
        // prefix, and any other flavor uses the last one.
        val urlPrefix = when(BuildConfig.FLAVOR) {
            "dev"-> "https://dev.invite-link.example/invite"
            "staging"-> "https://staging.invite-link.example/invite"
            else -> "https://www.app-home.example/Invite"
        }

        val messageBody = getString(
            R.string.sms_body,
            userName,
            doorName,
            urlPrefix
        )
        // Each number is first normalised by formatSmart.
        val phoneNumsStringArray = list.map{it.formatSmart()}
        // All numbers are joined with semicolons into one smsto URI, e.g. two contacts give
        // smsto:<first>;<second>, the form used to address several recipients at once.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${phoneNumsStringArray.joinToString(";")}"))
        intent.putExtra("sms_body", messageBody)
        // ACTION_SENDTO only opens a compose screen with the body filled in; the user still sends
        // the message there.
        startActivity(intent)
    }

    /*******************
     * Static Object, Fields, Inner Class...
     */
    companion object {
        /**
         * Extra keys shared with the other send-key screens, which reuse EXTRA_MOBILE_KEY to pass
         * a key id.
         */
        const val EXTRA_MOBILE_KEY = "Extra_MobileKey"
        const val EXTRA_DOOR_NAME = "Extra_DoorName"
        const val EXTRA_CONTACT = "Extra_Contact"
        const val EXTRA_GUEST_KEY = "Extra_GuestKey"
        const val EXTRA_PAYLOAD = "Extra_Payload"
    }
}
