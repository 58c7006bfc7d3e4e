/*
 * Tests the main feed that opens first for Alice. The fragment's sticky-header list is flattened
 * into groups, each a header text followed by card names, and these are compared with the
 * backend's events/mine response used as an oracle. The second test checks the smart buttons,
 * scoping the feed to a guest experience through getMineEvents, and the details screen a button
 * opens. top, texts and find are public statics so other tests can reuse them.
 */
package com.quadazo.brambleton.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.utils.CommonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyRanchLifeFragmentTest extends AppTestSupport {

    /** The screen on top of MainActivity's stack. */
    public static Fragment top(MainActivity main) {
        // The fragment currently in the activity's full-screen container.
        return main.getSupportFragmentManager().findFragmentById(main.getFullContainerId());
    }

    /** The texts of the shown text views under view, in tree order. */
    public static List<String> texts(View view) {
        return texts(view, View.NO_ID, View.NO_ID);
    }

    /** The same, of the text views with one of the ids (NO_ID: any). */
    private static List<String> texts(View view, int id, int id2) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is pruned with its whole subtree, so text under a GONE parent
        // is never returned.
        if (view.getVisibility() != View.VISIBLE)
            return out;
        // The id filter applies only to which TextViews are collected; the recursion still walks
        // every child, so matching views nested at any depth are found. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && (id == View.NO_ID || view.getId() == id || view.getId() == id2))
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i), id, id2));
        return out;
    }

    /** The view under root whose text is text, or null. */
    public static View find(View root, String text) {
        // Unlike texts, no visibility check is made. The search is depth-first, needs an exact
        // match, and returns the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Per date group of the feed: its header text, then the names on its cards. */
    static List<List<String>> groups(MyRanchLifeFragment feed) {
        // The header and item views are built straight from the adapter with a null convertView at
        // each position, so every group is covered, not only the ones laid out on screen.
        StickyListHeadersListView list = feed.getView().findViewById(R.id.my_ranch_life_list);
        StickyListHeadersAdapter adapter = list.getAdapter();
        ListView parent = list.getWrappedList();
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> group = new ArrayList<>();
            group.add(((TextView) adapter.getHeaderView(i, null, parent).findViewById(R.id.txtHeader)).getText().toString());
            // A card can carry two name views; only those two ids are kept, so dates and other
            // labels on the card are left out.
            group.addAll(texts(adapter.getView(i, null, parent), R.id.view_feed_regular_item_tv_name, R.id.view_feed_regular_item_tv_name1));
            out.add(group);
        }
        return out;
    }

    @Test
    public void feedGroupsEventsByDateAndCardOpensDetail() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        MyRanchLifeFragment feed = (MyRanchLifeFragment) top(main);
        List<List<String>> groups = groups(feed);

        // the oracle: the same feed straight from the backend, grouped by date in date order
        TreeMap<String, List<String>> byDate = new TreeMap<>();
        for (JsonElement e : api("GET", "events/mine", ALICE, null).getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            String name = event.get("name").getAsString();
            // An alert's name must be the text at the top of group 0, ahead of the dated groups;
            // all other events are bucketed by their date string, which TreeMap keeps sorted.
            if (event.get("category").getAsString().equals("alert"))
                assertEquals(name, groups.get(0).get(0));
            else
                byDate.computeIfAbsent(event.get("date").getAsString(), k -> new ArrayList<>()).add(name);
        }
        // One extra group for the alert at index 0, which is why the dated groups are matched from
        // index 1.
        assertEquals(byDate.size() + 1, groups.size());
        int i = 1;
        for (Map.Entry<String, List<String>> date : byDate.entrySet()) {
            List<String> group = groups.get(i++);
            assertEquals(CommonUtils.getFormattedDateToDisplay(date.getKey()), group.get(0));
            // Names are compared as sets, so card order within a day is not checked and duplicate
            // names collapse.
            assertEquals(new HashSet<>(date.getValue()), new HashSet<>(group.subList(1, group.size())));
        }
        // Event 9 is absent from Alice's default feed; the next test shows it belongs only to
        // guest experience 1.
        assertFalse(groups.toString().contains("Model Home Open Day"));

        // tapping a card opens that event's detail
        StickyListHeadersListView list = feed.getView().findViewById(R.id.my_ranch_life_list);
        // The empty loop body leaves i at the group holding Summer Block Party. setSelection
        // scrolls there so its card is laid out before find walks the view tree.
        for (i = 0; i < groups.size() && !groups.get(i).contains("Summer Block Party"); i++) ;
        list.setSelection(i);
        settle();
        View card = find(list, "Summer Block Party");
        // Climbs from the name text to the card's root view, which is the one given the click.
        while (card.getId() != R.id.view_feed_regular_item_fl_parent)
            card = (View) card.getParent();
        click(card);
        assertTrue(top(main) instanceof EventDetailFragment);
        assertTrue(texts(top(main).getView()).contains("Summer Block Party"));
    }

    @Test
    public void feedSmartButtonsAndGuestExperienceReload() {
        signInAlice();
        MainActivity main = startMain();
        MyRanchLifeFragment feed = (MyRanchLifeFragment) top(main);
        RecyclerView buttons = feed.getView().findViewById(R.id.my_ranch_life_rv_smart_buttons);
        // Titles come back in tree order, so index 0 is the first button shown.
        List<String> titles = texts(buttons);
        assertEquals("Community Pool", titles.get(0));
        assertFalse(titles.contains("Book a model home tour")); // a chat-only button

        // getMineEvents(id) scopes the feed: event 9 belongs to guest experience 1 only
        feed.getMineEvents("1");
        settle();
        assertTrue(groups(feed).toString().contains("Model Home Open Day"));
        // Asking for experience 2 removes event 9 again, so each call replaces the feed's scope
        // rather than adding to it.
        feed.getMineEvents("2");
        settle();
        assertFalse(groups(feed).toString().contains("Model Home Open Day"));

        // The pool button must open that place's details screen with its description.
        click(find(buttons, "Community Pool"));
        assertTrue(top(main) instanceof PADetailsFragment);
        assertTrue(texts(top(main).getView()).contains("Heated outdoor pool with lap lanes."));
    }
}
