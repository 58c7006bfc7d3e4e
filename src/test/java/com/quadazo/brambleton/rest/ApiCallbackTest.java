/*
 * Exercises ApiCallback, the Retrofit callback base class, for a session ended on the server and
 * for the alert text shown on each kind of answer or failure. The second test runs a local
 * HttpServer on a free port. Its handler answers with whatever status and body fields hold at the
 * time. alert() sets those fields, dismisses the previous dialog, enqueues a guest login and
 * returns the message of the dialog shown afterwards. parsed records what onSuccess received, so a
 * test can tell a parsed answer from an error.
 */
package com.quadazo.brambleton.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.activity.GuestActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.activity.StartupActivity;
import com.quadazo.brambleton.model.UserRequestModel;
import com.quadazo.brambleton.model.UserResponse;
import com.quadazo.brambleton.service.TrackerService;
import com.quadazo.brambleton.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import retrofit2.Call;

public class ApiCallbackTest extends AppTestSupport {

    /**
     * Read by the HttpServer handler on its own thread, and written by alert() before each call is
     * enqueued.
     */
    private int status;
    private String body;
    private UserResponse parsed;

    @Test
    public void unauthorizedOpensLoginAndStopsTracker() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        // The static running flag of TrackerService is forced to true so that stopping the tracker
        // on the 401 path can be observed. The finally block sets it back to false for later
        // tests.
        setStatic(TrackerService.class, "running", true);
        try {
            // Deleting the session on the server makes the next request carrying Alice's token
            // come back unauthorized.
            api("DELETE", "auth", ALICE, null); // the session ends on the server
            ApiClient.getClient().create(ApiInterface.class).getUserRequests().enqueue(new ApiCallback<UserRequestModel>(main) {
                @Override
                public void onSuccess(UserRequestModel response) {
                    fail("401 reached onSuccess");
                }
            });
            settle();
            Intent login = nextStartedActivity();
            assertEquals(StartupActivity.class.getName(), className(login));
            // The login screen opens with CLEAR_TASK. Besides that, the token is emptied,
            // Constants.user is cleared, the tracker service is stopped and its connection
            // unbound, and MainActivity finishes.
            assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertTrue(main.isFinishing());
            assertTrue(TextUtils.isEmpty(prefs().getUserToken()));
            assertNull(Constants.user);
            assertEquals(TrackerService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
            assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        } finally {
            setStatic(TrackerService.class, "running", false);
        }
    }

    @Test
    public void answersAndFailuresShowTheirAlert() throws Exception {
        GuestActivity activity = Robolectric.buildActivity(GuestActivity.class).setup().get();
        // Port 0 lets the system pick a free port, which is read back below for the base URL; the
        // second 0 asks for the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer the response has no body, so an empty body string
            // gives a bodiless answer; the zero-byte write that follows adds nothing.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // newBuilder copies the shared client's setup and changes only the base URL, so calls
        // reach the local server through the same converters.
        ApiInterface api = ApiClient.getClient().newBuilder()
                .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/").build().create(ApiInterface.class);
        try {
            String parseError = "Unable to parse response from server";
            assertEquals("Event is full.", alert(activity, api, 409, "{\"success\":false,\"message\":\"Event is full.\"}"));
            assertEquals("Unexpected response from server. Please try again later", alert(activity, api, 500, ""));
            assertEquals(parseError, alert(activity, api, 502, "<html>Bad gateway</html>"));
            // Here user is a string where an object is expected, so parsing fails, the parse error
            // is shown and onSuccess never runs.
            assertEquals(parseError, alert(activity, api, 200, "{\"success\":true,\"user\":\"Alice\"}"));
            assertNull(parsed);
            // ItemTypeAdapterFactory: success false with a message is an error; without, a normal answer
            assertEquals("Pool closed.", alert(activity, api, 200, "{\"success\":false,\"message\":\"Pool closed.\"}"));
            assertNull(parsed);
            // When success is false and there is no message, the answer passes through as a normal
            // one: no alert is shown, and parsed holds isSuccess false with token "t".
            assertNull(alert(activity, api, 200, "{\"success\":false,\"user\":{\"token\":\"t\"}}"));
            assertFalse(parsed.isSuccess);
            assertEquals("t", parsed.users.token);
        } finally {
            server.stop(0);
        }
        // After server.stop nothing listens on the port, so the call fails without an answer; the
        // status 0 and the null body are never read.
        assertEquals("Server is not responding.Please try again later", alert(activity, api, 0, null));

        Call<UserResponse> call = api.doGuestLogin(new JsonObject());
        // onFailure is called directly with constructed exceptions, which checks the timeout and
        // no-internet messages without any network.
        callback(activity).onFailure(call, new SocketTimeoutException());
        assertEquals("Connection Timeout", dialogMessage());
        callback(activity).onFailure(call, new UnknownHostException());
        assertEquals("No Internet Connection Available", dialogMessage());
    }

    /** The alert that a call answered with this status and body shows (null: none). */
    private String alert(GuestActivity activity, ApiInterface api, int status, String body) {
        this.status = status;
        this.body = body;
        // Clearing parsed first means a null afterwards shows that onSuccess did not run for this
        // call.
        parsed = null;
        // The previous alert is dismissed first so that it cannot be mistaken for the one this
        // call shows.
        Dialog last = ShadowDialog.getLatestDialog();
        if (last != null) {
            last.dismiss();
        }
        api.doGuestLogin(new JsonObject()).enqueue(callback(activity));
        settle();
        return dialogMessage();
    }

    private ApiCallback<UserResponse> callback(GuestActivity activity) {
        return new ApiCallback<UserResponse>(activity) {
            @Override
            public void onSuccess(UserResponse response) {
                parsed = response;
            }
        };
    }
}
