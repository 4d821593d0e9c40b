/*
 * Drives a menu list made of a header, one row per DoorKey and a footer, mapping list positions to
 * those three view types and binding each row from shared state. The header and guest-key rows
 * read the FireStoreManager singleton for the signed-in profile, phone number, key count and
 * sender names. Sender names that are not yet cached are loaded in a coroutine started on the
 * holder. Footer buttons forward their clicks to the listener passed in, so the owning screen
 * decides what each button does.
 */
package kr.co.weltalor.home2.activity

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import java.text.DateFormat
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.getEnd
import kr.co.weltalor.home2.entity.getStart
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.DateFormatHelper
import kr.co.weltalor.home2.widget.internationalFormat

class MenuAdapter(private val context: Context,
                   private val items: List<DoorKey>,
                   private val onClickListener: View.OnClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any code
     * other than header or footer inflates a key row.
     */
    private val headerType = 0
    private val footerType = 1
    private val itemType = 2

    /**
     * Shared store read at bind time, so each rebind shows the current profile, keys and cached
     * sender names rather than a snapshot.
     */
    private val repository = FireStoreManager.getInstance()
    /**
     * Medium-style formatter used only to display guest-key validity dates after they are parsed.
     */
    private val dateFormat = DateFormatHelper.getDateFormat(DateFormat.MEDIUM)

    /**
     * Holders look up their child views once at creation so that binding does not repeat
     * findViewById.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profileImage: SimpleDraweeView = itemView.findViewById(ViewIds.image_view_profile)
        val nameText: TextView = itemView.findViewById(ViewIds.text_name)
        val phoneText: TextView = itemView.findViewById(ViewIds.text_phone_number)
        val ovalNumText: TextView = itemView.findViewById(ViewIds.text_oval_num)
    }

    class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ovalNameText: TextView = itemView.findViewById(ViewIds.text_profile_oval_name)
        val fromText: TextView = itemView.findViewById(ViewIds.text_from)
        val periodText: TextView = itemView.findViewById(ViewIds.text_period)
        val dayText: TextView = itemView.findViewById(ViewIds.text_day)
        val familyDateText: TextView = itemView.findViewById(ViewIds.text_profile_family_date)
        val dividerView: View = itemView.findViewById(ViewIds.view_divider)
        val typeIconView: View = itemView.findViewById(ViewIds.view_type_icon)
        val parentLayout: ConstraintLayout = itemView.findViewById(ViewIds.layout_parent)
        val guestDateLayout: ConstraintLayout = itemView.findViewById(ViewIds.layout_profile_guest_date)
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userGuideButton: Button = itemView.findViewById(ViewIds.button_user_guide)
        val faqButton: Button = itemView.findViewById(ViewIds.button_faq)
        val logoutButton: Button = itemView.findViewById(ViewIds.button_logout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            headerType -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_menu_header, parent, false)
                HeaderViewHolder(view)
            }
            footerType -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_menu_footer, parent, false)
                FooterViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_profile_key, parent, false)
                ProfileViewHolder(view)
            }
        }
    }

    /**
     * Two extra rows hold the header and footer: with three keys the count is 5, and with no keys
     * it is 2, leaving only the header and footer.
     */
    override fun getItemCount() = items.size + 2

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding dispatches on the holder's class, which matches the type that onCreateViewHolder
        // chose for that position.
        when (holder) {
            is HeaderViewHolder -> {
                val profile = repository.profile
                val auth = repository.auth
                // A missing profile or image URI leaves the image untouched, and a missing profile
                // sets the name text to null.
                profile?.imageUri?.let {
                    holder.profileImage.setImageURI(it)
                }
                holder.nameText.text = profile?.name
                holder.phoneText.text = auth?.phoneNumber.internationalFormat
                holder.ovalNumText.apply {
                    // The key count line is hidden entirely when the user holds no mobile keys;
                    // otherwise the count fills the menu_oval format string.
                    if (FireStoreManager.getInstance().myMobileKeys.isEmpty()) {
                        visibility = View.GONE
                    }
                    else {
                        visibility = View.VISIBLE
                        text = context.getString(R.string.menu_oval, FireStoreManager.getInstance().myMobileKeys.size)
                    }
                }
            }
            is FooterViewHolder -> {
                holder.run {
                    // All three buttons share the caller's listener, which receives the clicked
                    // view and must tell the buttons apart by it.
                    userGuideButton.setOnClickListener(onClickListener)
                    faqButton.setOnClickListener(onClickListener)
                    logoutButton.setOnClickListener(onClickListener)
                }
            }
            is ProfileViewHolder -> {
                // Positions 1 through items.size map to items[0] through items[size - 1], because
                // the header occupies position 0.
                val doorKey = items[position - 1]

                holder.ovalNameText.text = doorKey.doorLockName

                // The final key row, for example position 3 when there are three keys, gets the
                // list's closing background and no divider; every other row is plain white with a
                // divider.
                if (position == items.size) {
                    holder.parentLayout.setBackgroundResource(R.drawable.background_menu_listview)
                    holder.dividerView.visibility = View.GONE
                } else {
                    holder.parentLayout.setBackgroundResource(R.color.color_white)
                    holder.dividerView.visibility = View.VISIBLE
                }

                // Only guest keys and keys with no type get type-specific views; any other type is
                // left with just the name, background and divider set above.
                when (doorKey.keyType) {
                    "guestkey" -> {
                        holder.familyDateText.visibility = View.GONE
                        holder.guestDateLayout.visibility = View.VISIBLE
                        holder.typeIconView.setBackgroundResource(R.drawable.icon_g)
                        holder.ovalNameText.setTextColor(ContextCompat.getColor(context, R.color.color_info_text))

                        // Validity dates are parsed with the dash pattern and then shown in the
                        // medium locale format; a key missing either date shows no period.
                        val parseFormat = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)
                        holder.periodText.text = if (doorKey.validity?.hasPeriod() != true) "" else context.getString(R.string.use_date,
                            dateFormat.format(parseFormat.parse(doorKey.validity?.startDate)),
                            dateFormat.format(parseFormat.parse(doorKey.validity?.endDate)))

                        val builder = StringBuilder("")

                        (doorKey.validity?.weekDay ?: ArrayList()).forEach {
                            // Each weekday name becomes a short day label in list order; a name
                            // outside the seven known ones falls back to Sunday, and a missing
                            // list adds nothing.
                            val day: Int = when (it) {
                                "sunday" -> R.string.sun
                                "monday" -> R.string.mon
                                "tuesday" -> R.string.tue
                                "wednesday" -> R.string.wed
                                "thursday" -> R.string.thr
                                "friday" -> R.string.fri
                                "saturday" -> R.string.sat
                                else -> R.string.sun
                            }

                            // Every day is wrapped in the use_week format and appended, so the day
                            // line grows with the number of weekdays.
                            builder.append(context.getString(R.string.use_week, context.getString(day)))
                        }

                        // The time window always follows the day labels, even when validity is
                        // null, since getStart and getEnd take the nullable validity as their
                        // receiver.
                        builder.append(context.getString(R.string.use_time,
                            doorKey.validity.getStart(),
                            doorKey.validity.getEnd()))

                        // The builder is assigned directly as the CharSequence text.
                        holder.dayText.text = builder

                        // A cached sender profile is shown at once. Otherwise the name is filled
                        // in when the lookup finishes, if the holder still shows this row.
                        var sender = repository.profiles[doorKey.createdBy]
                        if (sender != null) {
                            holder.fromText.text = sender?.name
                        } else {
                            // Sender profile is not cached yet: load it asynchronously
                            holder.launchAsync {
                                sender = repository.selectProfile(doorKey.createdBy ?: "")
                                if (holder.adapterPosition == position) holder.fromText.text = sender?.name
                            }
                        }
                    }
                    null -> {
                        // INVISIBLE hides the type icon while keeping its layout space.
                        holder.typeIconView.visibility = View.INVISIBLE
                        holder.ovalNameText.setTextColor(ContextCompat.getColor(context, R.color.color_profile_content))
                        // A key with no type acts as a placeholder: its name is replaced by the
                        // no-key title and the family date line carries the explanatory message.
                        holder.ovalNameText.text = context.getString(R.string.profile_no_mobile_key_title)
                        holder.familyDateText.text = context.getString(R.string.profile_no_mobile_key_message)
                    }
                }
            }
        }
    }

    /**
     * Position 0 is always the header and the last position is the footer; with no keys these are
     * positions 0 and 1, so no key row is ever requested.
     */
    override fun getItemViewType(position: Int) =
        when (position) {
            0 -> headerType
            itemCount - 1 -> footerType
            else -> itemType
        }
}
