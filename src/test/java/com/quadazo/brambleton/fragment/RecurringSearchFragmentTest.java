/*
 * Covers the reservation screen, where the user adds neighbours, changes the guest count or ticket
 * counts, and then confirms. inRow climbs from a label to the row holding a given control, count
 * reads that row's counter, press clicks and settles, and search types into the neighbour search
 * box. rows lists the summary shown after the first Confirm Reservation tap. Results are read back
 * from the server with another user's token, and the @After hook resets billing to unpaid.
 */
package com.quadazo.brambleton.fragment;

import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.find;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.tap;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.stripe.android.TestCustomers;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RecurringSearchFragmentTest extends AppTestSupport {

    /**
     * The toast shown when one more person would pass the party's limit.
     */
    private static final String MAX = "Maximum number of reservations reached.";

    @After
    public void noCard() {
        TestCustomers.unpaid();
    }

    /** The view with the given id in the row (parent) of the view that reads label. */
    private static View inRow(MainActivity main, String label, int id) {
        // Returns the nearest ancestor of the label that holds the id, so the control belongs to
        // the same row as the label and not to another row.
        View row = find(main, label);
        while (row.findViewById(id) == null)
            row = (View) row.getParent();
        return row.findViewById(id);
    }

    /**
     * Reads the counter in the row labelled with that ticket name.
     */
    private static String count(MainActivity main, String ticket) {
        return ((TextView) inRow(main, ticket, R.id.txtCount)).getText().toString();
    }

    private static void press(View view) {
        view.performClick();
        settle();
    }

    private static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        // Each row becomes its name, plus " / " and its detail only when the detail view is shown;
        // a ticket row reads, for example, "Standard / Tickets: 1".
        ViewGroup list = (ViewGroup) main.findViewById(R.id.fragment_un_following_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView detail = row.findViewById(R.id.row_recurring_search_tv_detail);
            rows.add(((TextView) row.findViewById(R.id.row_recurring_search_tv_name)).getText()
                    + (detail.isShown() ? " / " + detail.getText() : ""));
        }
        return rows;
    }

    /**
     * Read with another user's token, so it shows the seats left and the relationship as the
     * server stored them after the reservation.
     */
    private static JsonObject firstOccurrence() throws Exception {
        return api("GET", "events/5", "test-token-bob", null).getAsJsonObject("event")
                .getAsJsonArray("occurrences").get(0).getAsJsonObject();
    }

    /**
     * Unlike PaymentFragmentTest.payment, this searches the top fragment's child fragment manager,
     * where the dialog opened from this screen is held.
     */
    private static PaymentFragment payment(MainActivity main) {
        return (PaymentFragment) top(main).getChildFragmentManager().findFragmentByTag("PaymentFragment");
    }

    private static void search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.fragment_search_pa_edt_search)).setText(text);
        settle();
    }

    @Test
    public void guestCounterAndSelectionLimitsOfAnOccurrence() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        // Read before reserving so the last check can compare: if 10 are left now, 7 must be left
        // after the three-person party.
        int left = firstOccurrence().get("reservations_left").getAsInt();
        show(main, RecurringDetailFragment.newInstance(5));
        tap(main, "Enroll");
        tap(main, "Reserve");
        View counter = main.findViewById(R.id.relCount);
        TextView people = counter.findViewById(R.id.txtCount);
        // The count starts at 1, counting the user alone.
        assertEquals("1", people.getText().toString());

        search(main, "bob");
        // Adding a neighbour removes them from the search results and raises the count from 1 to
        // 2.
        press(inRow(main, "Bob Harris", R.id.row_recurring_search_btn_add));
        assertNull(find(main, "Bob Harris"));
        assertEquals("2", people.getText().toString());
        // at most max_spots (3) people
        press(counter.findViewById(R.id.imgPlus));
        assertEquals("3", people.getText().toString());
        press(counter.findViewById(R.id.imgPlus));
        assertEquals("3", people.getText().toString());
        assertEquals(MAX, toast());
        // a guest's place may go to a selected neighbour, and then the party is full
        search(main, "frank");
        press(inRow(main, "Frank Lee", R.id.row_recurring_search_btn_add));
        assertNull(find(main, "Frank Lee"));
        // The neighbour takes the guest's place, so the count stays at 3.
        assertEquals("3", people.getText().toString());
        // Clears the earlier identical toast, so the next check proves a new toast was shown.
        ShadowToast.reset();
        press(counter.findViewById(R.id.imgPlus));
        assertEquals("3", people.getText().toString());
        assertEquals(MAX, toast());

        // The first tap shows the summary rows and the second sends the reservation.
        tap(main, "Confirm Reservation");
        assertEquals(List.of("Alice Walker", "Bob Harris", "Frank Lee", "Participant / Tickets: 1"), rows(main));
        tap(main, "Confirm Reservation");
        assertEquals("Your reservation is confirmed", toast());
        assertTrue(top(main) instanceof RecurringDetailFragment);
        JsonObject occurrence = firstOccurrence();
        assertTrue(occurrence.getAsJsonObject("relationship").get("is_reserved").getAsBoolean());
        // Three seats are taken: the user and the two neighbours.
        assertEquals(left - 3, occurrence.get("reservations_left").getAsInt());
    }

    @Test
    public void singleEventCountsTheUserAndEachNeighbour() {
        signInAlice();
        MainActivity main = startMain();
        // For a single event, each neighbour also counts as a person: 1 for the user plus 1
        // neighbour gives 2.
        show(main, EventDetailFragment.newInstance(2));
        tap(main, "Reserve");
        TextView people = main.findViewById(R.id.relCount).findViewById(R.id.txtCount);
        search(main, "carol");
        press(inRow(main, "Carol Nguyen", R.id.row_recurring_search_btn_add));
        assertEquals("2", people.getText().toString());
    }

    @Test
    public void ticketsAndGuestsMakeTheAmountAndTheSeats() throws Exception {
        signInAlice();
        TestCustomers.withVisa4242();
        MainActivity main = startMain();
        show(main, EventDetailFragment.newInstance(3));
        tap(main, "Reserve");
        // Event 3's payment dialog leads to this screen, starting with 1 Standard ticket and 0
        // driver tickets.
        tap(PaymentFragmentTest.payment(main).getView(), "Reserve");
        assertTrue(top(main) instanceof RecurringSearchFragment);
        assertEquals("1", count(main, "Standard"));
        assertEquals("0", count(main, "Designated driver"));

        search(main, "bob");
        press(inRow(main, "Bob Harris", R.id.row_recurring_search_btn_add));
        // Driver: plus, plus, minus goes 0, 1, 2, 1; the minus on Standard leaves it at 1.
        press(inRow(main, "Designated driver", R.id.imgPlus));
        press(inRow(main, "Designated driver", R.id.imgPlus));
        press(inRow(main, "Designated driver", R.id.imgMinus));
        press(inRow(main, "Standard", R.id.imgMinus));
        assertEquals("1", count(main, "Standard"));
        assertEquals("1", count(main, "Designated driver"));

        tap(main, "Confirm Reservation");
        assertEquals(List.of("Alice Walker", "Bob Harris", "Standard / Tickets: 1", "Designated driver / Tickets: 1"), rows(main));
        tap(main, "Confirm Reservation");
        // 2500 for Alice's and for Bob's Standard ticket, 1000 for the driver
        assertEquals("$60.00", ((TextView) payment(main).getView().findViewById(R.id.fragment_payment_tv_amount)).getText().toString());
        // The total is 2500 + 2500 + 1000 = 6000 cents, shown as $60.00. Paying it confirms the
        // reservation and returns to the event detail.
        tap(payment(main).getView(), "Reserve");
        assertEquals("Your reservation is confirmed", toast());
        assertTrue(top(main) instanceof EventDetailFragment);
        JsonObject asBob = api("GET", "events/3", "test-token-bob", null).getAsJsonObject("event");
        assertTrue(asBob.getAsJsonObject("relationship").get("is_reserved").getAsBoolean());
        // The server holds 3 reserved tickets: the two Standard tickets and the driver ticket.
        assertEquals(3, asBob.get("current_reservation").getAsInt());
    }

    @Test
    public void aViewMadeAgainKeepsTheTickets() {
        signInAlice();
        MainActivity main = startMain();
        show(main, EventDetailFragment.newInstance(2));
        tap(main, "Reserve");
        // a screen over it and back: its view is made again
        assertEquals("1", count(main, "Adult"));
        show(main, SettingFragment.newInstance());
        main.onBackPressed();
        settle();
        // The Adult count is still 1 after the view is made again.
        assertEquals("1", count(main, "Adult"));
    }
}
