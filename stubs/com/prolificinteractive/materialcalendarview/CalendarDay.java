// Stand-in for com.prolificinteractive.materialcalendarview.CalendarDay: one day of the calendar.
package com.prolificinteractive.materialcalendarview;

import java.util.Calendar;

/**
 * Lacks the real getYear, getMonth, getDay and equals.
 */
public final class CalendarDay {
    private final Calendar calendar;

    CalendarDay(Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    public Calendar getCalendar() {
        return (Calendar) calendar.clone();
    }

    @Override
    public String toString() {
        return String.format("%tF", calendar);
    }
}
