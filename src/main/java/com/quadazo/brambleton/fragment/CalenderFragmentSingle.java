/*
 * Lets the user pick a day for the item given under the "data" argument, on a calendar where that
 * item's fully reserved dates are disabled and the "days" weekdays are offered. In
 * single-selection mode, which onViewCreated sets, a tap shows and stores the day under
 * start_date. It then replaces this screen with PAReservationFragment, carrying the item, its id
 * and the day as yyyy-MM-dd. A range mode in onDayChange orders startCalender and endCalender and
 * writes each one through setDate to its radio button and to preferences. onViewCreated restores
 * both when both are stored, and the host's action bar is hidden while resumed and shown again on
 * pause and destroy.
 */
package com.quadazo.brambleton.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.model.OPA;
import com.quadazo.brambleton.ui.CustomFonts.TextViewRegular;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself as the calendar's day-select listener and as the radio group's checked-change
 * listener. The two Calendar fields hold the current range and are shared by onViewCreated,
 * onDayChange and setDate.
 */
public class CalenderFragmentSingle extends BaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, OnDaySelectListener {

    /**
     * Pattern used both for display and for storage: the full weekday name, a line break, the full
     * month name and a two-digit day, e.g. "Friday\nJune 07" in an English locale. The same text
     * is written to preferences and parsed back in onViewCreated, so the stored value carries no
     * year.
     */
    private static final String DATE_FORMATE = "EEEE\nMMMM dd";

    private CalendarView calendarView;
    private RadioGroup dateRadioGroup;
    /**
     * Built from DATE_FORMATE with the device locale in onViewCreated; it is null before that.
     */
    private SimpleDateFormat dateFormat;
    /**
     * The start-date radio button; the single-selection path of onDayChange writes the chosen
     * day's text into it.
     */
    private RadioButton startdate;
    /**
     * Lower bound of the range, null until set. After the swaps in onDayChange, this field can
     * hold the very Calendar object taken from a tapped Day, so set() calls on it change that
     * object.
     */
    private Calendar startCalender;
    /**
     * Upper bound of the range, null until set; the same sharing rule applies as for
     * startCalender.
     */
    private Calendar endCalender;
    /**
     * Weekdays handed to calendarView.setWeekofDays. onCreateView replaces this list with the
     * "days" argument, which is null when the bundle has no such key.
     */
    ArrayList<String> days = new ArrayList<>();

    /**
     * Preference keys for the two range ends. An empty string under either key counts as "nothing
     * stored" when onViewCreated restores the range.
     */
    public static final String END_DATE = "end_date";
    public static final String START_DATE = "start_date";
    /**
     * The current instant when the view was created, time of day included. The range logic
     * compares a lone first tap against it to decide whether that tap is a start or an end.
     */
    private Calendar todayCalender;
    /**
     * Taken from the "data" argument. onViewCreated reads its fully reserved dates, so it must be
     * supplied before the view is created.
     */
    private OPA oPA;
    /**
     * Taken from the "id" argument and forwarded unchanged to PAReservationFragment.
     */
    private String pid;

    private ImageView imgClose;
   private TextViewRegular txtReset;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so all input
     * has to travel in the arguments bundle.
     */
    public CalenderFragmentSingle() {
        // Required empty public constructor
    }


