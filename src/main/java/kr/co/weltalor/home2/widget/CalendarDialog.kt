/*
 * A title-less dialog that wraps a MaterialCalendarView so the user can pick a check-in date and,
 * optionally, a check-out date, which it then reports through DateSelectListener. onCreate sets
 * startDay from initialDate before calling setupCalendar, which reads it, so that order must stay.
 * Each date tap rereads the view's checkIn and checkOut and configures the view again. Without a
 * check-in it uses startDay with 365 and passes true to setCheckInOutMode. With a check-in it uses
 * that date with maxDays and passes false. The positive button reports the dates and dismisses
 * only once a check-in exists.
 */
package kr.co.weltalor.home2.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import java.util.Calendar
import java.util.Date
import kr.co.weltalor.home2.oval.R.id.button_negative
import kr.co.weltalor.home2.oval.R.id.button_positive
import kr.co.weltalor.home2.oval.R.id.material_calendar
import kr.co.weltalor.home2.oval.R

class CalendarDialog(context: Context, private val maxDays: Int, private val initialDate: Date?, private val rangeMode: Boolean, private val listener: DateSelectListener) : Dialog(context) {
    /**
     * Copies of checkIn and checkOut taken when the positive button is tapped; these are the
     * values handed to the listener.
     */
    private var selectedCheckIn: Calendar? = null
    private var selectedCheckOut: Calendar? = null

    /**
     * Mirrors of the view's values, refreshed on every date tap; the positive button reads these,
     * so tapping it before any date is tapped does nothing.
     */
    private var checkIn: Calendar? = null
    private var checkOut: Calendar? = null

    private lateinit var startDay: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_date)
        // startDay must exist before setupCalendar, which passes it to the view both at setup and
        // whenever the check-in is cleared.
        startDay = Calendar.getInstance()
        startDay.time = initialDate
        findViewById<TextView>(button_negative).setOnClickListener(negativeClickListener)
        setupCalendar()
    }

    /**
     * The id check means only the negative button triggers the default back handling.
     */
    private var negativeClickListener = View.OnClickListener { v ->
        if (v.id == R.id.button_negative) {
            onBackPressed()
        }
    }

    private fun setupCalendar() {
        val lastDate = Calendar.getInstance()
        lastDate.time = Date()
        lastDate.add(Calendar.YEAR, 1)

        // This initial configuration matches the branch taken when no check-in is set, so the
        // first tap starts from the same state.
        findViewById<MaterialCalendarView>(material_calendar).a(startDay, 365)
        findViewById<MaterialCalendarView>(material_calendar).setOnDateChangedListener(object : OnDateSelectedListener {
            override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay?, selected: Boolean) {
                // Both values are read back from the view on each tap, so the fields always
                // reflect the latest selection.
                checkIn = findViewById<MaterialCalendarView>(material_calendar).checkIn
                checkOut = findViewById<MaterialCalendarView>(material_calendar).checkOut
                if (checkIn == null) {
                    // In range mode, a check-out left without a check-in is cleared on the view.
                    if (checkOut != null && rangeMode) {
                        findViewById<MaterialCalendarView>(material_calendar).checkOut = null
                    }
                    findViewById<MaterialCalendarView>(material_calendar).a(startDay, 365)
                    findViewById<MaterialCalendarView>(material_calendar).setCheckInOutMode(true)
                } else {
                    // checkIn is a mutable property, so it cannot be smart-cast after the null
                    // check; the elvis only satisfies the type. With maxDays 30, the view gets the
                    // check-in date and 30.
                    findViewById<MaterialCalendarView>(material_calendar).a(checkIn ?: startDay, maxDays)
                    findViewById<MaterialCalendarView>(material_calendar).setCheckInOutMode(false)
                }
            }
        })
        // Starts with true, the same mode the no-check-in branch sets.
        findViewById<MaterialCalendarView>(material_calendar).setCheckInOutMode(true)

        findViewById<TextView>(button_positive).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (checkIn != null) {
                    selectedCheckIn = checkIn
                    selectedCheckOut = checkOut
                    listener.onCheckInSelected(selectedCheckIn?.time)
                    // Falls back to the check-in when no check-out was picked, so a single-day
                    // pick reports the same date twice.
                    listener.onCheckOutSelected(selectedCheckOut?.time ?: selectedCheckIn?.time)
                    dismiss()
                }
            }
        })
    }

    /**
     * onCheckInSelected is always called before onCheckOutSelected, and both are called right
     * before dismiss.
     */
    interface DateSelectListener {
        fun onCheckInSelected(date: Date?)
        fun onCheckOutSelected(date: Date?)
    }

    companion object {
        fun showDialog(context: Context, maxDays: Int, initialDate: Date?, rangeMode: Boolean, listener: DateSelectListener) {
            CalendarDialog(context, maxDays, initialDate, rangeMode, listener).show()
        }
    }
}
