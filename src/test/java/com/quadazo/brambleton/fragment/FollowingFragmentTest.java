/*
 * Robolectric UI tests of the following screen, run as Alice against the test backend. The screen
 * and its search screen are read through the name text of each laid-out list row. Follow state is
 * checked on the backend through aliceFollows, so a change in the list is matched by a change on
 * the server. openNeighbours must run first in each test because it sets the main field the
 * assertions read.
 */
package com.quadazo.brambleton.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FollowingFragmentTest extends AppTestSupport {

    /** The names of the rows a list shows. */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Only list children are read, which are the rows currently laid out and not every adapter
        // item, so a row scrolled out of view would be missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.row_following_user_tv_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first laid-out row whose name text equals name exactly.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.row_following_user_tv_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        // Failing with the names that were shown makes a missing row report what the list held,
        // instead of a null pointer later in the test.
        throw new AssertionError(name + " not in " + rows(list));
    }

    /** Whether Alice follows the user, as the backend says. */
    static boolean aliceFollows(int id) throws Exception {
        // A missing user or is_followed member makes this throw rather than return false.
        return api("GET", "users/" + id, ALICE, null).getAsJsonObject("user").get("is_followed").getAsBoolean();
    }

    /**
     * Null until openNeighbours runs.
     */
    private MainActivity main;

    /**
     * Shows a new FollowingFragment in the started MainActivity and returns that fragment's list
     * view, found through the activity.
     */
    private ListView openNeighbours() {
        signInAlice();
        main = startMain();
        show(main, FollowingFragment.newInstance());
        return main.findViewById(R.id.fragment_following_listview);
    }

    @Test
    public void showsFollowedNeighboursAndTheRowOpensTheProfile() {
        ListView list = openNeighbours();
        // Bob is the only followed neighbour, so the list is not empty and the empty-list hint
        // stays hidden.
        assertEquals(List.of("Bob Harris"), rows(list));
        assertEquals("1 Follower", ((TextView) row(list, "Bob Harris").findViewById(R.id.row_following_user_tv_followers)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.txtUserHint).getVisibility());

        // The click target is the row's list_item view; it must open NeighborDetailFragment, found
        // by that tag, filled with Bob's data.
        click(row(list, "Bob Harris").findViewById(R.id.list_item));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("NeighborDetailFragment").isVisible());
        assertEquals("Bob", text(main, R.id.txtFirstName));
        assertEquals("bob@example.com", text(main, R.id.txtEmail));
    }

    @Test
    public void swipeUnfollowShowsTheHintAndPullToRefreshReloads() throws Exception {
        ListView list = openNeighbours();
        // Bob is user 2, so the unfollow is checked both on the server and as an empty list with
        // the hint shown.
        click(row(list, "Bob Harris").findViewById(R.id.row_following_user_tv_unfollow));
        assertFalse(aliceFollows(2));
        assertTrue(rows(list).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtUserHint).getVisibility());

        // Alice follows Carol elsewhere (another device); the pull brings her in
        api("POST", "users/3/toggle_following", ALICE, "{}");
        // The refresh is driven by calling onRefresh directly instead of a swipe, and the list is
        // read only after settle().
        FollowingFragment fragment = (FollowingFragment) main.getSupportFragmentManager().findFragmentByTag("FollowingFragment");
        fragment.onRefresh();
        settle();
        assertEquals(List.of("Carol Nguyen"), rows(list));
        assertEquals(View.GONE, main.findViewById(R.id.txtUserHint).getVisibility());
        // The refresh spinner must be stopped once the reload has finished.
        assertFalse(((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.fragment_following_refresh_layout)).isRefreshing());
    }

    @Test
    public void searchFiltersOthersByFirstNameAndFollowsThePickedOne() throws Exception {
        ListView following = openNeighbours();
        // The search menu item opens the search screen, whose list holds the neighbours Alice does
        // not follow.
        shadowOf(main).clickMenuItem(R.id.menu_community_search);
        settle();
        EditText search = main.findViewById(R.id.fragment_search_pa_edt_search);
        ListView others = main.findViewById(R.id.fragment_un_following_listview);
        // the others are the searchable neighbours Alice does not follow
        assertEquals(List.of("Carol Nguyen", "Frank Lee"), rows(others));

        // Each case is a query followed by the rows it must leave. "fR" keeps Frank, so case is
        // ignored. "a" keeps both names. "Nguyen" keeps none, because only first names are
        // matched. "" brings both back, so clearing a filter resets the list.
        String[][] cases = {{"fR", "Frank Lee"}, {"a", "Carol Nguyen", "Frank Lee"}, {"Nguyen"}, {"", "Carol Nguyen", "Frank Lee"}, {"car", "Carol Nguyen"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            settle();
            // subList(1, length) drops the query and leaves the expected rows; for {"Nguyen"} that
            // gives an empty list.
            assertEquals("filter " + c[0], List.of(c).subList(1, c.length), rows(others));
        }

        // Picking Carol (user 3) follows her and returns to the following screen, which now lists
        // her after Bob.
        click(row(others, "Carol Nguyen").findViewById(R.id.list_item));
        assertTrue(aliceFollows(3));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FollowingFragment").isVisible());
        assertEquals(List.of("Bob Harris", "Carol Nguyen"), rows(following));
    }
}
