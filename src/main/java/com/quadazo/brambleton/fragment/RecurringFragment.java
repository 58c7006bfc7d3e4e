/*
 * Lists the events of one smart button, narrowed to a date range when one is stored. Each time the
 * view is built, applyRange reads the two stored day strings and turns them into dates with
 * storedDay, resolving the end against the start's year. It then shows the range label and calls
 * getEvents with yyyy-MM-dd bounds, or with no bounds. getEvents sends the smart button id and any
 * bounds to the listing endpoint, filters the reply again on the device and hands the result to
 * CommunityAdapter. The type and smart button come from the arguments set in newInstance; they
 * supply only the request id and the title.
 */
package com.quadazo.brambleton.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.CommunityAdapter;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.EventsResponse;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An event listing (`GET events/list`) for a smart button. The search opens CalenderFragment; the
 * range it stores in preferences (START_DATE/END_DATE) is applied to the listing when this screen
 * shows again.
 */
public class RecurringFragment extends BaseFragment implements CommunityAdapter.Listener {

    /**
     * Argument key for the fallback title string.
     */
    private static final String ARG_TYPE = "type";
    /**
     * Argument key for the serialized smart button.
     */
    private static final String ARG_SMART_BUTTON = "smart_button";
    /**
     * The start of CalenderFragment's stored format; the year after it is not read.
     */
    private static final String STORED_FORMAT = "EEEE\nMMMM dd";

    /**
     * Title used when the smart button is missing or has an empty title.
     */
    private String type;
    /**
     * May be null; then getEvents sends no smart_button_id and the title falls back to type.
     */
    private SmartButtonModel.SmartButton smartButton;
    private CommunityAdapter adapter;
    private TextView txtRange;
    private View txtEmpty;

