/*
 * Feeds a RecyclerView with one row per DoorKey plus a trailing row for adding a key.
 * getItemViewType marks that last position as type 1 and the rest as type 2. onCreateViewHolder
 * turns that type into the matching holder. onBindViewHolder fills key rows from the DoorKey and
 * from the door-lock cache held by FireStoreManager. Every row shares one click listener, and each
 * row's tag carries its DoorKey, or null for the add row. When a lock is missing from the cache,
 * an async lookup runs and refreshes the whole list once it returns a lock.
 */
package kr.co.weltalor.home2.activity

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.DateFormat
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.DateFormatHelper

/**
 * Rows are read from items by position, so positions 0 until items.size must match the current
 * list, which only updateItems replaces.
 */
class MainAdapter(
        private val context: Context,
        private var items: List<DoorKey>,
        private val onClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var viewType = 0
    /**
     * A medium-style formatter created once per adapter, used to turn parsed guest-key dates into
     * display text.
     */
    private var dateFormat: DateFormat = DateFormatHelper.getDateFormat(DateFormat.MEDIUM)

    class KeyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val keyTypeText: TextView = view.findViewById(ResourceIds.ViewIds.text_key_type)
        val doorNameText: TextView = view.findViewById(ResourceIds.ViewIds.text_door_name)
        val batteryInfoText: TextView = view.findViewById(ResourceIds.ViewIds.text_battery_info)
        val guestPeriodText: TextView = view.findViewById(ResourceIds.ViewIds.text_guestkey_period)
        val familyKeyIcon: View = view.findViewById(ResourceIds.ViewIds.view_familykey_icon)
        val batteryIcon: View = view.findViewById(ResourceIds.ViewIds.view_battery_icon)
        val ovalKeyTypeView: View = view.findViewById(ResourceIds.ViewIds.view_oval_key_type)
        val disableKeyView: View = view.findViewById(ResourceIds.ViewIds.view_disable_key)
    }

    class AddKeyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val keyLayout = view.findViewById(ResourceIds.ViewIds.layout_key) as ConstraintLayout
        val addLayout = view.findViewById(ResourceIds.ViewIds.layout_add) as ConstraintLayout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        this.viewType = viewType

        when {
            // Any type other than 2 gets the add holder. Both holders inflate the same
            // item_main_key layout, which contains the key views as well as the key and add
            // sub-layouts.
            viewType != 2 -> {
                val addView = LayoutInflater.from(context).inflate(R.layout.item_main_key, parent, false)
                addView.setOnClickListener(onClickListener)
                return AddKeyViewHolder(addView)
            }
            else -> {
                val keyView = LayoutInflater.from(context).inflate(R.layout.item_main_key, parent, false)
                keyView.setOnClickListener(onClickListener)
                return KeyViewHolder(keyView)
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra one is the add row: with 3 keys the count is 4, and position 3 is that row.
        return items.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val instance = FireStoreManager.getInstance()
        when (holder) {
            is AddKeyViewHolder -> {
                holder.keyLayout.visibility = View.GONE
                holder.addLayout.visibility = View.VISIBLE
                // A null tag marks the add row for the shared click listener, since key rows carry
                // their DoorKey as the tag.
                holder.itemView.tag = null
            }
            is KeyViewHolder -> {
                val doorKey = items[position]
                holder.itemView.tag = doorKey
                val format = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)

                // Only the exact status "enabled" hides the disabled overlay; any other value,
                // including null, shows it.
                holder.disableKeyView.visibility = if (doorKey.status == "enabled") View.INVISIBLE else View.VISIBLE
                holder.doorNameText.text = doorKey.doorLockName
                // The cache is read on every bind, and a null serial is looked up as an empty
                // string.
                val device = instance.myPublicDoorLocks[doorKey.doorLockSerial ?: ""]
                if (device != null) {
                    holder.batteryInfoText.text = device.battery.toString()
                    // Thresholds: 0 to 30 is red, 31 to 79 is orange, and anything else is green.
                    // So 30 is red, 31 and 79 are orange, 80 is green, and a negative value also
                    // falls to green.
                    when (device.battery) {
                        in 0..30 -> holder.batteryIcon.setBackgroundResource(R.drawable.bat_icon_red)
                        in 31 until 80 -> holder.batteryIcon.setBackgroundResource(R.drawable.bat_icon_orange)
                        else -> holder.batteryIcon.setBackgroundResource(R.drawable.bat_icon_green)
                    }
                } else {
                    // door lock not cached yet: load it and refresh the list once it is known
                    launchAsync {
                        // Only a non-null result triggers the refresh, which rebinds every row. A
                        // row whose lock is still not cached starts another lookup on that rebind.
                        instance.selectPublicDoorLocks(doorKey.doorLockSerial)?.let {
                            notifyDataSetChanged()
                        }
                    }
                }
                // Any key type other than these two leaves the type views as a recycled holder
                // last set them.
                when (doorKey.keyType) {
                    "familykey" -> {
                        holder.itemView.run {
                            holder.ovalKeyTypeView.setBackgroundResource(R.drawable.background_main_item_circle_family)
                            holder.keyTypeText.setText(R.string.main_family_key)
                            holder.familyKeyIcon.visibility = View.VISIBLE
                            holder.guestPeriodText.visibility = View.GONE
                            // Inside run, this.context is the item view's Context, which supplies
                            // the colour.
                            holder.doorNameText.setTextColor(ContextCompat.getColor(this.context, R.color.color_green))
                        }
                    }
                    "guestkey" -> {
                        holder.itemView.run {
                            // The dates are parsed with the dash pattern and re-formatted with the
                            // adapter's dateFormat; a key missing either date shows no period.
                            // Inside run, context resolves to the item view's Context.
                            holder.guestPeriodText.text = if (doorKey.validity?.hasPeriod() != true) "" else
                                    context.getString(R.string.use_date,
                                            dateFormat.format(format.parse(doorKey.validity?.startDate)),
                                            dateFormat.format(format.parse(doorKey.validity?.endDate)))
                            holder.ovalKeyTypeView.setBackgroundResource(R.drawable.background_main_item_circle_guest)
                            holder.keyTypeText.setText(R.string.main_guest_key)
                            holder.familyKeyIcon.visibility = View.GONE
                            holder.guestPeriodText.visibility = View.VISIBLE
                            holder.doorNameText.setTextColor(ContextCompat.getColor(this.context, R.color.color_info_text))
                        }
                    }
                }
            }
        }
    }

    // the position after the last key is the "add key" row
    override fun getItemViewType(position: Int): Int {
        // Type 1 selects AddKeyViewHolder and type 2 selects KeyViewHolder in onCreateViewHolder.
        return if (position == items.size) 1 else 2
    }

    fun updateItems(items: ArrayList<DoorKey>) {
        // The new list is stored by reference, and the full refresh rebinds every row, including
        // the add row.
        this.items = items
        notifyDataSetChanged()
    }

    companion object
}
