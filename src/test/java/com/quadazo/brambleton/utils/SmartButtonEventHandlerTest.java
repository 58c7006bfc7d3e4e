/*
 * Runs smart buttons through SmartButtonEventHandler and checks where each type leads: detail,
 * list, calendar and chat screens, user requests created on the backend, device intents, downloads
 * gated on a storage permission, scoping of the feed, and the access-code dialog. Most tests go
 * through handle(int). It pops back to the feed, fetches the feed's buttons with Alice's token,
 * picks the button or menu child with that id, runs it with the top fragment as source and returns
 * the new top. Other tests build a button from JSON, call a private handler method by reflection,
 * or push a screen themselves. main must be set before handle or top is used.
 */
package com.quadazo.brambleton.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.find;
import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.texts;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.SmartbuttonAdapter;
import com.quadazo.brambleton.fragment.*;
import com.quadazo.brambleton.hereandhounds.augmentedreality.AppuntaConstants;
import com.quadazo.brambleton.hereandhounds.augmentedreality.AugmentedRealityActivity;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.SmartButtonModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartButtonEventHandlerTest extends AppTestSupport {

    /**
     * Set by startFeed or directly by a test; handle, top and shown all read it.
     */
    private MainActivity main;

    /**
     * Signs Alice in, starts MainActivity and returns the fragment on top cast to the feed; the
     * cast fails if another screen is on top.
     */
    private MyRanchLifeFragment startFeed() {
        signInAlice();
        main = startMain();
        return (MyRanchLifeFragment) top();
    }

    private Fragment top() {
        return MyRanchLifeFragmentTest.top(main);
    }

    /** Runs the feed's seed button id (or a child of the feed's menu) from the feed; returns the screen on top. */
    private Fragment handle(int id) throws Exception {
        // Popping to the root before each call makes every button start from the same screen. That
        // keeps the back stack depth the same from one call to the next, which the chat test
        // counts on.
        main.popToRootFragment();
        settle();
        SmartButtonModel.SmartButton button = null;
        // The buttons come from the backend rather than from the screen, so the ids used in tests
        // refer to seed data. Only the top level and one level of children are searched.
        for (SmartButtonModel.SmartButton b : new Gson().fromJson(api("GET", "smart_buttons?scope=feed", ALICE, null), SmartButtonModel.class).getSmartButtons()) {
            List<SmartButtonModel.SmartButton> all = new ArrayList<>(Arrays.asList(b));
            if (b.getChildren() != null)
                all.addAll(b.getChildren());
            // When several buttons carry the same id, the last one found is used.
            for (SmartButtonModel.SmartButton c : all)
                if (c.getId() == id)
                    button = c;
        }
        // The top fragment is cast to BaseFragment to act as the source, so the cast fails if the
        // screen on top is of another type.
        handle(button, (BaseFragment) top());
        return top();
    }

    private void handle(SmartButtonModel.SmartButton button, BaseFragment source) {
        new SmartButtonEventHandler("test", main, button, source).handleEvents();
        settle();
    }

    /**
     * Lists the texts of the screen on top at the time of the call, so each call sees the latest
     * pushed fragment.
     */
    private List<String> shown() {
        return texts(top().getView());
    }

    @Test
    public void detailAndListButtonsPushTheirScreen() throws Exception {
        startFeed();
        // Each handle call is followed by a check of the pushed type, and sometimes of a line of
        // seed text shown on it.
        assertTrue(handle(100) instanceof PADetailsFragment);
        assertTrue(shown().contains("Heated outdoor pool with lap lanes."));
        assertTrue(handle(101) instanceof PADetailsFragment);
        assertTrue(shown().toString(), shown().contains("Running Club"));
        assertTrue(handle(102) instanceof EventDetailFragment);
        assertTrue(shown().contains("Summer Block Party"));
        assertTrue(handle(103) instanceof ImageGalleryFragment);
        assertTrue(handle(107) instanceof RecurringFragment);
        // a menu shows its children in a chat screen, without a request
        assertTrue(handle(109) instanceof ChatFragment);
        assertTrue(shown().containsAll(Arrays.asList("Book a model home tour", "Ask the admin", "Maintenance request", "Community guide")));
        // The user request list is still empty, which shows that the menu did not create a
        // request.
        assertEquals(0, api("GET", "user_requests", ALICE, null).getAsJsonArray("user_requests").size());
    }

    @Test
    public void reservationButtonsOpenCalendarOrReservationScreen() throws Exception {
        startFeed();
        assertTrue(handle(104) instanceof CalenderFragmentSingle); // place 1 after GET places/1
        assertTrue(handle(106) instanceof RecurringSearchFragment); // occurrence 501 of event 5
        assertTrue(handle(105) instanceof RecurringSearchFragment); // event 2 reserved from the feed
    }

    @Test
    public void chatButtonsCreateARequestThenOpenItsChat() throws Exception {
        startFeed();
        // The check below compares requests.get(0) with ChatFragment.userid, so it relies on the
        // newest request being listed first. The tour chat (110) comes last, so its screen stays
        // on top for the click after the loop.
        int[] ids = {111, 112, 113, 110};
        String[] prompts = {"Hi! Tell us what you need and an admin will answer here.",
                "Please answer a few questions. What needs fixing?", "Type a name and I will look it up.", "Which tour would you like?"};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(handle(ids[i]) instanceof ChatFragment);
            JsonArray requests = api("GET", "user_requests", ALICE, null).getAsJsonArray("user_requests");
            // Each chat button adds exactly one request: after the i-th button there are i + 1.
            assertEquals(i + 1, requests.size());
            assertEquals(requests.get(0).getAsJsonObject().get("id").getAsString(), ChatFragment.userid);
            // A single back stack entry each time shows the pop to the feed plus one pushed chat.
            assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
            assertTrue(shown().toString(), shown().contains(prompts[i]));
        }
        // the tour chat's user-text button: PUT user_requests/{id}, then the chat reloads with the answer
        String answer = "Booked: the morning tour starts at 10:00 at the model home.";
        assertFalse(shown().contains(answer));
        // The click answers through the request and the chat screen on top now shows the answer
        // text.
        click(find(top().getView(), "Morning tour"));
        assertTrue(shown().contains(answer));
    }

    @Test
    public void fileDownloadAsksForStorageThenDownloads() throws Exception {
        signInGuest(); // no location request of the tracker stands before this one
        main = startMain();
        handle(126);
        // Before any grant, the handler asks for storage under REQUESTCODE_FILEDOWNLOAD, and the
        // zero count below shows nothing was queued.
        assertEquals(SmartButtonEventHandler.REQUESTCODE_FILEDOWNLOAD, shadowOf(main).getLastRequestedPermission().requestCode);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to MainActivity with the same code, which leads to exactly one
        // download request.
        main.onRequestPermissionsResult(SmartButtonEventHandler.REQUESTCODE_FILEDOWNLOAD,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void fileUrlWithoutExtensionDownloads() throws Exception {
        signInGuest();
        main = startMain();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file_url path ends without an extension, and a download is still queued. The
        // permission is granted beforehand, so no request step comes between.
        handle(new Gson().fromJson("{\"id\":126,\"type\":\"smart-button:file-download\",\"file_url\":\"http://127.0.0.1:8765/api/files/community-guide\"}",
                SmartButtonModel.SmartButton.class), (BaseFragment) top());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void eventWithoutReservedFlagIsReservedFromTheFeed() throws Exception {
        MyRanchLifeFragment feed = startFeed();
        JsonObject json = api("GET", "events/2", ALICE, null).getAsJsonObject("event");
        // Removing is_reserved from the event's JSON covers an Event whose flag is absent, which
        // still ends on the reservation search screen.
        json.getAsJsonObject("relationship").remove("is_reserved");
        // reserveEvent is private, so it is reached by reflection; it is called with a null button
        // and the feed as source.
        Method reserveEvent = SmartButtonEventHandler.class.getDeclaredMethod("reserveEvent", Event.class);
        reserveEvent.setAccessible(true);
        reserveEvent.invoke(new SmartButtonEventHandler("test", main, null, feed), new Gson().fromJson(json, Event.class));
        settle();
        assertTrue(top() instanceof RecurringSearchFragment);
    }

    @Test
    public void deviceButtonsStartTheirIntent() throws Exception {
        startFeed();
        handle(116);
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // Button 116 dials the stored number through ACTION_DIAL with a tel: URI.
        assertEquals("tel:555-0100", intent.getDataString());
        handle(117);
        intent = nextStartedActivity();
        // The mail button wraps its ACTION_SENDTO intent in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent mail = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // In the mailto data, the address's @ appears as %40 and the subject's spaces as %20.
        assertEquals("mailto:office%40brambleton.example.com?subject=Email%20the%20office", mail.getDataString());
        handle(118);
        intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/brambleton", intent.getDataString());
        handle(119);
        assertEquals("sms:555-0100", nextStartedActivity().getDataString());
        handle(125);
        assertEquals(AugmentedRealityActivity.class.getName(), className(nextStartedActivity()));
        // Besides launching the AR screen, button 125 leaves the static radius at 2000 m.
        assertEquals(2000, AppuntaConstants.MAX_DISTANCE);
    }

    @Test
    public void guestExperienceButtonScopesTheFeed() throws Exception {
        MyRanchLifeFragment feed = startFeed();
        // Before the guest experience button runs, the feed lacks the open day. The same feed
        // fragment is passed as the source and then shows the open day once guest_experience_id
        // "1" applies.
        assertFalse(texts(feed.getView()).contains("Model Home Open Day"));
        handle(new Gson().fromJson("{\"id\":124,\"type\":\"smart-button:guest-experience\",\"guest_experience_id\":\"1\"}",
                SmartButtonModel.SmartButton.class), feed);
        assertTrue(texts(feed.getView()).contains("Model Home Open Day"));
    }

    @Test
    public void accessCodeDialogShowsHintAndCancelReloadsThePlaceButtons() throws Exception {
        signInAlice();
        main = startMain();
        // The place screen is pushed directly with show rather than through handle, and its "Model
        // home access code" button is clicked.
        PADetailsFragment place = show(main, PADetailsFragment.newInstance(1, "Parks & Amenities"));
        click(find(place.getView(), "Model home access code"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Model home access", texts(dialog.findViewById(R.id.view_accesscode_dialog_item_tv_title)).get(0));
        WebView html = dialog.findViewById(R.id.view_accesscode_dialog_item_wv);
        // The dialog body is HTML loaded into a WebView, so the check reads the last loaded data
        // for the bolded code.
        assertTrue(shadowOf(html).getLastLoadData().data.contains("<b>4821</b>"));
        assertEquals(Arrays.asList("I'm leaving"), texts(dialog.findViewById(R.id.view_accesscode_dialog_item_rv_smartbtn)));

        // a dialog button closes the dialog and runs its own action: the next hint
        click(find(dialog.findViewById(R.id.view_accesscode_dialog_item_rv_smartbtn), "I'm leaving"));
        assertFalse(dialog.isShowing());
        // The next hint comes up as a new dialog, so the latest dialog is fetched again.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf((WebView) dialog.findViewById(R.id.view_accesscode_dialog_item_wv)).getLastLoadData().data.contains("no longer opens the door"));
        // The next hint has no buttons of its own, so its button list is GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.view_accesscode_dialog_item_rv_smartbtn).getVisibility());

        // cancel closes it and reloads the place's buttons
        Field adapter = PADetailsFragment.class.getDeclaredField("smartbuttonAdapter");
        adapter.setAccessible(true);
        ((SmartbuttonAdapter) adapter.get(place)).fillList(null);
        settle();
        assertEquals(null, find(place.getView(), "Model home access code"));
        // Cancel both closes the dialog and refills the place's button list, which is shown by the
        // access-code button being found again.
        click(dialog.findViewById(R.id.view_accesscode_dialog_item_iv_cancel));
        assertFalse(dialog.isShowing());
        assertTrue(find(place.getView(), "Model home access code") != null);
    }
}
