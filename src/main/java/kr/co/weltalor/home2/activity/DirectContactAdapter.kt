/*
 * Lists directly entered contacts as rows showing the name, the phone number in international
 * format and a delete button. Every delete button shares one click listener supplied by the
 * caller. Each button's tag carries that row's phone number, so the listener can tell which
 * contact was tapped.
 */
package kr.co.weltalor.home2.activity

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.internationalFormat

class DirectContactAdapter(private val context: Context,
                             private val items: ArrayList<Contact>,
                           private val clickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Finds the row's views once, when the holder is created, instead of on each bind.
     */
    class DirectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.text_name)
        val phoneText: TextView = itemView.findViewById(R.id.text_phone_number)
        val deleteButton: View = itemView.findViewById(R.id.delete_button)
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        i: Int
    ): RecyclerView.ViewHolder {
        // The view type is ignored and every row is a DirectViewHolder, which is what lets the
        // cast in onBindViewHolder hold.
        return createDirectViewHolder(viewGroup, i)
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        i: Int
    ) {
        bindDirectViewHolder(viewHolder as DirectViewHolder, i)
    }

    fun createDirectViewHolder(
        viewGroup: ViewGroup,
        i: Int
    ): DirectViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_send_key_direct_member, viewGroup, false)
        return DirectViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun bindDirectViewHolder(
        viewHolder: DirectViewHolder,
        i: Int
    ) {
        val contact = items[i]

        viewHolder.nameText.text = contact.displayName
        viewHolder.phoneText.text = contact.phoneNumber.internationalFormat
        viewHolder.deleteButton.setOnClickListener(clickListener)
        // The tag is rewritten on every bind, so a recycled button reports the number of the
        // contact it now shows.
        viewHolder.deleteButton.tag = contact.phoneNumber
    }
}
