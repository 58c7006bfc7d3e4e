// Small working replacement of the cosmocalendar library (a forked calendar view that no registry
// serves), written from the app's callers: the selected days of a CalendarView.
package com.applikeysolutions.cosmocalendar.selection;

import com.applikeysolutions.cosmocalendar.listeners.OnDaySelectListener;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.view.CalendarView;

public class BaseSelectionManager {

    private final CalendarView calendarView;
    /** Single selection: the selected day. Range selection: the first end while the other is awaited. */
    private Integer pending;
    /** Range selection: the two ends of a complete range, first <= last. */
    private Integer first, last;

    public BaseSelectionManager(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    public void clearSelections() {
        pending = first = last = null;
        calendarView.update();
    }

    /**
     * Single selection: selects the day, or unselects it if it was the selected one. Range
     * selection (type 2): the first toggle starts a range, the next one ends it (the earlier day
     * becomes its start), a further one starts a new range; toggling the day that already waits
     * as the first end changes nothing. With notify the calendar's day listener is told as well.
     */
    public void toggleDay(Day day, boolean notify) {
        int key = Day.key(day.getCalendar());
        if (calendarView.getSelectionType() != CalendarView.SELECTION_RANGE) {
            pending = Integer.valueOf(key).equals(pending) ? null : key;
        } else if (pending == null) {
            pending = key;
            first = last = null;
        } else if (pending != key) {
            first = Math.min(pending, key);
            last = Math.max(pending, key);
            pending = null;
        }
        calendarView.update();
        OnDaySelectListener listener = calendarView.getOnDaySelectedListener();
        if (notify && listener != null) {
            listener.onDayChange(day);
        }
    }

    public boolean isDaySelected(Day day) {
        int key = Day.key(day.getCalendar());
        if (pending != null && pending == key) {
            return true;
        }
        return first != null && key >= first && key <= last;
    }
}
