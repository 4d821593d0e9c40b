// Stand-in for MaterialCalendarView's OnDateSelectedListener, which the app implements:
// onDateSelected(view, day, selected) after each tap on a day.
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {
    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
