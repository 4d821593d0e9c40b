/*
 * Renders a read-only summary row per contact: name and international phone number always, plus
 * the guest's period, weekdays and hours when guestMode is set. In guest mode, each row reads the
 * DeliveryPayload at its own position. That payload's date strings, stored in the dash pattern,
 * are parsed and shown in the medium date format, and its weekday values are turned into localized
 * day names.
 */
package kr.co.weltalor.home2.activity

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.DateFormat
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.entity.getEnd
import kr.co.weltalor.home2.entity.getStart
import kr.co.weltalor.home2.firebase.DeliveryPayload
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.DateFormatHelper
import kr.co.weltalor.home2.widget.internationalFormat

class ShareMemberAdapter(private val context: Context, private val guestMode: Boolean, private val items: List<Contact>, private val payloads: List<DeliveryPayload>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ShareMemberViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Replaced with payloads[position] on every guest-mode bind; outside guest mode it keeps this
     * default and is never read.
     */
    private var payload = DeliveryPayload()
    private val dateFormat = DateFormatHelper.getDateFormat(DateFormat.MEDIUM)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ShareMemberViewHolder(LayoutInflater.from(context).inflate(R.layout.item_send_key_share_member, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val member = items[position]
        if (guestMode)
            payload = payloads[position]

        holder.itemView.apply {
            // guestMode is fixed for the adapter's lifetime, so recycled rows never need the
            // layouts switched back; outside guest mode the layout's own visibility applies.
            if (guestMode) {
                findViewById<ConstraintLayout>(R.id.layout_family_info).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.layout_guest_info).visibility = View.VISIBLE

                // Both stored dates must be text in the dash pattern, since they are parsed back
                // to Date before being reformatted for display.
                val transFormat = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)

                findViewById<TextView>(R.id.text_send_key_period_value).text =
                        context.getString(R.string.use_date, dateFormat.format(transFormat.parse(payload.validity?.startDate)), dateFormat.format(transFormat.parse(payload.validity?.endDate)))

                // A null weekDay list leaves dayList empty, so the day text becomes an empty
                // string.
                var dayList = ArrayList<String>()
                payload.validity?.weekDay.let {
                    dayList = if (it == null) ArrayList() else it
                }
                val weekDayArr = ArrayList<String>()
                // Days keep the order of the stored list. For example, ["friday", "monday"] shows
                // the fri string, then ", ", then the mon string. Any unmatched value keeps the
                // initial R.string.sun.
                for (i in dayList) {
                    var weekDay = R.string.sun
                    when (i) {
                        "sunday" -> weekDay = R.string.sun
                        "monday" -> weekDay = R.string.mon
                        "tuesday" -> weekDay = R.string.tue
                        "wednesday" -> weekDay = R.string.wed
                        "thursday" -> weekDay = R.string.thr
                        "friday" -> weekDay = R.string.fri
                        "saturday" -> weekDay = R.string.sat
                    }

                    weekDayArr.add(context.getString(weekDay))
                }

                findViewById<TextView>(R.id.text_send_key_day_value).text = weekDayArr.joinToString(", ")
                findViewById<TextView>(R.id.text_send_key_time_value).text =
                        context.getString(R.string.use_time, payload.validity.getStart(), payload.validity.getEnd())
            }

            findViewById<TextView>(R.id.text_user_name).text = member.displayName
            // Shown in both modes, below the guest-only section.
            findViewById<TextView>(R.id.text_send_key_phone_value).text = member.phoneNumber.internationalFormat
        }
    }

}
