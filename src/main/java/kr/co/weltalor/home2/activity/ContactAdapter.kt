/*
 * Shows contacts as rows with a name checkbox and a formatted phone number, and turns checkbox
 * changes into add and remove calls on the selection listener. The owning SendKeyShareActivity
 * decides whether a number may be picked and whether the key limit allows another. Its own
 * selectedContacts list drives each row's checked state on bind. A row is coloured green while it
 * is checked and accepted, and uses the info text colour otherwise; filtering goes through one
 * ContactFilter that is handed this adapter.
 */
package kr.co.weltalor.home2.activity

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.ContactFilter
import kr.co.weltalor.home2.widget.internationalFormat

class ContactAdapter (private val context: Context, val contacts: ArrayList<Contact>, private val listener: SendKeyShareActivity.ContactSelectionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Cast once in init, so building the adapter from any other context throws ClassCastException
     * there.
     */
    private val activity: SendKeyShareActivity
    private var filter: ContactFilter? = null
    /**
     * The rows actually displayed and counted by getItemCount, distinct from
     * activity.selectedContacts, which holds the chosen contacts; it starts as the same list
     * object as contacts, not a copy.
     */
    var selectedContacts: ArrayList<Contact>

    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    init {
        this.activity = context as SendKeyShareActivity
        this.selectedContacts = contacts
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_send_key_contacts_member, viewGroup, false)
        return ContactViewHolder(view)
    }

    override fun getItemCount(): Int {
        return selectedContacts.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {

        val contact = selectedContacts [i]

        viewHolder.itemView.findViewById<CheckBox>(ResourceIds.ViewIds.checkbox_username).text =
                contact.displayName.toString()

        viewHolder.itemView.findViewById<TextView>(ResourceIds.ViewIds.text_phone_number).text =
                contact.phoneNumber.internationalFormat

        // The listener is replaced before the checked state is set at the end of this method, so a
        // state change on a recycled holder fires the listener for this row's contact rather than
        // the one bound earlier.
        viewHolder.itemView.findViewById<CheckBox>(ResourceIds.ViewIds.checkbox_username).setOnCheckedChangeListener(
            ContactCheckedListener(
                contact,
                this,
                viewHolder
            )
        )

        // Only the layout is disabled; the checkbox keeps its own enabled state, so a tap on it
        // still reaches the listener.
        viewHolder.itemView.findViewById<ConstraintLayout>(ResourceIds.ViewIds.layout_member).isEnabled =
                contact.enable

        // Tapping the row flips the checkbox, which goes through ContactCheckedListener just like
        // a direct tap.
        viewHolder.itemView.findViewById<ConstraintLayout>(ResourceIds.ViewIds.layout_member).setOnClickListener(object :View.OnClickListener {
            override fun onClick(view: View?) {
                val isChecked = viewHolder.itemView.findViewById<CheckBox>(ResourceIds.ViewIds.checkbox_username).isChecked
                viewHolder.itemView.findViewById<CheckBox>(ResourceIds.ViewIds.checkbox_username).isChecked = !isChecked
            }
        })

        // Restores the checked state from the activity's selection; CompoundButton calls the
        // listener only when the value changes, so a recycled checked holder bound to an
        // unselected contact fires it with false and turns grey.
        viewHolder.itemView.findViewById<CheckBox>(ResourceIds.ViewIds.checkbox_username).isChecked =
                activity.selectedContacts.contains(contact)
    }

    override fun getFilter(): Filter {
        // Built on first use and reused for every later call.
        if (this.filter == null) {
            this.filter = ContactFilter(this)
        }
        return this.filter!!
    }

    /**
     * Holds the contact and holder from the bind that created it; every bind sets a fresh one.
     */
    private class ContactCheckedListener(private val contact: Contact,
                                         private val adapter: ContactAdapter,
                                         private val viewHolder: RecyclerView.ViewHolder) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                // A number already in use is unchecked at once; that re-runs this listener with
                // isChecked false, which resets the colours.
                if (adapter.activity.isNumberAvailable(contact.phoneNumber)) {

                    viewHolder.itemView.findViewById<CheckBox>(ResourceIds.ViewIds.checkbox_username).setTextColor(
                        ContextCompat.getColor(adapter.context, R.color.color_green)
                    )

                    viewHolder.itemView.findViewById<TextView>(ResourceIds.ViewIds.text_phone_number).setTextColor(
                        ContextCompat.getColor(adapter.context, R.color.color_green)
                    )

                    // An already-selected contact, for example one bound again after scrolling, is
                    // only recoloured, so no duplicate add is sent.
                    if (!adapter.activity.selectedContacts.contains(contact)) {
                        if (adapter.activity.checkKeyLimit()) {
                            adapter.listener.onContactAdded(contact)
                        } else {
                            // Unchecking here re-enters this listener with isChecked false; the
                            // contact is not in the selection yet, so no removal is sent.
                            buttonView.isChecked = false

                            viewHolder.itemView.findViewById<CheckBox>(ResourceIds.ViewIds.checkbox_username).setTextColor(
                                ContextCompat.getColor(adapter.context, R.color.color_info_text)
                            )

                            viewHolder.itemView.findViewById<TextView>(ResourceIds.ViewIds.text_phone_number).setTextColor(
                                ContextCompat.getColor(adapter.context, R.color.color_info_text)
                            )

                        }
                    }

                } else {
                    buttonView.isChecked = false
                }
            } else {
                // This guard means unchecks that never reached the selection, like the rejected
                // cases above, send no removal.
                if (adapter.activity.selectedContacts.contains(contact)) {
                    adapter.listener.onContactRemoved(contact)
                }

                viewHolder.itemView.findViewById<CheckBox>(ResourceIds.ViewIds.checkbox_username).setTextColor(
                    ContextCompat.getColor(adapter.context, R.color.color_info_text)
                )

                viewHolder.itemView.findViewById<TextView>(ResourceIds.ViewIds.text_phone_number).setTextColor(
                    ContextCompat.getColor(adapter.context, R.color.color_info_text)
                )

            }
        }
    }

}
