/*
 * Drives ChatFragment inside MainActivity against the test backend. Each test opens a user request
 * for a smart button through the API as ALICE, then compares what the conversation shows with the
 * messages the backend holds. chat() gathers the texts of the visible views in the recycler view,
 * and tap() clicks the one view matching a button title. The tests cover sending text, the
 * location and photo buttons with their permissions, a reload that picks up a message written
 * after the first load, and a chat shown again after going back.
 */
package com.quadazo.brambleton.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChatFragmentTest extends AppTestSupport {

    /**
     * Set by openRequest. Every test calls it first, since chat() and tap() read from this
     * activity.
     */
    private MainActivity main;

    /** Opens a request for a smart button as Alice, the way the app does; its id. */
    private String openRequest(int smartButtonId) throws Exception {
        // Signs in and starts MainActivity before creating the request, so the fragment later
        // shown in main uses the same session.
        signInAlice();
        main = startMain();
        return api("POST", "user_requests", ALICE, "{\"smart_button_id\":" + smartButtonId + "}")
                .getAsJsonObject("user_request").get("id").getAsString();
    }

    /**
     * The request's messages as the backend stores them, read with ALICE's token.
     */
    private static JsonArray messages(String id) throws Exception {
        return api("GET", "user_requests/" + id, ALICE, null).getAsJsonObject("user_request").getAsJsonArray("messages");
    }

    /** The texts the conversation shows. */
    private List<String> chat() {
        // Starts at the recycler view, so text outside the conversation, such as the input field,
        // is not collected.
        List<String> texts = new ArrayList<>();
        collect(main.findViewById(R.id.recycler_view), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible or gone views and all their children are skipped, so hidden parts of a bubble
        // don't count.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void tap(String title) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches visible text. The assert needs exactly one match, and if it
        // fails it lists the chat texts so the mismatch can be seen.
        main.findViewById(R.id.recycler_view).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(chat().toString(), 1, found.size());
        click(found.get(0));
    }

    @Test
    public void loadsTheConversationAndSendsText() throws Exception {
        String id = openRequest(111);
        show(main, ChatFragment.newInstance(id, "smart-button:admin-request", true, true));
        assertTrue(chat().contains("Hi! Tell us what you need and an admin will answer here."));

        EditText input = main.findViewById(R.id.edtChatText);
        // Input of only spaces sends nothing: the backend still holds the two messages the request
        // started with.
        input.setText("   ");
        click(main.findViewById(R.id.imgSend));
        assertEquals(2, messages(id).size());

        // Spaces around the text are trimmed before it is sent, the field is cleared, and the
        // backend's reply shows in the chat.
        input.setText("  The gate is stuck ");
        click(main.findViewById(R.id.imgSend));
        assertEquals("", input.getText().toString());
        assertTrue(chat().contains("The gate is stuck"));
        assertTrue(chat().contains("Thanks Alice, an admin will answer here soon."));
        assertEquals("The gate is stuck", messages(id).get(1).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void chatButtonsShareTheLocationAndUploadAPhoto() throws Exception {
        String id = openRequest(112);
        show(main, ChatFragment.newInstance(id, "smart-button:form", true, true));

        // without the location permission the first tap only asks for it
        tap("Share my location");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(chat().contains("Location shared"));

        // With the permission granted and a last known GPS fix set on the shadow location manager,
        // the second tap sends the fix. The backend answers with the distance to a nearby place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.0261);
        here.setLongitude(-77.539);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tap("Share my location");
        assertTrue(chat().contains("Location shared"));
        assertTrue(chat().contains("Thanks, we have your location, 11 m from Community Pool."));

        // Storage and camera are granted first, so the photo button opens its chooser right away.
        // The first item starts a picker for a result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        tap("Send a photo");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        settle();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        // Writes a small 40 by 30 PNG to the cache folder and hands its file URI back as the
        // picker's result.
        File photo = new File(app.getCacheDir(), "gate.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        assertTrue(chat().contains("Thanks, we received your photo."));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The message at adapter position 1 shows the uploaded image, and the backend recorded a
        // non-empty upload for it.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgUpload).getVisibility());
        JsonObject upload = messages(id).get(1).getAsJsonObject().getAsJsonObject("upload");
        assertTrue(upload.get("size").getAsInt() > 0);
    }

    @Test
    public void mustReloadLoadsAgainFiveSecondsLaterAndChatButtonsAnswer() throws Exception {
        String id = openRequest(110);
        ChatFragment chat = ChatFragment.newInstance(id, true, "smart-button:menu-set", false, true);
        main.pushFragment(chat);
        // Runs the pending transaction now, so the fragment's view exists before the listener is
        // attached below.
        main.getSupportFragmentManager().executePendingTransactions();
        // once the first load shows, the admin side writes; only the later reload can show it
        RecyclerView list = chat.getView().findViewById(R.id.recycler_view);
        // The first child attached means the first load has been shown. The listener then posts
        // one message through the API, and the flag makes sure it writes only once. Checked
        // exceptions can't leave the callback, so they are wrapped in AssertionError.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            boolean written;

            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (!written) {
                    written = true;
                    try {
                        api("POST", "user_requests/" + id + "/messages", ALICE, "{\"text\":\"Is there parking?\"}");
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // settle() has to run the later reload, or the message written after the first load would
        // not appear.
        settle();
        assertTrue(chat().contains("Tip: tours leave from the model home at 5 Willow Court."));
        assertTrue(chat().contains("Is there parking?"));

        // Tapping the chat button books the tour, and the backend marks the request done.
        tap("Morning tour");
        assertTrue(chat().contains("Booked: the morning tour starts at 10:00 at the model home."));
        assertEquals("done", api("GET", "user_requests/" + id, ALICE, null).getAsJsonObject("user_request").get("status").getAsString());
    }

    @Test
    public void aChatShownAgainLoadsAndSendsItsOwnRequest() throws Exception {
        String first = openRequest(111);
        // A second request whose message count is saved, to show later that nothing was sent to
        // it.
        String other = api("POST", "user_requests", ALICE, "{\"smart_button_id\":112}")
                .getAsJsonObject("user_request").get("id").getAsString();
        int others = messages(other).size();
        show(main, ChatFragment.newInstance(first, "smart-button:admin-request", true, true));
        show(main, ChatFragment.newInstance(other, "smart-button:form", true, true));
        // Back removes the second chat, so the first one is shown again. It must reload and send
        // through its own request id.
        main.onBackPressed();
        settle();
        assertTrue(chat().contains("Hi! Tell us what you need and an admin will answer here."));
        ((EditText) main.findViewById(R.id.edtChatText)).setText("Back again");
        click(main.findViewById(R.id.imgSend));
        assertEquals("Back again", messages(first).get(1).getAsJsonObject().get("text").getAsString());
        assertEquals(others, messages(other).size());
    }
}
