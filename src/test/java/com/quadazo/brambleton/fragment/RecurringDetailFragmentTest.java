/*
 * Drives the recurring-event detail screen through its subscription states and checks each screen
 * change against the server. status reads the event's subscription status through
 * EventDetailFragmentTest.relationship, and firstOccurrence reads the relationship of the event's
 * first occurrence. Both therefore report what the server stored, not what the screen shows.
 */
package com.quadazo.brambleton.fragment;

import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.find;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.relationship;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.tap;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;

public class RecurringDetailFragmentTest extends AppTestSupport {

    /**
     * Follows event.occurrences[0].relationship in the server's JSON; an event with no occurrences
     * makes get(0) throw.
     */
    private static JsonObject firstOccurrence(int eventId) throws Exception {
        return api("GET", "events/" + eventId, ALICE, null).getAsJsonObject("event").getAsJsonArray("occurrences")
                .get(0).getAsJsonObject().getAsJsonObject("relationship");
    }

    /**
     * An empty string means no subscription; "interested" and "active" are the other values these
     * tests see.
     */
    private static String status(int eventId) throws Exception {
        return relationship(eventId).get("subscription_status").getAsString();
    }

    @Test
    public void enrollThenReserveAndCancelAnOccurrence() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        show(main, RecurringDetailFragment.newInstance(5));
        // Before enrolling, the reserve slot reads "Enrollment Required" and is disabled, and no
        // Reserve button exists.
        assertFalse(find(main, "Enrollment Required").isEnabled());
        assertNull(find(main, "Reserve"));

        // Enrolling makes the status active, shows it on the screen, offers Leave and enables
        // Reserve.
        tap(main, "Enroll");
        assertEquals("active", status(5));
        assertEquals("Subscription: active", text(main, R.id.event_detail_tv_status));
        assertNotNull(find(main, "Leave"));
        assertTrue(find(main, "Reserve").isEnabled());

        tap(main, "Reserve");
        assertTrue(top(main) instanceof RecurringSearchFragment);
        // Confirm Reservation is tapped twice: the first tap shows the summary of who is reserved,
        // the second sends the reservation.
        tap(main, "Confirm Reservation");
        tap(main, "Confirm Reservation");
        assertEquals("Your reservation is confirmed", toast());
        assertTrue(firstOccurrence(5).get("is_reserved").getAsBoolean());
        // After confirming, the screen returns to the recurring detail, where Cancel undoes the
        // first occurrence's reservation.
        assertTrue(top(main) instanceof RecurringDetailFragment);

        tap(main, "Cancel");
        assertEquals("Reservation is canceled", toast());
        assertFalse(firstOccurrence(5).get("is_reserved").getAsBoolean());
    }

    @Test
    public void interestEnrollAndLeaveOfASubscription() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        show(main, RecurringDetailFragment.newInstance(7));
        assertNotNull(find(main, "Enrollment Required"));

        // Marking interest does not enroll, so the reserve slot still reads "Enrollment Required".
        tap(main, "Interested");
        assertEquals("interested", status(7));
        assertNotNull(find(main, "Enrollment Required"));
        tap(main, "Not interested");
        // "Not interested" clears the status to an empty string, the same as never subscribing.
        assertEquals("", status(7));

        tap(main, "Enroll");
        assertEquals("active", status(7));
        // Event 7 needs no reservation, so once enrolled its button reads "Reservation not
        // required" and stays disabled.
        assertFalse(find(main, "Reservation not required").isEnabled());
        // Leaving returns to the un-enrolled state, with both "Enrollment Required" and
        // "Interested" shown again.
        tap(main, "Leave");
        assertEquals("", status(7));
        assertNotNull(find(main, "Enrollment Required"));
        assertNotNull(find(main, "Interested"));
    }
}
