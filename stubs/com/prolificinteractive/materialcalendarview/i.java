// Stand-in for the date-change listener of MaterialCalendarView under the one-letter name i that
// the app implements: a(view, day, selected) after each tap on a day.
package com.prolificinteractive.materialcalendarview;

public interface i {
    void a(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