    /**
     * Returns a fragment without arguments. The caller must call setArguments with at least "data"
     * before the fragment is shown, because onViewCreated dereferences the item.
     */
    public static CalenderFragmentSingle newInstance() {
        return new CalenderFragmentSingle();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reads the item, its id and the allowed weekdays. Without a bundle the fields keep their
        // defaults: a null item and an empty days list.
        Bundle bundle = getArguments();
        if (bundle != null) {
            oPA = (OPA) bundle.getSerializable("data");
            pid = bundle.getString("id");
            // Unchecked cast: the caller must have stored an ArrayList of String under "days".
            days=(ArrayList<String>) bundle.getSerializable("days");

        }
        return  inflater.inflate(R.layout.fragment_calender_singleselection, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host to MainActivity, so the fragment must be hosted there. The action bar is
        // hidden for the full-screen calendar, and onResume repeats this because onPause shows it
        // again.
        MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.showLogoTitle(false);
        parentActivity.getSupportActionBar().hide();
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for any other menu item, so the host can still handle that item.
        boolean handled=false;
        switch (item.getItemId()) {

            // Blanks both stored dates so the next opening restores nothing, then leaves the
            // screen.
            case R.id.menu_search_reset: {
                storeDateInPreference(getContext(), START_DATE, "");
                storeDateInPreference(getContext(), END_DATE, "");
                popFragment();
                handled = true;
                break;
            }

        }
        return handled;
    }

    @Override
        public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Reports a screen view under this name each time the view is created.
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Calendar View");

            calendarView = (CalendarView) view.findViewById(R.id.fragment_calender_cv);
            dateRadioGroup = (RadioGroup) view.findViewById(R.id.fragment_calender_rg_date);
            startdate = (RadioButton) view.findViewById(R.id.fragment_calender_rb_start_date);

            imgClose=(ImageView) view.findViewById(R.id.fragment_calander_iv_close);
            txtReset=(TextViewRegular) view.findViewById(R.id.fragment_calander_tv_reset);

            // Month and weekday names are locale-specific. Text stored under one device language
            // may therefore fail to parse under another, which lands in the ParseException branch
            // below.
            dateFormat = new SimpleDateFormat(DATE_FORMATE, Locale.getDefault());
            // Taken once per view creation and used only in the range branch of onDayChange.
            todayCalender = Calendar.getInstance();

            // Every tapped day is delivered to onDayChange.
            calendarView.setOnDaySelectedListener(this);
            // single day selection
            calendarView.setSelectionType(0);

            // The reserved-date list must be non-null, since size() is called on it; it is passed
            // to the calendar only when it has entries.
            if(oPA.getFully_reserved_dates().size()>0) {
                calendarView.setDisabledDays(oPA.getFully_reserved_dates());
            }

            //Set Possible selected days
            calendarView.setWeekofDays(days);
            // Checked-change callbacks go to onCheckedChanged, whose body is empty.
            dateRadioGroup.setOnCheckedChangeListener(this);

            // Both values are read from the same private preferences file that setDate and
            // onDayChange write. An empty string means nothing is stored.
            String start_date = getDateInPreference(getContext(), START_DATE);
            String end_date = getDateInPreference(getContext(), END_DATE);

            // Restores only when both ends are stored. A lone start, such as the one the
            // single-selection path writes, is ignored here.
            if(!TextUtils.isEmpty(start_date) && !TextUtils.isEmpty(end_date)) {

                try {
                    // Both strings are parsed before either field is touched, so a parse failure
                    // on either leaves the two Calendars unchanged.
                    Date startDate = dateFormat.parse(start_date);
                    Date endDate = dateFormat.parse(end_date);

                    if (startCalender == null) {
                        startCalender = Calendar.getInstance();
                    }
                    startCalender.setTime(startDate);
                    // Only the Calendar fields and the checked button change in this block.
                    // setDate is not called, so button texts and calendar selections are not
                    // rewritten from the restored dates.
                    dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                    if (endCalender == null) {
                        endCalender = Calendar.getInstance();
                    }
                    endCalender.setTime(endDate);
                    dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                    // Redraws the calendar after the restore.
                    calendarView.update();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Close leaves the screen without touching the stored dates.
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popFragment();
                }
            });


