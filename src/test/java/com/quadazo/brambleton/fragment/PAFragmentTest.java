/*
 * Tests the list screen used for places, clubs and custom menus. Rows are read by name from the
 * laid-out list, and searches go through the search screen opened from the menu, with a keyword
 * and a reservable switch. The tests cover filtering, refresh dropping the filter, each row
 * opening details of its own kind, and an empty category leaving no progress shown.
 */
package com.quadazo.brambleton.fragment;

import static com.quadazo.brambleton.fragment.PADetailsFragmentTest.label;
import static com.quadazo.brambleton.fragment.PADetailsFragmentTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PAFragmentTest extends AppTestSupport {

    private static ListView list(PAFragment fragment) {
        return fragment.getView().findViewById(R.id.fragment_pa_listview);
    }

    /** The names on the rows shown. */
    private static List<String> rows(PAFragment fragment) {
        ListView list = list(fragment);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.row_pa_tv_name)).getText().toString());
        return names;
    }

    /**
     * Must be called while a list screen is showing. It opens the search screen, fails unless that
     * screen is visible, sets both inputs and then taps search.
     */
    private void search(MainActivity main, String keyword, boolean reservable) {
        shadowOf(main).clickMenuItem(R.id.menu_community_search);
        settle();
        SearchPAFragment search = top(main, SearchPAFragment.class);
        ((EditText) search.getView().findViewById(R.id.fragment_search_pa_edt_search)).setText(keyword);
        ((CompoundButton) search.getView().findViewById(R.id.fragment_search_pa_sw_reservable)).setChecked(reservable);
        click(search.getView().findViewById(R.id.fragment_search_pa_btn_search));
    }

    @Test
    public void placesSearchFiltersAndRefreshReloads() {
        signInAlice();
        MainActivity main = startMain();
        PAFragment places = show(main, PAFragment.newInstance(app.getString(R.string.parks_amp_amenities)));
        // The unfiltered places come in this order.
        assertEquals(Arrays.asList("Community Pool", "Tennis Courts", "Brambleton Dog Park"), rows(places));

        // An upper-case keyword still matches, so the search ignores case.
        search(main, "POOL", true);
        assertEquals(Arrays.asList("Community Pool"), rows(places));

        // the search screen opens with the last values; without "reservable" the places with
        // reservable events drop out
        shadowOf(main).clickMenuItem(R.id.menu_community_search);
        settle();
        SearchPAFragment again = top(main, SearchPAFragment.class);
        // label works on the EditText because EditText is a TextView; going back closes the search
        // without running it.
        assertEquals("POOL", label(again, R.id.fragment_search_pa_edt_search));
        main.onBackPressed();
        settle();
        // All three names contain "o", so turning the switch off is what drops the pool and the
        // tennis courts.
        search(main, "o", false);
        assertEquals(Arrays.asList("Brambleton Dog Park"), rows(places));

        SwipeRefreshLayout refresh = places.getView().findViewById(R.id.fragment_pa_refresh_layout);
        // A refresh reloads the full list, dropping the filter, and stops the spinner.
        places.onRefresh();
        settle();
        assertFalse(refresh.isRefreshing());
        assertEquals(3, rows(places).size());
    }

    @Test
    public void clubsAndMenuRowsOpenTheirDetails() {
        signInAlice();
        MainActivity main = startMain();
        PAFragment clubs = show(main, PAFragment.newInstance(app.getString(R.string.clubs)));
        assertEquals(Arrays.asList("Running Club", "Book Club"), rows(clubs));
        // Child 1 is the second row, the Book Club.
        click(list(clubs).getChildAt(1));
        PADetailsFragment book = top(main, PADetailsFragment.class);
        assertEquals("Monthly reading and discussion.", label(book, R.id.fragment_pa_details_tv_description));

        // a custom menu mixes places and clubs; each row opens the details of its own kind
        PAFragment menu = show(main, PAFragment.newInstance(1, "Outdoors"));
        assertEquals("Outdoors", main.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Community Pool", "Brambleton Dog Park", "Running Club"), rows(menu));
        click(list(menu).getChildAt(0));
        PADetailsFragment pool = top(main, PADetailsFragment.class);
        // The type label tells a place from a club; the pool row must open as a place.
        assertEquals(app.getString(R.string.parks_amp_amenities), label(pool, R.id.fragment_pa_details_tv_type));
        assertEquals("Heated outdoor pool with lap lanes.", label(pool, R.id.fragment_pa_details_tv_description));
        main.onBackPressed();
        settle();
        click(list(menu).getChildAt(2));
        PADetailsFragment running = top(main, PADetailsFragment.class);
        assertEquals("Group runs on the trails every morning.", label(running, R.id.fragment_pa_details_tv_description));
        // a search in the menu keeps each row's kind
        main.onBackPressed();
        settle();
        search(main, "pool", true);
        click(list(menu).getChildAt(0));
        assertEquals(app.getString(R.string.parks_amp_amenities), label(top(main, PADetailsFragment.class), R.id.fragment_pa_details_tv_type));
        // The search-then-open path must leave no dialog showing.
        assertTrue(dialogMessage() == null);
    }

    @Test
    public void aListOfNeitherCategoryLeavesNoProgressShowing() {
        signInAlice();
        MainActivity main = startMain();
        // An empty category belongs to neither places nor clubs.
        PAFragment none = show(main, PAFragment.newInstance(""));
        View indicator = main.findViewById(R.id.fragment_activity_indicator);
        // The indicator is either absent or not visible.
        assertTrue(indicator == null || indicator.getVisibility() != View.VISIBLE);
        SwipeRefreshLayout refresh = none.getView().findViewById(R.id.fragment_pa_refresh_layout);
        none.onRefresh();
        settle();
        assertFalse(refresh.isRefreshing());
    }
}
