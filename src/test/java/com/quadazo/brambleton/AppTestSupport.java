/*
 * Gives the app's Robolectric tests a shared setup and helpers. Before each test it resets the
 * preferences singleton, rebuilds the API client, clears the user kind, gives the package a
 * signature and starts a BackendServer on its fixed port; after each test it stops that server.
 * Helpers build a signed-in or guest session, start MainActivity, push fragments and click views,
 * and each of these ends in settle, which drains the main looper and waits for OkHttp and
 * background threads. api talks to the backend directly, outside the app.
 */
package com.quadazo.brambleton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import backend.BackendServer;

/**
 * Shared ground for the app's tests: a fresh backend replacement on 127.0.0.1 for every test, a
 * fresh session, and waiting for the network answers that OkHttp posts back to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public abstract class AppTestSupport {

    /**
     * Token that signInAlice stores as the session's user token; tests can also pass it to api as
     * the bearer token.
     */
    protected static final String ALICE = "test-token-alice";

    protected Application app;
    protected BackendServer backend;

    @Before
    public void startAppAndBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // one process per test: the singletons of the last test's application go
        setStatic(UserPreferences.class, "instance", null);
        // Recreates the singleton for this test's application, so later prefs() calls, which take
        // no context, find it.
        UserPreferences.getInstance(app);
        // Rebuilds the client for this test; workersBusy reads its call factory back through
        // ApiClient.getClient.
        ApiClient.setClient();
        Constants.user = null;
        // an installed app is signed (StartupActivity logs its key hash)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("0123456789abcdef")};
        // Every test gets a new server on the same fixed PORT that api uses; stopBackend frees the
        // port, and its null check covers a setup that threw before this line.
        backend = BackendServer.start(BackendServer.PORT);
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Writes a static field by reflection, private ones included; the null receiver means only
     * static fields work.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static UserPreferences prefs() {
        return UserPreferences.getInstance();
    }

    /** The session that sign-in leaves for seed user 1, Alice Walker. */
    protected void signInAlice() {
        UserPreferences p = prefs();
        p.setUserToken(ALICE);
        p.setUserId("1");
        p.setName("Alice");
        p.setSurname("Walker");
        p.setEmail("alice@example.com");
        p.setGuest(false);
        p.setFirstTime(false);
        p.setResetPassword(false);
        Constants.user = User.NORMAL;
    }

    /** A guest session issued by the backend for the default guest experience. */
    protected void signInGuest() throws Exception {
        // Sends an empty passcode and takes user.token from the answer; an answer without a user
        // object fails here with an exception.
        JsonObject answer = api("POST", "auth/guest", null, "{\"passcode\":\"\"}");
        UserPreferences p = prefs();
        p.setUserToken(answer.getAsJsonObject("user").get("token").getAsString());
        p.setGuest(true);
        p.setFirstTime(false);
        Constants.user = User.GUEST;
    }

    protected MainActivity startMain() {
        // setup drives the activity through create, start and resume to visible; settle then lets
        // its first requests answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Pushes a screen on MainActivity's stack and waits for what it loads. */
    protected <F extends Fragment> F show(MainActivity activity, F fragment) {
        activity.pushFragment(fragment);
        settle();
        return fragment;
    }

    protected void click(View view) {
        view.performClick();
        settle();
    }

    /**
     * Runs the main looper until no task is due and no network call or background work is in
     * flight (at most 10 s); delayed tasks up to 6 s of device time run too.
     */
    protected static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Real-time cap: after 10 s the loop ends even if work is still running.
        long deadline = System.currentTimeMillis() + 10_000;
        long quietSince = System.currentTimeMillis();
        // Device time the loop may jump ahead; each jump takes at least 1 ms off, so repeated
        // zero-delay tasks still use up the budget.
        long deviceBudget = 6_000;
        while (System.currentTimeMillis() < deadline) {
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
                continue;
            }
            // A zero time means nothing is scheduled. With 6 s left, a task due in 2 s runs and
            // leaves 4 s; one due in 8 s stays queued and the loop falls through to the quiet
            // check.
            Duration next = looper.getNextScheduledTaskTime();
            long delay = next.toMillis() - android.os.SystemClock.uptimeMillis();
            if (!next.isZero() && delay <= deviceBudget) {
                looper.idleFor(Duration.ofMillis(Math.max(delay, 0)));
                deviceBudget -= Math.max(delay, 1);
                quietSince = System.currentTimeMillis();
                continue;
            }
            // Returns only after more than 150 ms of real time with nothing run and no worker
            // busy, so an answer posted just after the last idle is still run.
            if (!workersBusy() && System.currentTimeMillis() - quietSince > 150) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean workersBusy() {
        // a call just enqueued has no named OkHttp thread yet
        okhttp3.Call.Factory calls = ApiClient.getClient().callFactory();
        if (calls instanceof okhttp3.OkHttpClient && ((okhttp3.OkHttpClient) calls).dispatcher().runningCallsCount() > 0) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped: it is inside settle, and its own frames in the app's
            // package would always match.
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            if (thread.getKey().getName().startsWith("OkHttp http")) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // doInBackground marks an AsyncTask worker; any frame in the app's package counts
                // as app work still running on another thread.
                if (frame.getMethodName().equals("doInBackground") || frame.getClassName().startsWith("com.quadazo")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The message of the dialog shown last (AlertDialog of either kind), or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // AlertDialog shows its message in android.R.id.message; a dialog without that view gives
        // null.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String className(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A request straight to the backend replacement, to read or prepare its state. */
    protected static JsonObject api(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.PORT + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status 400 and above read the error stream, so error bodies come back as JSON too; a
        // body that is no JSON object throws.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JsonParser().parse(json).getAsJsonObject();
        }
    }
}
