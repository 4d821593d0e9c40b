// Stand-in for com.prolificinteractive.materialcalendarview.MaterialCalendarView in the check-in /
// check-out (range) form the app calls: a scrolling grid of day cells (usable in layouts).
// a(first, count) shows count days from first; a tap on a day in check-in/out mode starts a range
// there (check-in, no check-out); out of that mode it ends the range (check-out) when the day is
// after the check-in, deselects the check-in when it is that day, and starts again when it is
// before. Days of the range are shown selected. The OnDateSelectedListener hears of each tap.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Calendar;

public class MaterialCalendarView extends ScrollView {
    private final GridLayout grid;
    private Calendar first;
    private int count;
    private Calendar checkIn;
    private Calendar checkOut;
    private boolean checkInOutMode = true;
    private OnDateSelectedListener listener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new GridLayout(context);
        grid.setColumnCount(7);
        addView(grid);
    }

    /** Shows count days from the day of first. */
    public void a(Calendar first, int count) {
        this.first = startOfDay(first);
        this.count = count;
        grid.removeAllViews();
        int cellWidth = getResources().getDisplayMetrics().widthPixels / 8;
        for (int n = 0; n < count; n++) {
            Calendar day = (Calendar) this.first.clone();
            day.add(Calendar.DAY_OF_MONTH, n);
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setMinWidth(cellWidth);
            cell.setMinHeight(cellWidth);
            int date = day.get(Calendar.DAY_OF_MONTH);
            cell.setText(n == 0 || date == 1 ? (day.get(Calendar.MONTH) + 1) + "/" + date : String.valueOf(date));
            cell.setOnClickListener(v -> onDayTapped(day));
            grid.addView(cell);
        }
        showSelection();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public Calendar getCheckIn() {
        return checkIn;
    }

    public Calendar getCheckOut() {
        return checkOut;
    }

    public void setCheckOut(Calendar checkOut) {
        this.checkOut = checkOut == null ? null : startOfDay(checkOut);
        showSelection();
    }

    public void setCheckInOutMode(boolean checkInOutMode) {
        this.checkInOutMode = checkInOutMode;
    }

    private void onDayTapped(Calendar day) {
        boolean selected = true;
        if (checkInOutMode || checkIn == null || day.before(checkIn)) {
            checkIn = day;
            checkOut = null;
        } else if (day.equals(checkIn)) {
            checkIn = null;
            selected = false;
        } else {
            checkOut = day;
        }
        showSelection();
        if (listener != null) listener.onDateSelected(this, new CalendarDay(day), selected);
    }

    private void showSelection() {
        for (int n = 0; n < grid.getChildCount(); n++) {
            Calendar day = (Calendar) first.clone();
            day.add(Calendar.DAY_OF_MONTH, n);
            boolean inRange = checkIn != null && !day.before(checkIn)
                    && (checkOut == null ? day.equals(checkIn) : !day.after(checkOut));
            TextView cell = (TextView) grid.getChildAt(n);
            cell.setSelected(inRange);
            cell.setBackgroundColor(inRange ? Color.rgb(0x25, 0x9c, 0x54) : Color.TRANSPARENT);
            cell.setTextColor(inRange ? Color.WHITE : Color.DKGRAY);
        }
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
