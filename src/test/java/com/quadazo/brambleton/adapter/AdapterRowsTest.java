/*
 * Checks the row adapters on their own, outside any screen, building their items from short JSON
 * strings. The tests cover several cases: rebinding a recycled row for an item that lacks fields,
 * binding null items, filtering the followed-users list while users are added, and opening map
 * links under a foreign default locale. The picture tests start a Picasso load, recycle the row
 * for an item with no picture, and then check the row never gets that load's bitmap. Helpers wait
 * on background work by sleeping and draining the Robolectric main looper in a bounded loop.
 */
package com.quadazo.brambleton.adapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.ChatModel;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.FollowingUser;
import com.quadazo.brambleton.model.ReservationModel;
import com.quadazo.brambleton.model.ZendeskActionModel;
import com.quadazo.brambleton.utils.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

/** Rows that adapters bind, rebind for another item, filter and open. */
public class AdapterRowsTest extends AppTestSupport {

    /**
     * Test JSON uses single quotes so it is easy to write, and they are all turned into double
     * quotes, so a value can't hold an apostrophe.
     */
    private static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json.replace('\'', '"'), type);
    }

    /**
     * Reads the text of the row's child with this id. It throws if that view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mapQueriesUsePointsWhateverTheDeviceLocale() {
        // Coordinates with fractions, so a decimal separator shows up when they are formatted.
        ChatModel.Message at = json("{'sender':'user','coords':{'lat':38.5,'lng':-77.25}}", ChatModel.Message.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The expected "38.500000,-77.250000"
        // shows that both adapters format the numbers with dots and six places whatever the
        // default locale is.
        Locale.setDefault(Locale.GERMANY);
        try {
            // The adapters are built with only an activity, since openGoogleMap needs nothing but
            // a context to start the intent.
            new ChatAdapter(activity, null, null).openGoogleMap(at);
            assertEquals("https://www.google.com/maps/?q=38.500000,-77.250000", shadowOf(activity).getNextStartedActivity().getDataString());
            new ZendeskAdapter(activity, null, null).openGoogleMap(at);
            assertEquals("https://www.google.com/maps/?q=38.500000,-77.250000", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // Puts the JVM-wide default locale back even if an assert fails, so later tests are
            // not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void nullMessageItemsBind() {
        // A list holding one null item. The test has no assert: it passes as long as creating and
        // binding the holder doesn't throw.
        ZendeskAdapter zendesk = new ZendeskAdapter(app, json("{'items':[null]}", ZendeskActionModel.class), null);
        zendesk.onBindViewHolder(zendesk.onCreateViewHolder(new FrameLayout(app), zendesk.getItemViewType(0)), 0);
        ChatAdapter chat = new ChatAdapter(app, json("{'user_request':{'messages':[null]}}", ChatModel.class), null);
        chat.onBindViewHolder(chat.onCreateViewHolder(new FrameLayout(app), chat.getItemViewType(0)), 0);
    }

    /**
     * Puts one occurrence in a mutable list and passes the other constructor arguments as they
     * are.
     */
    private DateListAdapter dates(String occurrence) {
        return new DateListAdapter(app, new ArrayList<>(List.of(json(occurrence, Event.Occurrence.class))),
                null, true, true, "recurring.fitness");
    }

    @Test
    public void occurrenceRowRebindsForOneWithoutRelationshipOrTimes() {
        ListView parent = new ListView(app);
        // A full occurrence: active subscription, not reserved, 3 places left. 07:00 and 08:00 are
        // shown on a 12-hour clock as "7:00 AM ~ 8:00 AM".
        View row = dates("{'date':'2026-12-18','time':'07:00','close_time':'08:00','reservations_left':3,"
                + "'relationship':{'subscription_status':'active','is_reserved':false}}").getView(0, null, parent);
        assertEquals("Reserve", text(row, R.id.row_tv_reserve));
        assertEquals("7:00 AM ~ 8:00 AM", text(row, R.id.row_tv_time));

        // The same row view is rebound for an occurrence that has only a date. Every field the
        // first bind set must be overwritten: the button turns into a disabled "Enrollment
        // Required", the date shows "-" and the time is blank.
        dates("{'date':'2026-12-19'}").getView(0, row, parent);
        assertEquals("Enrollment Required", text(row, R.id.row_tv_reserve));
        assertFalse(row.findViewById(R.id.row_tv_reserve).isEnabled());
        assertEquals("-", text(row, R.id.row_tv_date));
        assertEquals("", text(row, R.id.row_tv_time));
    }

    @Test
    public void slotOfAnotherStateIsShownPlainAndLocked() {
        // Two slots, one available and one closed, bound in turn into a single holder.
        PAReservationAdapter adapter = new PAReservationAdapter(app, json("{'date':'2030-01-07','time_slots':["
                + "{'time':'08:00','desc':'8:00 AM - 9:00 AM','state':'available'},"
                + "{'time':'09:00','desc':'9:00 AM - 10:00 AM','state':'closed'}]}", ReservationModel.class), "1");
        // View type 0 is passed for both positions.
        PAReservationAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Reserve 8:00 AM - 9:00 AM", holder.title.getText().toString());
        // When the closed slot is bound into the same holder, it shows only its description,
        // without the "Reserve" prefix, and the title is turned off.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("9:00 AM - 10:00 AM", holder.title.getText().toString());
        assertFalse(holder.title.isEnabled());
    }

    /**
     * Builds a user with a fixed last name. The picture may be null.
     */
    private static FollowingUser user(String firstName, boolean followed, String picture) {
        FollowingUser user = new FollowingUser();
        user.firstName = firstName;
        user.lastName = "Doe";
        user.isFollowed = followed;
        user.picture = picture;
        return user;
    }

    /**
     * Names in the order the adapter shows them. getCount and getItem read the filtered list, not
     * every user added.
     */
    private static List<String> shown(FollowingUsersAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(adapter.getItem(i).firstName);
        return names;
    }

    /**
     * Filtering runs on a worker thread and posts its result to the main looper. The loop sleeps 5
     * ms and drains the looper until the listener fires, for at most 1000 rounds (about 5 s).
     * After that it returns even if filtering hasn't finished.
     */
    private static void filter(FollowingUsersAdapter adapter, String text) throws InterruptedException {
        final boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void searchesKeepEveryAddedUserOnce() throws Exception {
        FollowingUsersAdapter adapter = new FollowingUsersAdapter(app, null);
        // "Zz" matches nobody. Ben is added while that filter is on, and clearing the filter must
        // then show Ann and Ben once each. Cid, added with no filter, must show without filtering
        // again.
        adapter.addUsers(new ArrayList<>(List.of(user("Ann", true, null))));
        filter(adapter, "Zz");
        assertEquals(List.of(), shown(adapter));
        adapter.addUsers(new ArrayList<>(List.of(user("Ben", true, null))));
        filter(adapter, "");
        assertEquals(Arrays.asList("Ann", "Ben"), shown(adapter));
        adapter.addUsers(new ArrayList<>(List.of(user("Cid", true, null))));
        assertEquals(Arrays.asList("Ann", "Ben", "Cid"), shown(adapter));
    }

    @Test
    public void followedAndUnfollowedRowsAreNotRecycledForEachOther() {
        // Ann goes in through addUsers and Ben through addUnFollowUsers, so the two rows come from
        // different lists.
        FollowingUsersAdapter adapter = new FollowingUsersAdapter(app, null);
        adapter.addUsers(new ArrayList<>(List.of(user("Ann", true, null))));
        adapter.addUnFollowUsers(new ArrayList<>(List.of(user("Ben", false, null))));
        // Two view types mean ListView only hands a recycled row to an item of the same type.
        assertEquals(2, adapter.getViewTypeCount());
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
    }

    /** The picture that request loads into another view, once there; a row's same request, if still on, gets it too. */
    private Bitmap loaded(RequestCreator request) throws InterruptedException {
        // The second view lets the test get the bitmap on its own, without depending on what the
        // row shows.
        ImageView other = new ImageView(app);
        final boolean[] done = {false};
        request.into(other, new Callback() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onError() {
                done[0] = true;
            }
        });
        // Waits at most 500 rounds of a 10 ms sleep, moving the main looper clock on by 50 ms each
        // round. The idle afterwards delivers anything still posted. The cast throws if nothing
        // was loaded.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(getMainLooper()).idle();
        return ((BitmapDrawable) other.getDrawable()).getBitmap();
    }

    private static Bitmap bitmap(View row, int id) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String picture() {
        // Each call gives a new file name from nanoTime, so Picasso's memory cache can't hand back
        // a bitmap from another test. The test backend serves it on the loopback address.
        return "http://127.0.0.1:" + BackendServer.PORT + "/api/images/row-" + System.nanoTime() + ".png";
    }

    @Test
    public void eventRowWithoutImageDropsTheLoadOfItsLastEvent() throws Exception {
        String url = picture();
        CommunityAdapter adapter = new CommunityAdapter(app, null);
        // The first event has one image resource and the second has none, so the recycled row must
        // drop the first event's load.
        adapter.addEvents(List.of(json("{'name':'Party','resources':[{'file':'" + url + "'}]}", Event.class),
                json("{'name':'Talk'}", Event.class)));
        ListView parent = new ListView(app);
        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);
        // This request is built with the same resize and scale-down options as the adapter's. If
        // the row's load were still attached, it would get this same Bitmap instance and
        // assertNotSame would fail.
        assertNotSame(loaded(Picasso.with(app).load(url).resize(1024, 720).onlyScaleDown()),
                bitmap(row, R.id.view_community_item_iv_event));
    }

    @Test
    public void userRowWithoutPictureDropsTheLoadOfItsLastUser() throws Exception {
        String url = picture();
        FollowingUsersAdapter adapter = new FollowingUsersAdapter(app, null);
        adapter.addUsers(new ArrayList<>(List.of(user("Ann", true, url), user("Ben", true, null))));
        ListView parent = new ListView(app);
        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);
        // The same check for user rows, with the options the adapter uses for avatars: 512 square,
        // scale-down only, a circle transform and ARGB_8888.
        assertNotSame(loaded(Picasso.with(app).load(url).resize(512, 512).onlyScaleDown().transform(new CircleTransform())
                .config(Bitmap.Config.ARGB_8888)), bitmap(row, R.id.row_following_user_iv_icon));
    }

    @Test
    public void nullEventAddsNoRow() {
        CommunityAdapter adapter = new CommunityAdapter(app, null);
        // A null event is skipped, so only the second event makes a row and position 0 is "Talk".
        adapter.addEvent(null);
        adapter.addEvent(json("{'name':'Talk'}", Event.class));
        assertEquals(1, adapter.getCount());
        assertEquals("Talk", text(adapter.getView(0, null, new ListView(app)), R.id.view_community_item_tv_title));
    }
}