    /**
     * The smart button is stored as a Serializable argument, so onCreate reads it back again when
     * the fragment is recreated.
     */
    public static RecurringFragment newInstance(String type, SmartButtonModel.SmartButton smartButton) {
        RecurringFragment fragment = new RecurringFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        args.putSerializable(ARG_SMART_BUTTON, smartButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments both fields stay null: the title becomes null and the listing is not
        // tied to a smart button.
        if (getArguments() != null) {
            type = getArguments().getString(ARG_TYPE);
            smartButton = (SmartButtonModel.SmartButton) getArguments().getSerializable(ARG_SMART_BUTTON);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recurring, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtRange = (TextView) view.findViewById(R.id.recurring_tv_range);
        txtEmpty = view.findViewById(R.id.recurring_tv_empty);
        adapter = new CommunityAdapter(getActivity(), this);
        ((ListView) view.findViewById(R.id.recurring_lv_events)).setAdapter(adapter);
        // The view is made anew when CalenderFragment is popped, so its range applies then.
        applyRange();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).showLogoTitle(false);
        // A non-empty smart button title takes priority; otherwise the type string given to
        // newInstance is shown.
        setTitle(smartButton != null && !TextUtils.isEmpty(smartButton.getTitle()) ? smartButton.getTitle() : type);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_community, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search opens CalenderFragment on top of this screen; when it is popped,
        // onViewCreated runs again and applyRange picks up whatever range it stored.
        if (item.getItemId() == R.id.menu_community_search) {
            pushFragment(CalenderFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the listing within the range CalenderFragment stored, or unrestricted when none is.
     */
    private void applyRange() {
        String start = CalenderFragment.getDateInPreference(getContext(), CalenderFragment.START_DATE);
        String end = CalenderFragment.getDateInPreference(getContext(), CalenderFragment.END_DATE);
        // No lower bound is given for the start, so storedDay tries the current year, then the
        // next, then the previous one.
        Calendar startDay = storedDay(start, null);
        // The end is looked for only in the start's year and the following one, so a range that
        // runs over the turn of the year still ends after it starts.
        Calendar endDay = storedDay(end, startDay);
        // Both days must resolve; if either is missing or unparsable, the label is hidden and the
        // listing is loaded without bounds.
        if (startDay != null && endDay != null) {
            SimpleDateFormat display = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            txtRange.setText(getString(R.string.events_dates_range, display.format(startDay.getTime()), display.format(endDay.getTime())));
            txtRange.setVisibility(View.VISIBLE);
            // Locale.US keeps the digits ASCII, which the server bounds and the string comparison
            // in getEvents both rely on.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            getEvents(iso.format(startDay.getTime()), iso.format(endDay.getTime()));
        } else {
            txtRange.setVisibility(View.GONE);
            getEvents(null, null);
        }
    }

    private void getEvents(final String startDate, final String endDate) {
        final MainActivity parentActivity = (MainActivity) getActivity();
        // The busy indicator starts before the request is queued, on the activity that also
        // receives the callback.
        parentActivity.startIndicator();
        Map<String, String> params = new HashMap<>();
        if (smartButton != null && smartButton.getId() != null)
            params.put("smart_button_id", String.valueOf(smartButton.getId()));
        // applyRange passes either both bounds or neither, so end_date is sent only together with
        // start_date.
        if (startDate != null) {
            params.put("start_date", startDate);
            params.put("end_date", endDate);
        }
        ApiClient.getClient().create(ApiInterface.class).getEventListing(params)
                .enqueue(new ApiCallback<EventsResponse>(parentActivity) {
                    @Override
                    public void onSuccess(EventsResponse response) {
                        // The response can arrive after the fragment has been removed; its views
                        // and adapter are then left alone.
                        if (!isAdded())
                            return;
                        List<Event> events = new ArrayList<>();
                        // A null response or a null events list leaves the list empty, which shows
                        // the empty text.
                        if (response != null && response.events != null) {
                            // Events with no date pass the filter. Dated events pass only when
                            // start <= date <= end, so an event on the end day itself is kept.
                            for (Event event : response.events) {
                                // yyyy-MM-dd strings compare in date order.
                                if (startDate == null || TextUtils.isEmpty(event.date)
                                        || (event.date.compareTo(startDate) >= 0 && event.date.compareTo(endDate) <= 0))
                                    events.add(event);
                            }
                        }
                        // The adapter always receives a new list, even when it is empty, so the
                        // old rows are replaced.
                        adapter.setEvents(events);
                        txtEmpty.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Turns a stored "EEEE\nMMMM dd" day into a date: the year (this, next or last one; for the
     * end, the start's or the next one) whose weekday matches the stored one. Null when nothing is
     * stored.
     */
    private static Calendar storedDay(String text, Calendar notBefore) {
        // Text without a newline cannot match STORED_FORMAT, so it is treated as nothing stored.
        if (TextUtils.isEmpty(text) || !text.contains("\n"))
            return null;
        Calendar parsed = Calendar.getInstance();
        try {
            // The pattern has no year, so only the month and day of parsed are used later; its
            // year is ignored.
            parsed.setTime(new SimpleDateFormat(STORED_FORMAT, Locale.getDefault()).parse(text));
        } catch (ParseException e) {
            return null;
        }
        // The weekday name before the newline is what decides between the candidate years.
        String weekday = text.substring(0, text.indexOf('\n'));
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        // The base year is the start day's year when resolving an end, and the current year
        // otherwise.
        int year = (notBefore != null ? notBefore : Calendar.getInstance()).get(Calendar.YEAR);
        // For example, with a current year Y and no start, the order is Y, Y+1, Y-1; for an end,
        // it is the start's year, then the next.
        int[] years = notBefore != null ? new int[]{year, year + 1} : new int[]{year, year + 1, year - 1};
        Calendar day = Calendar.getInstance();
        // Cleared so the returned date carries only year, month and day, without the current time
        // of day.
        day.clear();
        for (int candidate : years) {
            // Calendar is lenient, so a 29 February in a year without one becomes 1 March and is
            // checked as that date.
            day.set(candidate, parsed.get(Calendar.MONTH), parsed.get(Calendar.DAY_OF_MONTH));
            // Formatting and parsing both use the default locale, so the weekday names are
            // compared in the same language.
            if (weekdayFormat.format(day.getTime()).equalsIgnoreCase(weekday))
                return day;
        }
        // If no candidate year has the stored weekday, the base year is used; day is set again
        // because the loop left it on the last candidate.
        day.set(year, parsed.get(Calendar.MONTH), parsed.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    @Override
    public void onBtnMoreClicked(Event event) {
        // An event without an id cannot open a detail screen, so the click is ignored.
        if (event == null || event.id == null)
            return;
        final Fragment fragment = EventDetailFragment.forEvent(event);
        // The detail fragment is built now and pushed later from the posted Runnable; declaring it
        // final lets the anonymous class capture it.
        post(new Runnable() {
            @Override
            public void run() {
                pushFragment(fragment);
            }
        });
    }
}
