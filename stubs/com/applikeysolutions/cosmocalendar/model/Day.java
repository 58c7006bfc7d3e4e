// Small working replacement of the cosmocalendar library (a forked calendar view that no registry
// serves), written from the app's callers: one calendar day.
package com.applikeysolutions.cosmocalendar.model;

import java.util.Calendar;

public class Day {

    private final Calendar calendar;

    /** Keeps its own copy of the calendar, so later changes to the argument don't move the day. */
    public Day(Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /** The date as a number yyyymmdd, used to compare days whatever their time of day. */
    public static int key(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
