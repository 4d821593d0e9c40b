package kr.co.weltalor.home2.activity

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.google.firebase.firestore.FirebaseFirestore
import kr.co.fenvalix.stub.DoorLockDevice
import kr.co.weltalor.home2.TestSupport
import kr.co.weltalor.home2.activity.KeySupport.click
import kr.co.weltalor.home2.activity.KeySupport.text
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.oval.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sending a family key: send-key type -> share (contacts, direct) -> install in send-key mode -> SMS. */
@RunWith(RobolectricTestRunner::class)
class SendFamilyKeyTest {
    private val app = KeySupport.app
    private val lock = DoorLockDevice("AB12CD34").setupMode(true)
    private lateinit var key: DoorKey

    /** The phone's contacts: name, number, number type. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                addRow(arrayOf("김철수", "(201) 555-0111", Phone.TYPE_MOBILE))
                addRow(arrayOf("Lee", "(201) 555-0122", Phone.TYPE_HOME))
                addRow(arrayOf("Minji", "(201) 555-0100", Phone.TYPE_MOBILE))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        KeySupport.setUp()
        TestSupport.signUp("+12015550100", "Minji")
        key = KeySupport.familyKey(lock, "AB12CD34", "Home")
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    }

    @After
    fun tearDown() {
        lock.leave()
        KeySupport.reset()
    }

    /** The family key screen's send button -> SendKeyTypeActivity -> family -> the share screen. */
    private fun openShare(): SendKeyShareActivity {
        val type = KeySupport.openSendKeyType(key)
        assertEquals("Home", type.text(R.id.text_send_key_oval_name))
        type.click(R.id.button_send_key_family)
        val next = KeySupport.started(type)
        assertEquals(19, next.requestCode)
        return KeySupport.open(SendKeyShareActivity::class.java, next.intent)
    }

    private fun rows(activity: SendKeyShareActivity, id: Int) = activity.findViewById<RecyclerView>(id)

    @Test
    fun sendsAFamilyKeyToAContact() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val share = openShare()
        val contacts = rows(share, R.id.recycler_contacts)
        KeySupport.until("contacts") { contacts.childCount == 2 }
        // Mobile numbers only; my own number holds a key of this lock.
        assertEquals("김철수", (contacts.getChildAt(0).findViewById<View>(R.id.checkbox_username) as Button).text)
        assertTrue(contacts.getChildAt(0).findViewById<View>(R.id.layout_member).isEnabled)
        assertFalse(contacts.getChildAt(1).findViewById<View>(R.id.layout_member).isEnabled)

        val search = share.findViewById<SearchView>(R.id.searchview_filter)
        for (query in listOf("ㄱㅊ", "min", "0111")) {
            search.setQuery(query, false)
            KeySupport.until("search $query") { contacts.adapter!!.itemCount == 1 && contacts.childCount == 1 }
        }
        assertEquals("김철수", (contacts.getChildAt(0).findViewById<View>(R.id.checkbox_username) as Button).text)
        contacts.getChildAt(0).findViewById<View>(R.id.layout_member).performClick()
        assertEquals(app.getString(R.string.send_key_button, 1, app.getString(R.string.family)), share.text(R.id.button_send_key))

        share.click(R.id.button_send_key)
        val toInstall = KeySupport.started(share)
        val install = KeySupport.open(InstallActivity::class.java, toInstall.intent)
        KeySupport.idle()
        assertEquals(app.getString(R.string.send_family_key_title), install.text(R.id.text_install_title))
        lock.advertise()
        install.click(R.id.button_install)
        KeySupport.until("share step", 30) { KeySupport.hasStarted(install) }

        // One code book per contact on the lock, delivered to the contact's number.
        val delivery = FirebaseFirestore.getInstance().collection("deliveries").whereEqualTo("receiverPhoneNumber", "+12015550111")
            .get().result.documents.single().getData()!!
        @Suppress("UNCHECKED_CAST")
        val payload = delivery["payload"] as Map<String, Any?>
        assertEquals("AB12CD34", payload["doorlockSerial"])
        assertTrue((payload["code"] as String).isNotEmpty() && payload["codebookSerial"] != key.codeBookSerial)

        val shareSms = KeySupport.open(SendKeySelectShareActivity::class.java, KeySupport.started(install).intent)
        KeySupport.idle()
        assertEquals("Home", shareSms.text(R.id.text_send_key_oval_name))
        assertEquals("김철수", shareSms.text(R.id.text_user_name))
        shareSms.click(R.id.button_send_key_sms)
        val sms = KeySupport.started(shareSms).intent
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:(201) 555-0111", sms.data.toString())
        assertEquals(app.getString(R.string.sms_body, "Minji", "Home", "https://www.app-home.example/Invite"), sms.getStringExtra("sms_body"))
    }

    @Test
    fun shareScreenRules() {
        val share = openShare()
        // Contacts refused: the direct tab.
        share.onRequestPermissionsResult(10, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        KeySupport.idle()
        assertTrue(share.findViewById<RadioButton>(R.id.radio_send_key_direct).isChecked)
        assertEquals(View.GONE, share.findViewById<View>(R.id.searchview_filter).visibility)

        val name = share.findViewById<EditText>(R.id.edit_send_key_input_name)
        val number = share.findViewById<EditText>(R.id.edit_send_key_phone_number)
        fun add(who: String, phone: String) {
            name.setText(who)
            number.setText(phone)
            share.click(R.id.button_send_key_add)
        }
        add("", "2015550131")
        assertEquals(app.getString(R.string.error_empty_name), name.hint)
        add("Sora", "555")
        assertEquals(app.getString(R.string.error_wrong_phone_number), number.hint)
        add("Sora", "2015550100")
        assertEquals(app.getString(R.string.popup_installed_contact_message), number.hint)
        add("Sora", "2015550131")
        assertEquals(1, share.selectedContacts.size)
        add("Sora", "2015550131")
        assertEquals(app.getString(R.string.popup_exist_contact_message), number.hint)

        // With my key, eight family keys at most: the eighth contact is over the limit.
        for (n in 2..7) add("Friend $n", "201555014$n")
        assertEquals(7, share.selectedContacts.size)
        add("Friend 8", "2015550148")
        assertEquals(7, share.selectedContacts.size)
        assertTrue(KeySupport.dialogTexts().contains(app.getString(R.string.popup_over_family_key_message)))
    }
}