            // Reset does the same as the reset menu item: it blanks both keys, then leaves the
            // screen.
            txtReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    storeDateInPreference(getContext(), START_DATE, "");
                    storeDateInPreference(getContext(), END_DATE, "");
                    popFragment();
                }
            });
        }

        /**
         * Shows and stores one end of the range. The start case needs startCalender set; with the
         * flag it first clears all selections, then writes the formatted start to its button and
         * preferences, toggles day and checks the end button. The end case needs endCalender set
         * and toggles day only when the flag is set. The text comes from the Calendar field while
         * the toggled day is the argument, so callers pass a Day for the same date. Nothing
         * happens if the view is gone or the matching Calendar is null.
         */
        private void setDate(@IdRes int radioButtonId, Day day, boolean isNeedToToggleDay) {
            if (getView() != null) {
                RadioButton radioButton = (RadioButton) getView().findViewById(radioButtonId);
                switch (radioButtonId) {
                    case R.id.fragment_calender_rb_start_date:
                        if (startCalender != null) {
                            if (isNeedToToggleDay) {
                                // Clearing first makes this day the first selection of a fresh
                                // range. Callers pass false when a day toggled just before must
                                // stay selected.
                                calendarView.getSelectionManager().clearSelections();
                                calendarView.update();
                            }

                            String date = dateFormat.format(startCalender.getTime());
                            radioButton.setText(date);
                            // Stored as DATE_FORMATE text, the form onViewCreated parses back.
                            storeDateInPreference(getContext(), START_DATE, date);
                            calendarView.getSelectionManager().toggleDay(day, false);
                            // Checking the end button routes the next tap in range mode to the
                            // end-date case.
                            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);

                        }
                        break;
                    case R.id.fragment_calender_rb_end_date:
                        if (endCalender != null) {
                            String date = dateFormat.format(endCalender.getTime());
                            radioButton.setText(date);
                            storeDateInPreference(getContext(), END_DATE, date);

                            // Callers pass false after a swap in which the day was already toggled
                            // by the start step.
                            if (isNeedToToggleDay) {
                                calendarView.getSelectionManager().toggleDay(day, false);


                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }


        /**
         * Writes to a private preferences file named by this constant string. apply() updates the
         * in-memory copy at once and writes to disk in the background, so a following
         * getDateInPreference already sees the value. The context must be non-null.
         */
        public static void storeDateInPreference(Context context, @NonNull String key,
                                                 @NonNull String value) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("com.example.ibis.android.app.UserPreferences.PREFERENCES", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(key, value).apply();
        }

        /**
         * Returns "" when the key was never written or was reset; callers treat that as no date.
         */
        public static String getDateInPreference(Context context,
                                                 @NonNull String key) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("com.example.ibis.android.app.UserPreferences.PREFERENCES", Context.MODE_PRIVATE);

            return sharedPreferences.getString(key, "");
        }

        /**
         * Treats the close and reset ids the same way as the listeners set in onViewCreated; any
         * other id is ignored.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_calander_iv_close:
                    popFragment();
                    break;
                case R.id.fragment_calander_tv_reset:
                    storeDateInPreference(getContext(), START_DATE, "");
                    storeDateInPreference(getContext(), END_DATE, "");
                    popFragment();
                    break;
            }
        }

        /**
         * Hides the action bar again each time the fragment returns, because onPause shows it.
         */
        @Override
        public void onResume() {
            super.onResume();
            MainActivity parentActivity = (MainActivity) getActivity();
            parentActivity.showLogoTitle(false);
            parentActivity.getSupportActionBar().hide();
            parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        }

        /**
         * Called by the calendar for each tapped day. With selection type 2 it updates the range
         * according to which radio button is checked; otherwise the tap is the final choice and
         * opens the reservation screen.
         */
        @Override
        public void onDayChange(Day day) {


            Log.i("Jordan", "onDayChange: ");


            // The date parts are read first and later copied into whichever Calendar becomes the
            // new bound. When that bound is clickedCalender itself, the set() calls write back the
            // same values.
            Calendar clickedCalender = day.getCalendar();
            int date = clickedCalender.get(Calendar.DAY_OF_MONTH);
            int month = clickedCalender.get(Calendar.MONTH);
            int year = clickedCalender.get(Calendar.YEAR);


            // range selection
            if (calendarView.getSelectionType() == 2) {

                // Branches on the button being edited. The getTime() comparisons compare full
                // instants, time of day included, so the equality cases need identical
                // milliseconds.
                switch (dateRadioGroup.getCheckedRadioButtonId())
                {

                    case R.id.fragment_calender_rb_start_date:

                        //If end date is already selected and user again want to set start date again then
                        // Set selected end date to start date
                        //set clicked date after select start date


                        if (endCalender != null && clickedCalender.getTime().after(endCalender.getTime())) {
                            // A tap after the current end makes the old end the start and the tap
                            // the end. Example: end on the 10th and a tap on the 15th give a range
                            // from the 10th to the 15th, and setDate on the start clears earlier
                            // selections first.
                            startCalender = null;
                            // startCalender now refers to the same object as endCalender, until
                            // endCalender is reassigned a few steps below.
                            startCalender= endCalender;
                            Day startDate= new Day(startCalender);
                            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                            setDate(R.id.fragment_calender_rb_start_date, startDate, true);

                            endCalender = null;
                            endCalender = clickedCalender;
                            endCalender.set(Calendar.DAY_OF_MONTH, date);
                            endCalender.set(Calendar.MONTH, month);
                            endCalender.set(Calendar.YEAR, year);
                            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                            setDate(R.id.fragment_calender_rb_end_date, day, true);


                        } else if (endCalender != null && clickedCalender.getTime().before(endCalender.getTime())) {
                            // A tap before the current end: the end is rewritten first with
                            // clearing, so its day becomes the first selection. The tap then
                            // becomes the start without clearing, so both days stay toggled.
                            // Example: end on the 20th and a tap on the 12th give the 12th to the
                            // 20th.
                            Day endDate= new Day(endCalender);
                            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                            setDate(R.id.fragment_calender_rb_end_date, endDate, true);

                            startCalender = null;
                            startCalender = clickedCalender;
                            startCalender.set(Calendar.DAY_OF_MONTH, date);
                            startCalender.set(Calendar.MONTH, month);
                            startCalender.set(Calendar.YEAR, year);
                            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                            setDate(R.id.fragment_calender_rb_start_date, day, false);


                        }

                        else {
                            // No end yet: a tap later than now becomes the end, and any other tap
                            // becomes the start. Example: a tap on a future day fills the end
                            // first.
                            if (endCalender == null) {
                                if (clickedCalender.getTime().after(todayCalender.getTime())) {
                                    endCalender = clickedCalender;
                                    dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                                    setDate(R.id.fragment_calender_rb_end_date, day, true);

                                } else {
                                    // An existing start object receives the tapped date in place
                                    // instead of being replaced.
                                    if (startCalender == null) {
                                        startCalender = clickedCalender;
                                    }
                                    startCalender.set(Calendar.DAY_OF_MONTH, date);
                                    startCalender.set(Calendar.MONTH, month);
                                    startCalender.set(Calendar.YEAR, year);
                                    dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                                    setDate(R.id.fragment_calender_rb_start_date, day, true);
                                }
                            } else {
                                // Reached when the tap equals the current end; the start is set to
                                // that same date.
                                if (startCalender == null) {
                                    startCalender = clickedCalender;
                                }

                                startCalender.set(Calendar.DAY_OF_MONTH, date);
                                startCalender.set(Calendar.MONTH, month);
                                startCalender.set(Calendar.YEAR, year);
                                dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);

                                setDate(R.id.fragment_calender_rb_start_date, day, true);

                            }
                        }
                        break;


                    case R.id.fragment_calender_rb_end_date:
                        if (startCalender != null && clickedCalender.getTime().after(startCalender.getTime())) {
                            if (endCalender != null && clickedCalender.getTime().after(endCalender.getTime())) {
                                // A tap after both bounds extends the range. Example: start on the
                                // 5th, end on the 10th and a tap on the 15th give the 5th to the
                                // 15th. The start is rewritten first with clearing, so the old end
                                // day drops out of the selection.
                                dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                                Day startdate= new Day(startCalender);
                                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                                setDate(R.id.fragment_calender_rb_start_date, startdate, true);


                                endCalender = null;
                                endCalender = clickedCalender;
                                endCalender.set(Calendar.DAY_OF_MONTH, date);
                                endCalender.set(Calendar.MONTH, month);
                                endCalender.set(Calendar.YEAR, year);
                                dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                                setDate(R.id.fragment_calender_rb_end_date, day, true);

                            }
                            else if (endCalender != null && clickedCalender.getTime().before(endCalender.getTime()))
                            {
                                // A tap between the bounds shrinks the range by the same steps.
                                // Example: start on the 5th, end on the 10th and a tap on the 8th
                                // give the 5th to the 8th.
                                dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                                Day startdate= new Day(startCalender);
                                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                                setDate(R.id.fragment_calender_rb_start_date, startdate, true);


                                endCalender = null;
                                endCalender = clickedCalender;
                                endCalender.set(Calendar.DAY_OF_MONTH, date);
                                endCalender.set(Calendar.MONTH, month);
                                endCalender.set(Calendar.YEAR, year);
                                dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                                setDate(R.id.fragment_calender_rb_end_date, day, true);

                            }
                            else if (endCalender != null && clickedCalender.getTime().compareTo(endCalender.getTime()) == 0)
                            {
                                // A tap exactly on the end moves the start to that date without
                                // clearing; the end field keeps its value.
                                startCalender = null;
                                startCalender = clickedCalender;
                                startCalender.set(Calendar.DAY_OF_MONTH, date);
                                startCalender.set(Calendar.MONTH, month);
                                startCalender.set(Calendar.YEAR, year);
                                dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                                setDate(R.id.fragment_calender_rb_start_date, day, false);

                            }
                            else {
                                // No end yet, so a tap after the start becomes the end. Example:
                                // start on the 5th and a tap on the 9th give the 5th to the 9th.
                                if (endCalender == null) {
                                    endCalender = clickedCalender;
                                }

                                endCalender.set(Calendar.DAY_OF_MONTH, date);
                                endCalender.set(Calendar.MONTH, month);
                                endCalender.set(Calendar.YEAR, year);
                                dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);

                                setDate(R.id.fragment_calender_rb_end_date, day, true);

                            }

                        }
                        else if (startCalender != null && clickedCalender.getTime().before(startCalender.getTime()))
                        {
                            // A tap before the start makes the old start the end and the tap the
                            // new start. Example: start on the 10th and a tap on the 4th give the
                            // 4th to the 10th. endCalender now holds the old start object.
                            endCalender = null;
                            endCalender = startCalender;
                            Day enddate= new Day(endCalender);
                            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                            setDate(R.id.fragment_calender_rb_end_date, enddate, true);

                            startCalender = null;
                            startCalender = clickedCalender;
                            startCalender.set(Calendar.DAY_OF_MONTH, date);
                            startCalender.set(Calendar.MONTH, month);
                            startCalender.set(Calendar.YEAR, year);
                            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                            setDate(R.id.fragment_calender_rb_start_date, day, false);


                        }
                        else if (startCalender != null && clickedCalender.getTime().compareTo(startCalender.getTime()) == 0) {

                            // A tap exactly on the start rewrites the start with that date without
                            // clearing.
                            startCalender = null;
                            startCalender = clickedCalender;
                            startCalender.set(Calendar.DAY_OF_MONTH, date);
                            startCalender.set(Calendar.MONTH, month);
                            startCalender.set(Calendar.YEAR, year);
                            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                            setDate(R.id.fragment_calender_rb_start_date, day, false);


                        }


                       else {
                            // No start yet: a tap earlier than now becomes the start, and any
                            // later tap becomes the end.
                            if (startCalender == null) {
                                if (clickedCalender.getTime().before(todayCalender.getTime())) {
                                    startCalender = clickedCalender;
                                    dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                                    setDate(R.id.fragment_calender_rb_start_date, day, true);
                                } else {
                                    if (endCalender == null) {
                                        endCalender = clickedCalender;
                                    }
                                    endCalender.set(Calendar.DAY_OF_MONTH, date);
                                    endCalender.set(Calendar.MONTH, month);
                                    endCalender.set(Calendar.YEAR, year);
                                    dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                                    setDate(R.id.fragment_calender_rb_end_date, day, true);
                                }
                            } else {
                                if (endCalender == null) {
                                    endCalender = clickedCalender;
                                }

                                endCalender.set(Calendar.DAY_OF_MONTH, date);
                                endCalender.set(Calendar.MONTH, month);
                                endCalender.set(Calendar.YEAR, year);
                                dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);

                                setDate(R.id.fragment_calender_rb_end_date, day, true);

                            }
                        }
                        break;

                    default:
                        // No button checked yet, so the first tap becomes the start. setDate then
                        // checks the end button, which sends the next tap to the end case.
                        startCalender = clickedCalender;
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, day, true);
                        break;


                }
            }


            else {

                // Single mode: the tap is the final choice and is not compared with anything.
                startCalender = clickedCalender;

                String displayDate = dateFormat.format(startCalender.getTime());

                // A fixed US-locale pattern keeps the handed-on date as a four-digit year, month
                // and day joined by hyphens, whatever the device language.
                SimpleDateFormat reservationDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String reservationDate = reservationDateFormat.format(startCalender.getTime());
                startdate.setText(displayDate);
                // Stored in display format. END_DATE is not written here, and onViewCreated
                // restores only when both keys are non-empty.
                storeDateInPreference(getContext(), START_DATE, displayDate);

                Fragment fragment = PAReservationFragment.newInstance();
                Bundle bundle = new Bundle();

                // Passes on the item and id received in this fragment's own arguments, together
                // with the chosen day.
                bundle.putSerializable("data",oPA);
                bundle.putString("date",reservationDate);
                bundle.putString("id",pid);
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Hides this fragment and replaces the content of the host's full-screen
                // container. The host is cast here to the project's FragmentActivity and elsewhere
                // to MainActivity, so it must satisfy both casts. commit() schedules the
                // transaction instead of running it at once.
                transaction.hide(CalenderFragmentSingle.this);
                transaction.replace(((FragmentActivity) getActivity()).getFullContainerId(), fragment,
                        fragment.getClass().getSimpleName());
                transaction.commit();


            }
        }


        /**
         * Shows a message asking the user to adjust the selection, blanks both stored dates,
         * empties the calendar's selection, then leaves the screen.
         */
        private void clearAll() {
            Toast.makeText(getActivity(), getString(R.string.stradjustdateselectionpopup), Toast.LENGTH_SHORT).show();
            storeDateInPreference(getContext(), START_DATE, "");
            storeDateInPreference(getContext(), END_DATE, "");
            calendarView.clearSelections();
            calendarView.update();
            popFragment();
        }

        /**
         * Shows the action bar again so the screen that follows has it.
         */
        @Override
        public void onPause() {
            super.onPause();
            MainActivity parentActivity = (MainActivity) getActivity();
            parentActivity.showLogoTitle(false);
            parentActivity.getSupportActionBar().show();
            parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        }

        /**
         * Repeats the onPause restore of the action bar, using the same MainActivity cast.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            MainActivity parentActivity = (MainActivity) getActivity();
            parentActivity.showLogoTitle(false);
            parentActivity.getSupportActionBar().show();
            parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        }

    /**
     * Empty body, so neither user checks nor the direct calls from onDayChange and onViewCreated
     * do anything beyond the check itself. Button text and preferences are written by setDate.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

    }

    public interface isFirestime {
            void isFirsttimeRange(Day day);
        }

}
