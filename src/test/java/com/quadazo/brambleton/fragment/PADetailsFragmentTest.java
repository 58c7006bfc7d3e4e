/*
 * Tests the place and club details screen. Its static helpers find shown text anywhere in the
 * window, read a label inside one fragment, and fetch a visible fragment by its class-name tag,
 * and other tests reuse them. Place 1 is checked for directions and reservation, club 11 for
 * leaving and rejoining, and club 12 for a join that waits for approval.
 */
package com.quadazo.brambleton.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;

public class PADetailsFragmentTest extends AppTestSupport {

    /** The shown TextView whose text is exactly text, or null. */
    static TextView textView(View view, String text) {
        // A hidden view prunes its subtree. contentEquals compares the text as a CharSequence
        // without converting it first, and the first depth-first match is returned.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static TextView shown(MainActivity main, String text) {
        // Searching from the decor view covers the whole window, so text in the action bar counts
        // too.
        TextView view = textView(main.getWindow().getDecorView(), text);
        assertNotNull("not shown: " + text, view);
        return view;
    }

    static String label(Fragment fragment, int id) {
        // Looks the id up only inside this fragment's view, so views with the same id in other
        // fragments on the stack are not read.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <F extends Fragment> F top(MainActivity main, Class<F> type) {
        // This relies on fragments being added with their simple class name as tag. The cast is
        // unchecked, so a fragment of another type under that tag would fail only where the caller
        // uses it.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        assertNotNull(type.getSimpleName() + " not shown", fragment);
        assertTrue(fragment.isVisible());
        return (F) fragment;
    }

    @Test
    public void placeDetailsDirectionsAndReserve() {
        signInAlice();
        MainActivity main = startMain();
        // Place 1 in the parks and amenities category is the Community Pool.
        PADetailsFragment details = show(main, PADetailsFragment.newInstance(1, app.getString(R.string.parks_amp_amenities)));

        assertEquals("Community Pool", label(details, R.id.fragment_pa_details_tv_name));
        assertEquals("100 Brambleton Plaza", label(details, R.id.fragment_pa_details_tv_address));
        assertTrue(label(details, R.id.fragment_pa_details_tv_hours).contains("Monday: 08:00 - 12:00"));
        shown(main, "Call the pool");
        // Takes one started-activity intent off the queue, so the read after Directions returns
        // the map intent.
        nextStartedActivity();

        click(shown(main, "Directions"));
        Intent map = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The query carries the place's latitude and longitude, separated by a comma.
        assertEquals("http://maps.google.com/maps?q=39.026,-77.539", map.getDataString());

        click(shown(main, "Reserve"));
        // Reserve must open the single-date calendar.
        top(main, CalenderFragmentSingle.class);
    }

    @Test
    public void clubMembershipIsCancelledAndRequested() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        PADetailsFragment running = show(main, PADetailsFragment.newInstance(11, app.getString(R.string.clubs)));
        // Club 11 starts with an active membership. Leaving hides the status line, and joining
        // again is active at once.
        assertEquals("Membership: active", label(running, R.id.fragment_pa_details_tv_status));

        click(shown(main, "Leave club"));
        assertEquals("Your membership has been cancelled.", toast());
        assertEquals(View.GONE, running.getView().findViewById(R.id.fragment_pa_details_tv_status).getVisibility());

        click(shown(main, "Join club"));
        assertEquals("Membership: active", toast());
        shown(main, "Leave club");

        // club 12 approves members by hand
        PADetailsFragment book = show(main, PADetailsFragment.newInstance(12, app.getString(R.string.clubs)));
        click(shown(main, "Join club"));
        assertEquals("Membership: pending", toast());
        assertEquals("Membership: pending", label(book, R.id.fragment_pa_details_tv_status));
        // The backend must agree that the request is pending and not active.
        assertEquals("pending", api("GET", "clubs/12", ALICE, null).getAsJsonObject("club")
                .getAsJsonObject("relationship").get("membership_status").getAsString());
    }
}
