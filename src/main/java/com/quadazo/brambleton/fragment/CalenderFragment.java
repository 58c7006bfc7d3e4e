/*
 * Lets the user pick a date range on a calendar view, shows the two ends on two radio buttons, and
 * saves the range in shared preferences. Each tap arrives in onDayChange. It uses the checked
 * radio button and the current startCalender and endCalender to decide which end of the range the
 * tapped day replaces, then calls setDate to write the label and mark the day. onViewCreated
 * restores a saved range through the same setDate path. The save action in onClick writes both
 * ends in STORED_FORMATE; the menu reset writes empty strings, which onViewCreated reads as no
 * saved range.
 */
package com.quadazo.brambleton.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.applikeysolutions.cosmocalendar.listeners.OnDaySelectListener;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.view.CalendarView;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.ui.CustomFonts.TextViewRegular;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalenderFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, OnDaySelectListener {


    /**
     * Preference keys for the two ends of the range; the same keys are read in onViewCreated and
     * written with either a STORED_FORMATE string or an empty string.
     */
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    /**
     * The pattern of the radio buttons' text; it has no year.
     */
    private static final String DATE_FORMATE = "EEEE\nMMMM dd";
    /**
     * The stored pattern adds the year, so a restored range keeps its year.
     */
    private static final String STORED_FORMATE = DATE_FORMATE + " yyyy";
    private CalendarView calendarView;
    private RadioGroup dateRadioGroup;
    /**
     * Both formats are built in onViewCreated with the default locale, so setDate and onClick
     * depend on the view having been created first.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat storedFormat;
    /**
     * Label text for each end; each stays null until setDate formats that end, and onClick reads
     * the null state to decide whether the range is complete.
     */
    private String start, end;
    /**
     * todayCalender is captured once per view creation and decides where a first tap goes when the
     * other end is unset. During swaps in onDayChange, startCalender and endCalender briefly refer
     * to the same Calendar object until one of them is reassigned.
     */
    private Calendar todayCalender, startCalender, endCalender;
    private ImageView imgClose;
    private TextViewRegular txtReset;

    public static CalenderFragment newInstance() {
        return new CalenderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_calender, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the reset menu item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search_reset:

                // Empty strings count as no stored range, because onViewCreated skips the restore
                // when either value is empty.
                storeDateInPreference(getContext(),START_DATE, "");
                storeDateInPreference(getContext(),END_DATE, "");
                popFragment();
                return true;
            default:
                break;
        }
        // Returning false lets the activity or other fragments handle items this menu does not
        // own.
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Calendar View");
        calendarView = (CalendarView) view.findViewById(R.id.fragment_calender_cv);
        dateRadioGroup = (RadioGroup) view.findViewById(R.id.fragment_calender_rg_date);
        imgClose = (ImageView) view.findViewById(R.id.fragment_calander_iv_close);
        txtReset = (TextViewRegular) view.findViewById(R.id.fragment_calander_tv_reset);
        dateFormat = new SimpleDateFormat(DATE_FORMATE, Locale.getDefault());
        storedFormat = new SimpleDateFormat(STORED_FORMATE, Locale.getDefault());
        // Used only as the pivot in onDayChange: with no end set, a tap after this instant becomes
        // the end, and otherwise it becomes the start.
        todayCalender = Calendar.getInstance();
        calendarView.setOnDaySelectedListener(this);
        calendarView.setSelectionType(2);
        dateRadioGroup.setOnCheckedChangeListener(this);

        // Each call returns an empty string when the key was never written.
        String storedStart = getDateInPreference(getContext(),START_DATE);
        String storedEnd = getDateInPreference(getContext(),END_DATE);

        // A restore needs both ends; a stored start without an end is ignored.
        if (!TextUtils.isEmpty(storedStart) && !TextUtils.isEmpty(storedEnd)) {

            // Both strings are parsed before any field changes, so a ParseException leaves the
            // screen with no range instead of half of one.
            try {
                Date start = storedFormat.parse(storedStart);
                Date end = storedFormat.parse(storedEnd);
                if (startCalender == null)
                    startCalender = Calendar.getInstance();
                startCalender.setTime(start);
                Day day = new Day(startCalender);
                // Checking start first makes setDate treat this as a fresh start: with select true
                // it clears all marks, labels the start button, marks the day and moves the check
                // to the end button.
                dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                setDate(R.id.fragment_calender_rb_start_date, day, true);

                if (endCalender == null)
                    endCalender = Calendar.getInstance();
                endCalender.setTime(end);
                Day endDay = new Day(endCalender);
                // The end is restored second, so its mark is added on top of the start mark
                // instead of being wiped by the start's clear.
                dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                setDate(R.id.fragment_calender_rb_end_date, endDay, true);
                // One refresh after both days are toggled, so the view shows the whole restored
                // range.
                calendarView.update();
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

        imgClose.setOnClickListener(this);
        txtReset.setOnClickListener(this);


    }

    /**
     * The body is empty, so checking a button in code only changes the checked id that onDayChange
     * switches on.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
    }

    /**
     * Writes the label for one end from startCalender or endCalender and marks the given day. For
     * the start, select true first clears every mark; for the end, select false skips marking.
     */
    private void setDate(int buttonId, Day day, boolean select) {

        // The view is gone after the fragment's view is destroyed; without this guard findViewById
        // would fail.
        if (getView() == null) {
            return;
        }

        RadioButton button = (RadioButton) getView().findViewById(buttonId);

        switch (buttonId) {
            case R.id.fragment_calender_rb_start_date:
                if (startCalender != null) {

                    // Clearing here is what starts a new range. Callers pass false when they have
                    // just re-marked the end, so that mark survives.
                    if (select) {
                        calendarView.getSelectionManager().clearSelections();
                        calendarView.update();
                    }

                    start = dateFormat.format(startCalender.getTime());
                    button.setText(start);
                    calendarView.getSelectionManager().toggleDay(day, false);
                    // After a start is set, the end button is checked, so the next tap in
                    // onDayChange normally edits the end.
                    dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                }
                break;

            case R.id.fragment_calender_rb_end_date:
                if (endCalender != null) {
                    end = dateFormat.format(endCalender.getTime());
                    button.setText(end);
                    // With select false the label changes but the day is not marked, which lets
                    // callers update the text without touching the calendar's selection.
                    if (select) {
                        calendarView.getSelectionManager().toggleDay(day, false);
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following read in the same process sees the new value.
     */
    public static void storeDateInPreference(Context context, @NonNull String key, @NonNull String value) {
        context.getSharedPreferences("com.example.ibis.android.app.UserPreferences.PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }

    /**
     * Returns an empty string for a missing key; callers treat an empty result as no stored date.
     */
    public static String getDateInPreference(Context context, @NonNull String key) {
        return context.getSharedPreferences("com.example.ibis.android.app.UserPreferences.PREFERENCES", Context.MODE_PRIVATE).getString(key, "");
    }

    @Override
    public void onClick(View v) {
        // The close icon leaves without writing anything, so any saved range stays as it was.
        switch (v.getId()) {
            case R.id.fragment_calander_iv_close:
                popFragment();
                break;
            case R.id.fragment_calander_tv_reset:
                // Both conditions must hold, so this toast appears only while start is still null,
                // that is, before setDate has formatted any start.
                if (start == null && TextUtils.isEmpty(start)) {
                    Toast.makeText(getContext(), "Please select start date", Toast.LENGTH_SHORT).show();
                    return;
                } else if (end == null && TextUtils.isEmpty(end)) {
                    Toast.makeText(getContext(), "Please select end date", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saves the range as text in STORED_FORMATE, the same format onViewCreated parses.
                storeDateInPreference(getContext(),START_DATE,storedFormat.format(startCalender.getTime()));
                storeDateInPreference(getContext(),END_DATE,storedFormat.format(endCalender.getTime()));
                // Pops right after the asynchronous save; the stored values are already in memory,
                // so a reopened screen restores them.
                popFragment();
                break;

         }
    }

    /**
     * Decides which end the tapped day replaces. It uses the checked button, so normally the end
     * after a start is set, and how the day compares with the current start and end. Comparisons
     * use getTime(), so equality needs identical instants, including the time of day.
     */
    @Override
    public void onDayChange(Day selectedDays) {
        Log.i("CalenderFragment", "onDayChange: ");
        // Day, month and year are read before any field is reassigned, and the set calls below
        // copy them into whichever Calendar ends up holding the date.
        Calendar calendar = selectedDays.getCalendar();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);


        switch (dateRadioGroup.getCheckedRadioButtonId()) {
            case R.id.fragment_calender_rb_start_date:
                // With the start button checked and a tap past the end, the old end becomes the
                // start and the tap becomes the end; for a range of 10 to 15 and a tap on 20, the
                // result is 15 to 20.
                if (endCalender != null && calendar.getTime().after(endCalender.getTime())) {
                    //Adjustments
                    //Set previous end as start
                    startCalender = null;
                    // startCalender now shares endCalender's object until endCalender is replaced
                    // below.
                    startCalender = endCalender;
                    Day firstday = new Day(startCalender);
                    dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                    setDate(R.id.fragment_calender_rb_start_date, firstday, true);

                    // new end date
                    endCalender = null;
                    // endCalender was just nulled, so it always takes the tapped calendar here.
                    if (endCalender == null)
                        endCalender = calendar;
                    endCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    endCalender.set(Calendar.MONTH, month);
                    endCalender.set(Calendar.YEAR, year);
                    dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                    setDate(R.id.fragment_calender_rb_end_date, selectedDays, true);
                } else if (endCalender != null && calendar.getTime().before(endCalender.getTime())) {
                    // The end is re-marked first, and the start is then set with select false, so
                    // the clear in setDate does not erase that end mark.
                    Day day = new Day(endCalender);
                    dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                    setDate(R.id.fragment_calender_rb_end_date, day, true);

                    //new Start day
                    startCalender = null;
                    startCalender = calendar;
                    startCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    startCalender.set(Calendar.MONTH, month);
                    startCalender.set(Calendar.YEAR, year);
                    dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                    setDate(R.id.fragment_calender_rb_start_date, selectedDays, false);
                } else {
                    // Reached when no end exists yet, or when the tap equals the end instant.
                    if (endCalender == null) {
                        // With no end, a day later than the moment the view was created becomes
                        // the end, and any earlier day becomes the start.
                        if (calendar.getTime().after(todayCalender.getTime())) {
                            endCalender = calendar;
                            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                            setDate(R.id.fragment_calender_rb_end_date, selectedDays, true);
                        } else {
                            // If a start already exists, that same object is moved to the tapped
                            // date and keeps its own time of day.
                            if (startCalender == null)
                                startCalender = calendar;
                            startCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            startCalender.set(Calendar.MONTH, month);
                            startCalender.set(Calendar.YEAR, year);
                            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                            setDate(R.id.fragment_calender_rb_start_date, selectedDays, true);
                        }
                    } else {
                        // A tap equal to the end instant becomes the start with select true, so
                        // setDate clears all marks and marks only the new start.
                        if (startCalender == null)
                            startCalender = calendar;
                        startCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        startCalender.set(Calendar.MONTH, month);
                        startCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, selectedDays, true);
                    }
                }
                break;
            case R.id.fragment_calender_rb_end_date:

                // With the end button checked, a tap after the start is compared with the current
                // end to decide whether to extend the end or move the start.
                if (startCalender != null && calendar.getTime().after(startCalender.getTime())) {
                    // For 10 to 15 and a tap on 20, the start is re-marked after a full clear, and
                    // 20 becomes the end, giving 10 to 20.
                    if (endCalender != null && calendar.getTime().after(endCalender.getTime())) {
                        //Adjustments
                        //Reselect the current start
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        Day firstday = new Day(startCalender);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, firstday, true);

                        // new end date
                        endCalender = null;
                        if (endCalender == null)
                            endCalender = calendar;
                        endCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endCalender.set(Calendar.MONTH, month);
                        endCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, selectedDays, true);
                    } else if (endCalender != null && calendar.getTime().before(endCalender.getTime())) {
                        Day day = new Day(endCalender);
                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, day, true);

                        //new Start day
                        startCalender = null;
                        startCalender = calendar;
                        startCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        startCalender.set(Calendar.MONTH, month);
                        startCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, selectedDays, false);
                    } else if (endCalender != null && calendar.getTime().compareTo(endCalender.getTime()) == 0) {
                        //if same date then change start date to day
                        startCalender = null;
                        startCalender = calendar;
                        startCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        startCalender.set(Calendar.MONTH, month);
                        startCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, selectedDays, false);
                    } else {
                        // Only reached with no end set, so endCalender takes the tapped calendar.
                        if (endCalender == null)
                            endCalender = calendar;
                        endCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endCalender.set(Calendar.MONTH, month);
                        endCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, selectedDays, true);
                    }
                } else if (startCalender != null && calendar.getTime().before(startCalender.getTime())) {
                    //new end Day
                    endCalender = null;
                    // endCalender now shares startCalender's object until startCalender is
                    // reassigned to the tapped calendar below.
                    endCalender = startCalender;
                    Day day = new Day(endCalender);
                    dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                    setDate(R.id.fragment_calender_rb_end_date, day, true);

                    //new Start day
                    startCalender = null;
                    startCalender = calendar;
                    startCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    startCalender.set(Calendar.MONTH, month);
                    startCalender.set(Calendar.YEAR, year);
                    dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                    setDate(R.id.fragment_calender_rb_start_date, selectedDays, false);

                } else if (startCalender != null && calendar.getTime().compareTo(startCalender.getTime()) == 0) {
                    startCalender = null;
                    startCalender = calendar;
                    startCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    startCalender.set(Calendar.MONTH, month);
                    startCalender.set(Calendar.YEAR, year);
                    dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                    setDate(R.id.fragment_calender_rb_start_date, selectedDays, false);
                } else {
                    if (startCalender == null) {
                        // With no start, a day before the moment the view was created becomes the
                        // start, and any later day becomes the end.
                        if (calendar.getTime().before(todayCalender.getTime())) {
                            startCalender = calendar;
                            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                            setDate(R.id.fragment_calender_rb_start_date, selectedDays, true);
                        } else {
                            if (endCalender == null)
                                endCalender = calendar;
                            endCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            endCalender.set(Calendar.MONTH, month);
                            endCalender.set(Calendar.YEAR, year);
                            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                            setDate(R.id.fragment_calender_rb_end_date, selectedDays, true);

                        }
                    } else {
                        if (endCalender == null)
                            endCalender = calendar;
                        endCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endCalender.set(Calendar.MONTH, month);
                        endCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, selectedDays, true);
                    }

                }


                break;
            // No button is checked yet, which happens on a fresh screen with no restored range, so
            // the tap becomes the start and setDate checks the end button.
            default:// 1st date selection
                startCalender = calendar;
                dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                setDate(R.id.fragment_calender_rb_start_date, selectedDays, true);
                break;
        }


    }


    /**
     * Shows a notice, wipes both stored dates and every calendar mark, then leaves the screen;
     * after this, onViewCreated finds empty values and restores nothing.
     */
    private void clearAll() {
        Toast.makeText(getActivity(), getString(R.string.stradjustdateselectionpopup), Toast.LENGTH_SHORT).show();
        storeDateInPreference(getContext(),START_DATE,"");
        storeDateInPreference(getContext(),END_DATE,"");
        calendarView.clearSelections();
        calendarView.update();
        popFragment();
    }

    public interface isFirestime {
        void isFirsttimeRange(Day day);
    }
}
