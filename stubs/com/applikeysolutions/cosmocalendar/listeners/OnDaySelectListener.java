// Small working replacement of the cosmocalendar library (a forked calendar view that no registry
// serves), written from the app's callers: told of each day the user taps.
package com.applikeysolutions.cosmocalendar.listeners;

import com.applikeysolutions.cosmocalendar.model.Day;

public interface OnDaySelectListener {
    void onDayChange(Day day);
}
