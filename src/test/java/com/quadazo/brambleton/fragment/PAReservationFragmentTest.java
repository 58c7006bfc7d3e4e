/*
 * Tests the reservation flow, reached from a place's details through Reserve and then the
 * calendar. Bob's bookings are made straight on the backend with his token before Alice opens the
 * screen, so the calendar and slot list show other people's reservations. dayCell turns calendar
 * months until a day's cell appears, and slot reads a laid-out slot button. The last test binds
 * the adapter alone to a model parsed from JSON.
 */
package com.quadazo.brambleton.fragment;

import static com.quadazo.brambleton.fragment.PADetailsFragmentTest.shown;
import static com.quadazo.brambleton.fragment.PADetailsFragmentTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.PAReservationAdapter;
import com.quadazo.brambleton.model.ReservationModel;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;

public class PAReservationFragmentTest extends AppTestSupport {

    /**
     * A second user's token, used for bookings that are not Alice's.
     */
    private static final String BOB = "test-token-bob";

    /** The calendar cell of a day, turning the months (twice forward, then back) until it shows. */
    private View dayCell(MainActivity main, LocalDate day) {
        // Cells are found by content description, and day.toString() gives the ISO yyyy-MM-dd
        // form.
        View calendar = top(main, CalenderFragmentSingle.class).getView().findViewById(R.id.fragment_calender_cv);
        for (int turn = 0; turn < 6; turn++) {
            View cell = described(calendar, day.toString());
            if (cell != null)
                return cell;
            // Turns 0 and 1 go forward and turns 2 to 5 go back. From month M that checks M, M+1,
            // M+2, M+1, M and M-1, and it fails after the sixth turn.
            click(described(calendar, turn < 2 ? "next month" : "previous month"));
        }
        throw new AssertionError("no cell for " + day);
    }

    private static View described(View view, String description) {
        // String.valueOf turns a null description into "null", so views without one just fail to
        // match instead of throwing.
        if (description.contentEquals(String.valueOf(view.getContentDescription())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The slot buttons of the reservation screen. */
    private static TextView slot(MainActivity main, int position) {
        RecyclerView slots = top(main, PAReservationFragment.class).getView().findViewById(R.id.recycler_view);
        // position indexes the laid-out RecyclerView children, not adapter positions.
        return slots.getChildAt(position).findViewById(R.id.txtTitle);
    }

    private MainActivity openCalendar(int placeId) {
        signInAlice();
        MainActivity main = startMain();
        show(main, PADetailsFragment.newInstance(placeId, app.getString(R.string.parks_amp_amenities)));
        click(shown(main, "Reserve"));
        return main;
    }

    private static void bobBooks(LocalDate day, String time) throws Exception {
        // Books place 1 for Bob with no body.
        api("POST", "places/1/reservations/" + day + "/" + time, BOB, null);
    }

    @Test
    public void autoApprovedSlotIsReservedAndCancelled() throws Exception {
        LocalDate day = LocalDate.now().plusDays(1);
        LocalDate full = LocalDate.now().plusDays(2);
        bobBooks(day, "10:00");
        // Every slot in the day-after-tomorrow timetable is booked, so that day has nothing left
        // to reserve.
        for (JsonElement s : api("GET", "places/1/reservations/" + full + "/timetable", BOB, null).getAsJsonArray("time_slots"))
            bobBooks(full, s.getAsJsonObject().get("time").getAsString());

        MainActivity main = openCalendar(1);
        // The fully booked day must be disabled in the calendar.
        assertFalse(dayCell(main, full).isEnabled());
        click(dayCell(main, day));

        TextView first = slot(main, 0);
        assertTrue(first.getText().toString(), first.getText().toString().startsWith("Reserve "));
        click(first);
        // Place 1 approves at once, so the approval message is shown and the slot turns into a
        // Cancel button.
        assertEquals(app.getString(R.string.reservationApproved), toast());
        TextView booked = slot(main, 0);
        assertTrue(booked.getText().toString().startsWith("Cancel "));
        assertTrue(booked.isEnabled());

        // Bob's slot: its time only, locked
        TextView others = slot(main, day.getDayOfWeek().getValue() >= 6 ? 1 : 2);
        assertEquals("10:00 AM - 11:00 AM", others.getText().toString());
        assertFalse(others.isEnabled());
        // A locked slot is disabled and drawn at 0.4 alpha; clicking it still gives a toast.
        assertEquals(0.4f, others.getAlpha(), 0.01f);
        click(others);
        assertEquals("You cannot cancel this reservation", toast());

        click(booked);
        assertEquals(app.getString(R.string.reservationCanceled), toast());
        assertTrue(slot(main, 0).getText().toString().startsWith("Reserve "));
        // With Alice's token the place lists no reservations after her cancel, even though Bob's
        // bookings remain.
        assertEquals(0, api("GET", "places/1", ALICE, null).getAsJsonObject("place").getAsJsonArray("reservations").size());
    }

    @Test
    public void pendingSlotOnAnOpenDayStaysCancelable() throws Exception {
        MainActivity main = openCalendar(2);
        LocalDate day = LocalDate.now().plusDays(1);
        // Moves forward from tomorrow to the next Tuesday.
        while (day.getDayOfWeek() != DayOfWeek.TUESDAY)
            day = day.plusDays(1);
        // the tennis courts are closed on Tuesdays
        assertFalse(dayCell(main, day).isEnabled());
        click(dayCell(main, day.plusDays(1)));

        click(slot(main, 0));
        // A booking at place 2 uses the plain success message rather than the approval message,
        // and the server keeps it pending.
        assertEquals(app.getString(R.string.reservationSucess), toast());
        TextView pending = slot(main, 0);
        assertTrue(pending.getText().toString().startsWith("Cancel "));
        assertTrue(pending.isEnabled());
        assertEquals("pending", api("GET", "places/2", ALICE, null).getAsJsonObject("place")
                .getAsJsonArray("reservations").get(0).getAsJsonObject().get("state").getAsString());
    }

    @Test
    public void approvedSlotThatCannotBeCancelledIsLocked() {
        // One booked slot whose reservation is approved but has is_cancelable false; no activity
        // or backend is involved.
        ReservationModel model = new Gson().fromJson("{\"date\":\"2030-01-07\",\"time_slots\":[{\"time\":\"08:00\","
                + "\"desc\":\"8:00 AM - 9:00 AM\",\"state\":\"booked\",\"reservation\":{\"state\":\"approved\",\"is_cancelable\":false}}]}",
                ReservationModel.class);
        PAReservationAdapter adapter = new PAReservationAdapter(app, model, "1");
        // A one-element array so the anonymous listener can record that it was called.
        final boolean[] called = {false};
        adapter.setListner(new PAReservationAdapter.Reserveparkbydate() {
            public void reserveParkbydate(String parkid, String date, String time) {
                called[0] = true;
            }

            public void CancelReservationofPark(String parkid, String date, String time) {
                called[0] = true;
            }

            public void replacefragment() {
            }
        });
        // A bare FrameLayout is the parent, with view type 0.
        PAReservationAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        // The title is "Approved " followed by the slot's desc, and the button is disabled.
        assertEquals("Approved 8:00 AM - 9:00 AM", holder.title.getText().toString());
        assertFalse(holder.title.isEnabled());
        holder.title.performClick();
        assertEquals("You cannot cancel this reservation", toast());
        // The click gives the toast without calling either listener method or opening a dialog.
        assertFalse(called[0]);
        assertNull(dialogMessage());
    }
}
