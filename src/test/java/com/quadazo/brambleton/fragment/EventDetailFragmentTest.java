/*
 * Opens EventDetailFragment in MainActivity for events from the test backend, taps buttons by
 * their visible text and checks toasts, intents, the fragment on top and the event's relationship
 * stored on the backend. find() searches the view tree depth-first, and tap() clicks the nearest
 * clickable ancestor of the matching text, then settles. The tests cover reserving and cancelling,
 * the ticket link, a fully reserved event, claiming an offer, a paid event opening the payment
 * dialog, and the directions and calendar intents.
 */
package com.quadazo.brambleton.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class EventDetailFragmentTest extends AppTestSupport {

    /** The shown view whose text is exactly text, or null. */
    static View find(View root, String text) {
        // isShown is true only when the view and all its parents are visible. The first match in
        // child order is returned.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static View find(MainActivity main, String text) {
        return find(main.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view reads " + text, view);
        // Climbs from the matching label to the nearest parent that has a click listener, since
        // the label itself often doesn't have one. If no parent has one, the outermost view
        // reached is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static void tap(MainActivity main, String text) {
        tap(main.getWindow().getDecorView(), text);
    }

    static Fragment top(MainActivity main) {
        // The fragment in the full-screen container, which is the screen on top.
        return main.getSupportFragmentManager().findFragmentById(main.getFullContainerId());
    }

    static JsonObject relationship(int eventId) throws Exception {
        // The event's relationship for ALICE, read straight from the backend.
        return api("GET", "events/" + eventId, ALICE, null).getAsJsonObject("event").getAsJsonObject("relationship");
    }

    @Test
    public void reserveButtonReservesThenCancels() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        show(main, EventDetailFragment.newInstance(2));
        assertEquals("Summer Block Party", text(main, R.id.event_detail_tv_name));
        assertNotNull(find(main, "Block party photos"));

        // Reserve opens a search screen first. "Confirm Reservation" is tapped twice before the
        // toast appears, and the detail screen is back on top afterwards.
        tap(main, "Reserve");
        assertTrue(top(main) instanceof RecurringSearchFragment);
        tap(main, "Confirm Reservation");
        tap(main, "Confirm Reservation");
        assertEquals("Your reservation is confirmed", toast());
        assertTrue(relationship(2).get("is_reserved").getAsBoolean());
        assertTrue(top(main) instanceof EventDetailFragment);
        assertEquals("Reserved", text(main, R.id.event_detail_tv_status));

        // Cancelling clears is_reserved on the backend and brings the Reserve button back.
        tap(main, "Cancel reservation");
        assertEquals("Reservation is canceled", toast());
        assertFalse(relationship(2).get("is_reserved").getAsBoolean());
        assertNotNull(find(main, "Reserve"));
    }

    @Test
    public void reserveRulesTicketUrlFullOfferAndPayment() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        show(main, EventDetailFragment.newInstance(8));
        // This event has a ticket link, so the button opens it in a browser with ACTION_VIEW and
        // doesn't reserve.
        tap(main, "Get tickets");
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://tickets.example.com/lakeside", browser.getDataString());

        // Frank takes the last 38 of the block party's 40 places.
        api("POST", "events/2/reservation", "test-token-frank", "{\"guest_ids\":[],\"spots\":{\"Adult\":38}}");
        show(main, EventDetailFragment.newInstance(2));
        tap(main, "Reserve");
        assertEquals("Sorry, Event is fully reserved", toast());
        assertTrue(top(main) instanceof EventDetailFragment);

        EventDetailFragment offer = show(main, EventDetailFragment.newInstance(4));
        // The offer is claimed by calling reserveEvent directly rather than by tapping. settle()
        // lets the backend call finish before the toast and status are checked.
        offer.reserveEvent();
        settle();
        assertEquals("Thank you for claiming this offer", toast());
        assertTrue(relationship(4).get("is_claimed").getAsBoolean());
        assertEquals("Claimed", text(main, R.id.event_detail_tv_status));

        show(main, EventDetailFragment.newInstance(3));
        // This event needs payment: Reserve shows the PaymentFragment dialog above the detail
        // screen instead of opening a new screen.
        tap(main, "Reserve");
        PaymentFragment payment = (PaymentFragment) main.getSupportFragmentManager().findFragmentByTag("PaymentFragment");
        assertTrue(payment.getDialog().isShowing());
        assertTrue(top(main) instanceof EventDetailFragment);
    }

    @Test
    public void directionsAndCalendarIntents() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        show(main, EventDetailFragment.newInstance(2));
        tap(main, "Directions");
        Intent map = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Only the maps query prefix is checked, since the rest of the link depends on the event's
        // place.
        assertTrue(map.getDataString(), map.getDataString().startsWith("http://maps.google.com/maps?q="));

        tap(main, "Add to calendar");
        Intent calendar = nextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Summer Block Party", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The expected start and end are the event's date at 17:00 and 21:00, parsed in the
        // default locale and time zone and compared as epoch milliseconds.
        String date = api("GET", "events/2", ALICE, null).getAsJsonObject("event").get("date").getAsString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        assertEquals(format.parse(date + " 17:00").getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(format.parse(date + " 21:00").getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }
}
