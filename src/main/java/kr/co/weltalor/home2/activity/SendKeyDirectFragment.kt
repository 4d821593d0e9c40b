/*
 * Collects a recipient name and phone number, validates them, and keeps the accepted entries in an
 * in-memory contact list shown by a RecyclerView. The add button checks the entries in a fixed
 * order: empty name, invalid number, the host's key limit, duplicate number, then the host's
 * availability check. A rejection clears the field it concerns and puts the reason in a red hint.
 * Each row's delete button opens a confirmation dialog, and the contact is removed only on
 * confirm. Every add and remove is reported to the listener given to the constructor, and
 * onCreateView must run before any click handler or hideKeyboard.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import com.hbb20.CountryCodePicker

import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.requireView
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.PhoneNumberHelper
import kr.co.weltalor.home2.widget.PopUpListener
import kr.co.weltalor.home2.widget.formatE164

/**
 * The constructor takes the guest flag and the contact listener, which is why the lint check for
 * fragments with non-default constructors is suppressed.
 */
@SuppressLint("ValidFragment")
class SendKeyDirectFragment(private val guest: Boolean,
                            private val onChangeContactListener: SendKeyShareActivity.ContactSelectionListener)
    : Fragment() {

    /**
     * This is the same list instance handed to DirectContactAdapter, so changing it and then
     * calling notifyDataSetChanged refreshes the rows. It is recreated empty on every
     * onCreateView.
     */
    private lateinit var contacts: ArrayList<Contact>
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var addButton: Button

    /**
     * A single listener instance is passed to the adapter and shared by every row.
     */
    private val deleteClickListener = DeleteClickListener()

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_send_key_direct, parent, false)
        val fragment = view as ViewGroup

        contacts = arrayListOf()

        // The casts to SendKeyShareActivity here and below require that activity to host the
        // fragment; any other host causes a ClassCastException.
        inputMethodManager = (activity as SendKeyShareActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        fragment.findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_direct_member).apply {

            layoutManager = LinearLayoutManager((activity as SendKeyShareActivity))
            adapter = DirectContactAdapter(activity as SendKeyShareActivity, contacts, deleteClickListener)
            isNestedScrollingEnabled = false
        }

        fragment.findViewById<CountryCodePicker>(ResourceIds.ViewIds.text_send_key_country_code).apply {

            // Binds the phone number field to the picker, so the picker tracks the number typed
            // there.
            registerCarrierNumberEditText(fragment.findViewById(ResourceIds.ViewIds.edit_send_key_phone_number))
        }

        addButton = fragment.findViewById(ResourceIds.ViewIds.button_send_key_add)
        addButton.setOnClickListener {
            val homeActivity = activity as SendKeyShareActivity

            // Gives the selected calling code with a leading plus, for example "+82", which is
            // prepended to the raw field text before formatE164. For example, "+82" and
            // "1012345678" become "+821012345678" before formatting.
            val prefix = requireView().findViewById<CountryCodePicker>(ResourceIds.ViewIds.text_send_key_country_code).selectedCountryCodeWithPlus
            val phoneNumber = (prefix +
                    requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_phone_number).text).formatE164()
            var name = requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_input_name).text

            if (name.isEmpty()) {
                requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_input_name).run {
                    text.clear()
                    setHintTextColor(ContextCompat.getColor((activity as SendKeyShareActivity), R.color.color_error_red))
                    hint = getString(R.string.error_empty_name)
                }
            } else if (!PhoneNumberHelper.isValidNumber(phoneNumber)) {
                requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_phone_number).run {
                    text.clear()
                    setHintTextColor(ContextCompat.getColor((activity as SendKeyShareActivity), R.color.color_error_red))
                    hint = getString(R.string.error_wrong_phone_number)
                }
            } else if (homeActivity.checkKeyLimit()) {

                // Duplicates are detected by comparing the formatted number, not the raw text the
                // user typed.
                if (contacts.any { it.phoneNumber == phoneNumber }) {
                    requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_phone_number).run {
                        text.clear()
                        setHintTextColor(ContextCompat.getColor((activity as SendKeyShareActivity), R.color.color_error_red))
                        hint = getString(R.string.popup_exist_contact_message)
                    }
                } else {
                    if (!homeActivity.isNumberAvailable(phoneNumber)) {
                        requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_phone_number).run {
                            text.clear()
                            setHintTextColor(ContextCompat.getColor((activity as SendKeyShareActivity), R.color.color_error_red))
                            hint = getString(R.string.popup_installed_contact_message)
                        }
                        // Returns only from the click lambda, leaving the name field untouched so
                        // the user can correct the number.
                        return@setOnClickListener
                    }

                    name = requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_input_name).text
                    // toString() takes a snapshot of the Editable, which matters because the name
                    // field's text is cleared a few lines later.
                    val contact = Contact(name.toString(), phoneNumber)
                    contacts.add(contact)
                    // The adapter shares the contacts list, so a full refresh is enough to show
                    // the new row.
                    fragment.findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_direct_member).adapter?.notifyDataSetChanged()
                    onChangeContactListener.onContactAdded(contact)

                    // Restores the normal hint and colour, undoing any error hint left by an
                    // earlier failed attempt.
                    requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_input_name).run {
                        text.clear()
                        setHintTextColor(ContextCompat.getColor((activity as SendKeyShareActivity), R.color.color_info_text))
                        hint = getString(R.string.send_key_input_name)
                    }

                    requireView().findViewById<EditText>(ResourceIds.ViewIds.edit_send_key_phone_number).run {
                        text.clear()
                        setHintTextColor(ContextCompat.getColor((activity as SendKeyShareActivity), R.color.color_info_text))
                        hint = getString(R.string.send_key_phone_number)
                    }
                    hideKeyboard()
                }
            }
        }

        return view
    }

    /**
     * An inner class, so it can reach the fragment's contacts list, guest flag and listener.
     */
    private inner class DeleteClickListener : View.OnClickListener {

        override fun onClick(view: View) {
            when (view.id) {
                R.id.delete_button -> {
                    (view.tag as String?)?.let {

                        // This can be null if no contact has that number, in which case the dialog
                        // still opens with a null display name.
                        val contact = contacts.firstOrNull { contact -> contact.phoneNumber == it }

                        // activity!! throws if the fragment is no longer attached when the delete
                        // button is tapped.
                        CustomDialog.showWithButtons(activity!!,
                                getString(R.string.popup_delete_contact_title),
                                getString(R.string.popup_delete_contact_message,
                                        if (guest) getString(R.string.guest_key_2) else getString(R.string.family_key_2),
                                        contact?.displayName
                                ),
                                getString(R.string.popup_delete),
                                getString(R.string.popup_cancel),
                                ContactRemoveCallback(contact, it),
                                null)
                    }
                }
            }
        }

        private inner class ContactRemoveCallback(private val contact: Contact?, private val tag: String)
            : PopUpListener {
            override fun onConfirm() {
                // The listener is told about the removal before the contact leaves the local list.
                // If no contact was found, only the refresh happens.
                contact?.let { contact ->
                    onChangeContactListener.onContactRemoved(contact)
                    contacts.remove(contact)
                }
                // requireView throws if the fragment's view has been destroyed before the dialog
                // is confirmed.
                requireView().findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_direct_member).adapter?.notifyDataSetChanged()
            }

            override fun onCancel() {
            }
        }
    }

    private fun hideKeyboard() {
        // The add button's window token is used to close the soft keyboard for the whole window.
        inputMethodManager.hideSoftInputFromWindow(addButton.windowToken, 0)
    }
}
