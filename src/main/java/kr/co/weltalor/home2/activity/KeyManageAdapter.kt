/*
 * Shows each DoorKey as a list row with the owner's picture and name, the key's status, the
 * creator's name and a date. Owner pictures come from the profile cache in FireStoreManager. A
 * missing profile is fetched in the background, and the whole list is rebound when the fetch finds
 * it. Every delete button shares one click listener and carries its key's id in its tag, so the
 * listener can tell which key was pressed.
 */
package kr.co.weltalor.home2.activity

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import java.text.DateFormat

import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.DateFormatHelper

/**
 * The constructor arguments are copied into the fields in the init block, and the formats are
 * built there once for every bind.
 */
internal class KeyManageAdapter(private val context: Context, items: List<DoorKey>, onClickListener: View.OnClickListener)
    : RecyclerView.Adapter<KeyManageAdapter.MemberViewHolder>() {
    private val repository: FireStoreManager
    private val items: List<DoorKey>
    private val dateFormat: DateFormat
    private var validityDateFormat: DateFormat
    private val clickListener: View.OnClickListener

    /**
     * Each row view is looked up once, when the holder is created, so binding a recycled row does
     * not search the layout again.
     */
    class MemberViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val typeView = itemView.findViewById<TextView>(ResourceIds.ViewIds.text_type)
        val dateView = itemView.findViewById<TextView>(ResourceIds.ViewIds.text_date)
        val userNameView = itemView.findViewById<TextView>(ResourceIds.ViewIds.text_user_name)
        val fromUserNameView = itemView.findViewById<TextView>(ResourceIds.ViewIds.text_from_user_name)
        val pictureView = itemView.findViewById<SimpleDraweeView>(ResourceIds.ViewIds.imageview_user_picture)
        val fromUserLayout = itemView.findViewById<ConstraintLayout>(ResourceIds.ViewIds.layout_from_user_name)
        val deleteButton = itemView.findViewById<ConstraintLayout>(ResourceIds.ViewIds.button_delete)
    }

    init {
        this.items = items
        repository = FireStoreManager.getInstance()
        dateFormat = DateFormatHelper.getDateTimeFormat()
        validityDateFormat = DateFormatHelper.getDateFormat(DateFormat.MEDIUM)
        clickListener = onClickListener
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val item = items[position]
        // The listener and tag are set on every bind because a recycled holder still carries the
        // tag of the item it showed before.
        holder.deleteButton.setOnClickListener(clickListener)
        holder.deleteButton.tag = item.id
        val ownerId = item.ownerId
        if (ownerId != null) {
            val profile = repository.profiles[ownerId]
            if (profile != null) {
                holder.pictureView.setImageURI(profile.imageUri)
            } else {
                // An empty URI is set so that a recycled row does not keep showing the picture
                // bound for its previous item.
                holder.pictureView.setImageURI("")

                // Load the missing profile, then rebind so the picture shows (only when found, else
                // every rebind would fetch it again)
                launchAsync {
                    if (repository.selectProfile(ownerId) != null) notifyDataSetChanged()
                }
            }
        } else {
            // Keys without an owner id get the same empty picture and never start a profile fetch.
            holder.pictureView.setImageURI("")
        }

        holder.userNameView.text = item.ownerName
        // Family keys always show their status. Other keys show "expired" when isExpired is true,
        // so an expired non-family key reads "expired" whatever its status holds.
        holder.typeView.text = if (item.isFamily) item.status else if (item.isExpired) "expired" else item.status
        // This creation date is the default and is replaced below for non-family keys that have a
        // validity period.
        holder.dateView.text = dateFormat.format(item.createDate)

        holder.fromUserNameView.text = item.creatorName

        // Family keys hide the creator row and keep the creation date. Other keys with both
        // validity dates replace that date with their validity period.
        if (item.isFamily) {
            // INVISIBLE keeps the creator row's space, so the rest of the row stays where it is.
            holder.fromUserLayout.visibility = ConstraintLayout.INVISIBLE
        } else if (item.validity?.hasPeriod() == true) {
            // The stored validity strings are parsed with the YYYYMMDDDash pattern and then
            // re-formatted in the medium date format.
            val tempFormat = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)
            val validity = item.validity
            val startDate = validityDateFormat.format(tempFormat.parse(validity?.startDate))
            val endDate = validityDateFormat.format(tempFormat.parse(validity?.endDate))
            // The use_date string receives the start date as its first argument and the end date
            // as its second.
            holder.dateView.text = context.getString(R.string.use_date, startDate, endDate)
        }
    }

    /**
     * The row is inflated against the parent so it gets its layout params, but it is not attached,
     * because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val layout = LayoutInflater.from(context).inflate(R.layout.item_key_manager_member, parent, false)
        return MemberViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
