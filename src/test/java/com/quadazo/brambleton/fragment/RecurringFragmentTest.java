/*
 * Checks the upcoming-events listing and the calendar that narrows it to a date range. openListing
 * signs in, takes "today" from the server's date for event 1 so ranges line up with the seeded
 * events, and opens the listing. openCalendar opens the calendar from the search menu item, and
 * dayCell finds a day by its content description, paging forward through months. The listing is
 * read from the adapter's events through names, and the range label is compared with the text that
 * range builds.
 */
package com.quadazo.brambleton.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.find;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.tap;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.top;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.CommunityAdapter;
import com.quadazo.brambleton.model.Event;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecurringFragmentTest extends AppTestSupport {

    /**
     * Set only by openListing, so every test calls that first; all day offsets below count from
     * it.
     */
    private LocalDate today;

    private MainActivity openListing() throws Exception {
        signInAlice();
        // Every range is anchored on event 1's date from the server, parsed as an ISO yyyy-MM-dd
        // date.
        today = LocalDate.parse(api("GET", "events/1", ALICE, null).getAsJsonObject("event").get("date").getAsString());
        MainActivity main = startMain();
        tap(main, "Upcoming events");
        assertTrue(top(main) instanceof RecurringFragment);
        return main;
    }

    private void openCalendar(MainActivity main) {
        // Robolectric's activity shadow clicks the menu item directly, as if it were picked from
        // the action bar.
        shadowOf(main).clickMenuItem(R.id.menu_community_search);
        settle();
        assertTrue(top(main) instanceof CalenderFragment);
    }

    /** Taps a day cell of the calendar. */
    private void tapDay(MainActivity main, LocalDate day) {
        click(dayCell(main, day));
    }

    /** The day cell of the calendar (content description yyyy-MM-dd), paging months as needed. */
    private View dayCell(MainActivity main, LocalDate day) {
        ArrayList<View> cells = new ArrayList<>();
        // At most three lookups: after each miss it taps the "next month" control, so a day up to
        // two months past the shown month is found. Past that, cells stays empty and cells.get(0)
        // throws.
        for (int page = 0; page < 3 && cells.isEmpty(); page++) {
            // LocalDate.toString gives yyyy-MM-dd, the form the calendar uses as each day cell's
            // content description.
            main.getWindow().getDecorView().findViewsWithText(cells, day.toString(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (cells.isEmpty()) {
                ArrayList<View> next = new ArrayList<>();
                main.getWindow().getDecorView().findViewsWithText(next, "next month", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                click(next.get(0));
            }
        }
        return cells.get(0);
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.recurring_lv_events);
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (Event event : ((CommunityAdapter) list(main).getAdapter()).getEvents())
            names.add(event.name);
        return names;
    }

    /**
     * Builds the label the listing shows for a chosen range, with "MMM dd, yyyy" in the default
     * locale (month abbreviation, two-digit day, four-digit year) for both ends.
     */
    private String range(LocalDate from, LocalDate to) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.getDefault());
        return "Dates: " + f.format(from) + " - " + f.format(to);
    }

    @Test
    public void listingNarrowsToPickedRangeAndRowsOpenDetails() throws Exception {
        MainActivity main = openListing();
        assertTrue(names(main).contains("Lakeside Concert"));
        CommunityAdapter adapter = (CommunityAdapter) list(main).getAdapter();
        // The row is built directly through the adapter's getView, so its saved button can be read
        // whether or not that row is laid out on screen.
        int wine = names(main).indexOf("Wine Tasting Night");
        View row = adapter.getView(wine, null, list(main));
        assertEquals("Saved", ((TextView) row.findViewById(R.id.view_community_item_btn_saved)).getText().toString());

        openCalendar(main);
        // The first tap picks the start and the second picks the end; Done goes back to the
        // listing, which then holds only events in that range.
        tapDay(main, today);
        tapDay(main, today.plusDays(3));
        tap(main, "Done");
        assertTrue(top(main) instanceof RecurringFragment);
        assertEquals(range(today, today.plusDays(3)), text(main, R.id.recurring_tv_range));
        assertFalse(names(main).contains("Lakeside Concert"));
        assertFalse(names(main).contains("Wine Tasting Night"));
        assertTrue(names(main).contains("Summer Block Party"));

        // A single event opens the plain detail screen; popping it and settling returns to the
        // listing before the next tap.
        tap(main, "Summer Block Party");
        assertEquals(EventDetailFragment.class, top(main).getClass());
        assertEquals("Summer Block Party", text(main, R.id.event_detail_tv_name));
        main.popFragment();
        settle();
        // A recurring event's row opens the recurring detail screen instead.
        tap(main, "Morning Yoga");
        assertTrue(top(main) instanceof RecurringDetailFragment);
        assertEquals("Morning Yoga", text(main, R.id.event_detail_tv_name));
    }

    @Test
    public void calendarNeedsBothEndsOrdersThemAndResets() throws Exception {
        MainActivity main = openListing();
        openCalendar(main);
        // With only one day picked, Done keeps the calendar open and asks for the end date in a
        // toast.
        tapDay(main, today.plusDays(6));
        tap(main, "Done");
        assertEquals("Please select end date", toast());

        // The second day is earlier than the first, yet the range reads +4 to +6, so the ends are
        // put in order.
        tapDay(main, today.plusDays(4));
        tap(main, "Done");
        assertEquals(range(today.plusDays(4), today.plusDays(6)), text(main, R.id.recurring_tv_range));
        assertFalse(names(main).contains("Summer Block Party"));
        assertTrue(names(main).contains("Wine Tasting Night"));

        openCalendar(main);
        // Reset clears the range and returns to the listing: the range label is gone and the full
        // listing is back.
        shadowOf(main).clickMenuItem(R.id.menu_search_reset);
        settle();
        assertTrue(top(main) instanceof RecurringFragment);
        assertNull(find(main, range(today.plusDays(4), today.plusDays(6))));
        assertTrue(names(main).contains("Lakeside Concert"));
    }

    @Test
    public void reopenedCalendarSelectsTheSavedRange() throws Exception {
        MainActivity main = openListing();
        openCalendar(main);
        tapDay(main, today.plusDays(3));
        tapDay(main, today.plusDays(5));
        tap(main, "Done");
        openCalendar(main);
        // the stored range keeps its year, so its days show selected
        assertEquals(Color.WHITE, ((TextView) dayCell(main, today.plusDays(5))).getCurrentTextColor());
        tap(main, "Done");
        assertEquals(range(today.plusDays(3), today.plusDays(5)), text(main, R.id.recurring_tv_range));
    }
}
