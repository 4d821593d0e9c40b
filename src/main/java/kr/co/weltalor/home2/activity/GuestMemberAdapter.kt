/*
 * Shows one expandable card per guest contact and writes every edit straight back into that
 * guest's DeliveryPayload.validity. items and payloads are matched by position. Each bind fills
 * the name, period dates, hours and weekday boxes from the payload. It then attaches listeners for
 * the calendar dialog, the hour dialog, the weekday boxes and the header, and these mutate the
 * same payload. Expanded or collapsed state is kept per position in visibilityFlags rather than in
 * the recycled views, so it survives scrolling.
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
import android.widget.TextView
import java.util.Date
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.entity.Validity
import kr.co.weltalor.home2.entity.WeekDay
import kr.co.weltalor.home2.entity.getEnd
import kr.co.weltalor.home2.entity.getStart
import kr.co.weltalor.home2.firebase.DeliveryPayload
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CalendarDialog
import kr.co.weltalor.home2.widget.DateFormatHelper
import kr.co.weltalor.home2.widget.HourRangeDialog

/**
 * payloads must have at least as many entries as items, because bindGuestMember reads
 * payloads[position] for every position up to items.size - 1.
 */
class GuestMemberAdapter(private val context: Context, private val items: List<Contact>, private val payloads: List<DeliveryPayload>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Caches the card's views once per inflated row so binding does not repeat the findViewById
     * lookups.
     */
    class GuestMemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val weekCheckBoxes = ArrayList<CheckBox>()
        val periodBox = view.findViewById<ConstraintLayout>(R.id.view_period_box)
        val startDateText = view.findViewById<TextView>(R.id.text_start_date)
        val endDateText = view.findViewById<TextView>(R.id.text_end_date)
        val startTimeText = view.findViewById<TextView>(R.id.text_start_time)
        val endTimeText = view.findViewById<TextView>(R.id.text_end_time)
        val guestNameText = view.findViewById<TextView>(R.id.text_guest_period_user_name)
        val memberHeader = view.findViewById<View>(R.id.view_guest_member_header)
        val memberPeriodLayout = view.findViewById<ConstraintLayout>(R.id.layout_guest_member_period)
        val arrowCheck = view.findViewById<CheckBox>(R.id.check_arrow)
        val timeBox = view.findViewById<ConstraintLayout>(R.id.layout_time_box)

        init {
            weekCheckBoxes.add(view.findViewById(R.id.check_week_sun))
            weekCheckBoxes.add(view.findViewById(R.id.check_week_mon))
            weekCheckBoxes.add(view.findViewById(R.id.check_week_tue))
            weekCheckBoxes.add(view.findViewById(R.id.check_week_wed))
            weekCheckBoxes.add(view.findViewById(R.id.check_week_thr))
            weekCheckBoxes.add(view.findViewById(R.id.check_week_fri))
            weekCheckBoxes.add(view.findViewById(R.id.check_week_sat))

            // Each box is tagged with the WeekDay at the same index, so the box order Sun..Sat
            // must match the first seven WeekDay.values() entries; the tag is what binding and
            // clicks use to find the day.
            val weekDays = WeekDay.values()
            weekCheckBoxes.forEachIndexed { index, box ->
                box.tag = weekDays[index]
            }
        }
    }

    /**
     * One flag per item, all true at construction, so every card starts expanded; the list is
     * sized once from items.
     */
    private val visibilityFlags = ArrayList<Boolean>(items.map { true }) //항목별 기간 영역 펼침 여부
    private val dateFormat = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            createGuestMemberViewHolder(parent, viewType)

    fun createGuestMemberViewHolder(parent: ViewGroup, viewType: Int) =
            GuestMemberViewHolder(LayoutInflater.from(context).inflate(R.layout.item_send_key_guest_member, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bindGuestMember(holder as GuestMemberViewHolder, position)

    override fun getItemCount(): Int = items.size

    fun bindGuestMember(holder: GuestMemberViewHolder, position: Int) {
        val member = items[position]
        val payload = payloads[position]

        //카드키 발송화면의 게스트 멤버의 목록을 보여주는 아이템에 대한 코드
        holder.guestNameText.text = member.displayName //게스트 이름
        // At this point validity may still be null, so the placeholder strings are shown; it is
        // only created further down at the Validity() step.
        holder.startDateText.text = payload.validity?.startDate ?: context.getText(R.string.period_code_start_date) //시작날짜
        holder.endDateText.text = payload.validity?.endDate ?: context.getText(R.string.period_code_end_date) //끝날짜
        holder.startTimeText.text = payload.validity.getStart()
        holder.endTimeText.text = payload.validity.getEnd()

        holder.weekCheckBoxes.forEach {
            // A box is checked when validity.weekDay contains its WeekDay value, and the text
            // colour follows the checked state: white when checked, the guest circle colour
            // otherwise.
            it.tag.let { tag -> tag as? WeekDay }?.value?.let { str ->
                it.isChecked = payload.validity?.weekDay?.contains(str) ?: false
                if (it.isChecked)
                    it.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                else
                    it.setTextColor(ContextCompat.getColor(context, R.color.color_main_circle_guest))
            }

            // The CheckBox has already toggled isChecked when onClick runs, so the new state
            // decides whether the day value is added to or removed from validity.weekDay.
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    view.tag?.let { tag -> tag as? WeekDay }?.let { week ->
                        (view as CheckBox).let { box ->
                            if (box.isChecked) {
                                payload.validity?.weekDay?.add(week.value)
                                box.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                            } else {
                                payload.validity?.weekDay?.remove(week.value)
                                box.setTextColor(ContextCompat.getColor(context, R.color.color_main_circle_guest))
                            }
                        }
                    }
                }
            })
        }

        holder.periodBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each chosen date is formatted with the dash pattern and stored as a string in
                // validity, and the matching text view is refreshed straight away.
                CalendarDialog.showDialog(context, 180, Date(), false, object : CalendarDialog.DateSelectListener {
                    override fun onCheckInSelected(date: Date?) {  //시작날짜 달력을 누를때 이벤트
                        date?.let {
                            payload.validity?.startDate = dateFormat.format(date)
                            holder.startDateText.text = payload.validity?.startDate ?: context.getText(R.string.period_code_start_date)
                        }
                    }

                    override fun onCheckOutSelected(date: Date?) {  //끝날짜 달력을 누를때 이벤트
                        date?.let {
                            payload.validity?.endDate = dateFormat.format(date)
                            holder.endDateText.text = dateFormat.format(date)
                        }
                    }
                })
            }
        })

        // The flag is read, not the view, because a recycled holder may still show another
        // position's state.
        val isDraw = visibilityFlags[position]
        holder.arrowCheck.isChecked = isDraw
        holder.memberPeriodLayout.visibility = if (!isDraw) View.GONE else View.VISIBLE

        holder.memberHeader.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (holder.memberPeriodLayout.visibility == View.VISIBLE) {
                    holder.memberPeriodLayout.visibility = View.GONE
                    visibilityFlags[position] = false
                } else {
                    holder.memberPeriodLayout.visibility = View.VISIBLE
                    visibilityFlags[position] = true
                }
                // The arrow is flipped rather than set, which keeps it in step with the flag only
                // because the bind above set it from that flag.
                holder.arrowCheck.isChecked = !holder.arrowCheck.isChecked
            }
        })

        // Guarantees that the payload has a Validity before the time listener captures it. Later
        // edits therefore land on the object stored in payload, and the weekday and date
        // listeners, which run after this, find a non-null validity.
        val validity =
                payload.validity
                ?: run {
                    payload.validity = Validity()
                    payload.validity!!
                }
        holder.startTimeText.text = validity.getStart()
        holder.endTimeText.text = validity.getEnd()

        holder.timeBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The dialog opens on the current hours, and each callback stores the picked hour
                // as an Int and re-renders the text through getStart/getEnd.
                HourRangeDialog.show(context, validity.startTime, validity.endTime,
                        object : HourRangeDialog.OnTimeSelectListener {
                            override fun onStartSelected(hour: Int) {
                                validity.startTime = hour
                                holder.startTimeText.text = validity.getStart()
                            }

                            override fun onEndSelected(hour: Int) {
                                validity.endTime = hour
                                holder.endTimeText.text = validity.getEnd()
                            }
                        })
            }
        })
    }
}
