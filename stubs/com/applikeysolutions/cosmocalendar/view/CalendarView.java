// Small working replacement of the cosmocalendar library (a forked calendar view that no registry
// serves), written from the app's callers: a month grid with previous/next month, single (type 0)
// or range (type 2) selection, disabled days and selectable weekdays. A tapped day goes to the
// OnDaySelectListener, which selects days through getSelectionManager(); with no listener the
// calendar selects the tapped day itself. Each day cell has the content description yyyy-MM-dd.
package com.applikeysolutions.cosmocalendar.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applikeysolutions.cosmocalendar.listeners.OnDaySelectListener;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.selection.BaseSelectionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The constructor builds a header row, a weekday-name row and six rows of seven cells (42), then
 * update() fills them. The `month` field always holds day 1 of the shown month. `update()` backs
 * up to the Sunday on or before that day, whatever the locale: for a month whose 1st is a
 * Wednesday (DAY_OF_WEEK 4), it adds 1-4 = -3 days. It then walks 42 days, which covers any month.
 * In-month cells get a Calendar clone as tag. Other cells get blank text and a null tag, so
 * onClick ignores them. Disabled days and weekday flags are read only in update, so their setters
 * redraw afterwards.
 */
public class CalendarView extends LinearLayout implements View.OnClickListener {

    public static final int SELECTION_SINGLE = 0;
    public static final int SELECTION_RANGE = 2;
    private static final String[] WEEKDAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    private static final int SELECTED_COLOR = Color.parseColor("#2E5E3A");
    private static final int TEXT_COLOR = Color.parseColor("#212121");
    private static final int DISABLED_COLOR = Color.parseColor("#BDBDBD");

    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    private final TextView[] cells = new TextView[42];
    private final BaseSelectionManager selectionManager = new BaseSelectionManager(this);
    private final Set<Integer> disabledDays = new HashSet<>();
    /** Selectable days of the week, indexed by Calendar.DAY_OF_WEEK - 1. */
    private final boolean[] weekDays = {true, true, true, true, true, true, true};
    private int selectionType = SELECTION_SINGLE;
    private OnDaySelectListener onDaySelectListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        month.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout header = row();
        TextView previous = cell(header, "\u2039");
        previous.setContentDescription("previous month");
        title = cell(header, "");
        ((LayoutParams) title.getLayoutParams()).weight = 5;
        TextView next = cell(header, "\u203A");
        next.setContentDescription("next month");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, -1);
                update();
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, 1);
                update();
            }
        });

        LinearLayout names = row();
        for (String name : WEEKDAYS) {
            cell(names, name.substring(0, 2).toUpperCase(Locale.US)).setTextColor(DISABLED_COLOR);
        }
        for (int i = 0; i < cells.length; i++) {
            LinearLayout week = i % 7 == 0 ? row() : (LinearLayout) cells[i - 1].getParent();
            cells[i] = cell(week, "");
            cells[i].setOnClickListener(this);
        }
        update();
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView cell(LinearLayout row, String text) {
        TextView view = new TextView(getContext());
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(TEXT_COLOR);
        view.setText(text);
        row.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    /** Redraws the shown month with the current selection, disabled days and weekdays. */
    public void update() {
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, 1 - day.get(Calendar.DAY_OF_WEEK));
        SimpleDateFormat description = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (TextView cell : cells) {
            boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            boolean enabled = inMonth && isSelectable(day);
            boolean selected = inMonth && selectionManager.isDaySelected(new Day(day));
            cell.setTag(inMonth ? day.clone() : null);
            cell.setText(inMonth ? String.valueOf(day.get(Calendar.DAY_OF_MONTH)) : "");
            cell.setContentDescription(inMonth ? description.format(day.getTime()) : null);
            cell.setEnabled(enabled);
            cell.setTextColor(selected ? Color.WHITE : enabled ? TEXT_COLOR : DISABLED_COLOR);
            cell.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private boolean isSelectable(Calendar day) {
        return weekDays[day.get(Calendar.DAY_OF_WEEK) - 1] && !disabledDays.contains(Day.key(day));
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = (Calendar) v.getTag();
        if (calendar == null || !v.isEnabled()) {
            return;
        }
        Day day = new Day(calendar);
        if (onDaySelectListener != null) {
            onDaySelectListener.onDayChange(day);
        } else {
            selectionManager.toggleDay(day, false);
        }
    }

    public void setOnDaySelectedListener(OnDaySelectListener onDaySelectListener) {
        this.onDaySelectListener = onDaySelectListener;
    }

    public OnDaySelectListener getOnDaySelectedListener() {
        return onDaySelectListener;
    }

    /** SELECTION_SINGLE (0) or SELECTION_RANGE (2); clears the selection. */
    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
        selectionManager.clearSelections();
    }

    public int getSelectionType() {
        return selectionType;
    }

    public BaseSelectionManager getSelectionManager() {
        return selectionManager;
    }

    public void clearSelections() {
        selectionManager.clearSelections();
    }

    /** Days (epoch milliseconds, any time of the day) that can't be selected. */
    public void setDisabledDays(Collection<Long> days) {
        disabledDays.clear();
        Calendar calendar = Calendar.getInstance();
        for (Long millis : days) {
            calendar.setTimeInMillis(millis);
            disabledDays.add(Day.key(calendar));
        }
        update();
    }

    /**
     * The days of the week that can be selected, as English names ("monday" or "Mon", any case);
     * null makes every day of the week selectable.
     */
    public void setWeekofDays(ArrayList<String> days) {
        for (int i = 0; i < WEEKDAYS.length; i++) {
            weekDays[i] = days == null;
        }
        if (days != null) {
            for (String name : days) {
                for (int i = 0; i < WEEKDAYS.length; i++) {
                    if (name != null && name.trim().toLowerCase(Locale.US).startsWith(WEEKDAYS[i])) {
                        weekDays[i] = true;
                    }
                }
            }
        }
        update();
    }
}
