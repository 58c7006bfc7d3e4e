package com.quadazo.brambleton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import backend.BackendServer;

/**
 * Not a test: the phone. Starts the backend replacement and the manifest's launcher activity, follows
 * every activity the app starts, and after each step prints what is on screen and saves a PNG of it
 * (build folder/launch/NN-name.png).  Run with  mvn -q test -Plaunch  (surefire runs only this class).
 * It also does the phone's own part: it creates the app's services that the app binds, answers
 * permission requests and requests for a result that leave the app (while one waits it lies over
 * the app, and back refuses it), completes downloads, and has a position.
 * Optional steps, one a line, from the file named by -Dsteps=FILE (# starts a comment):
 *   tap ID | type ID TEXT | menu ID | row LISTID N | back | wait | shot NAME
 *   grant | pick FILE | location LAT LNG
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class LaunchApp {

    /** Real time a step may take to settle (network answers, background work). */
    private static final long STEP_MILLIS = 5_000;
    private static final long WAIT_STEP_MILLIS = 15_000;
    /** Device time a step may move the clock on for delayed tasks (splash delays, animations). */
    private static final long DEVICE_MILLIS = 10_000;

    /** An activity on the back stack and who started it for a result. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;
        boolean resumed = true;
        boolean stopped;
        boolean printed;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** A request for a result that left the app (a permission question, the gallery): who waits for it. */
    private static final class Pending {
        final Intent intent;
        final Activity caller;

        Pending(Intent intent, Activity caller) {
            this.intent = intent;
            this.caller = caller;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Pending> pending = new ArrayList<>();
    private int picks;
    /** Id of the next download the phone's download manager takes (ids count from 0). */
    private long downloads;
    private ShadowLooper mainLooper;
    private Activity lastActivity;
    private Bitmap frame;
    private File shotDir;
    private int shots;
    private int toasts;
    private String stepLabel = "launch";

    @Test
    public void launch() throws Exception {
        mainLooper = shadowOf(Looper.getMainLooper());
        // the build folder: the one that holds the resource APK (test_config.properties names it)
        Properties config = new Properties();
        try (InputStream in = LaunchApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        shotDir = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "launch");
        shotDir.mkdirs();
        File[] old = shotDir.listFiles((dir, name) -> name.endsWith(".png"));
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }

        // what Android does for a bound service: create it, hand its binder over, destroy it when unbound
        System.setProperty("robolectric.bindRealServices", "true");
        BackendServer backend = BackendServer.start(BackendServer.PORT);
        System.out.println("=== backend replacement on http://127.0.0.1:" + BackendServer.PORT + "/api/ ===");
        try {
            Context context = RuntimeEnvironment.getApplication();
            // an installed app is signed: the phone's package manager reports a signature for it
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .signatures = new Signature[] {new Signature("0123456789abcdef")};
            // what the home screen does: ask the package manager for the LAUNCHER activity of the manifest
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            }
            System.out.println("=== launch " + launch.getComponent().getClassName() + " ===");
            startActivity(launch, -1);
            settle(STEP_MILLIS);
            screen(stepLabel);

            String stepsFile = System.getProperty("steps");
            if (stepsFile != null && !stepsFile.isEmpty()) {
                for (String line : Files.readAllLines(new File(stepsFile).toPath(), StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    step(line);
                }
            }
        } finally {
            backend.stop();
        }
    }

    // ---- the user's hand -------------------------------------------------------------------------

    private void step(String line) throws Exception {
        System.out.println("=== step: " + line + " ===");
        String[] words = line.split("\\s+", 3);
        String verb = words[0];
        int needed = verb.matches("row|type|location") ? 3 : verb.matches("tap|menu|shot|pick") ? 2 : 1;
        if (words.length < needed || verb.equals("row") && !words[2].matches("\\d+")
                || verb.equals("location") && !(words[1] + " " + words[2]).matches("-?\\d+(\\.\\d+)? -?\\d+(\\.\\d+)?")) {
            System.out.println("step error: write tap ID | type ID TEXT | menu ID | row LISTID N | back | wait"
                    + " | shot NAME | grant | pick FILE | location LAT LNG");
            return;
        }
        stepLabel = line.replaceAll("[^A-Za-z0-9_]+", "-");
        String shotName = null;
        long millis = STEP_MILLIS;
        Activity activity = top() == null ? null : top().activity();
        Dialog dialog = showingDialog();
        if (activity == null && !verb.matches("wait|shot|location")) {
            System.out.println("step skipped: no activity on screen");
            return;
        }
        // a question or another app the app waits for is on top: the user answers it first
        Pending waiting = waiting(null);
        if (waiting != null && verb.matches("tap|type|menu|row")) {
            System.out.println("step skipped: " + waitingFor(waiting));
            return;
        }
        switch (verb) {
            case "tap": {
                View view = find(words[1], dialog, activity);
                if (view != null) {
                    clickableSelfOrAncestor(view).performClick();
                }
                break;
            }
            case "type": {
                View view = find(words[1], dialog, activity);
                if (view instanceof TextView) {
                    view.requestFocus();
                    ((TextView) view).setText(words[2]);
                } else if (view != null) {
                    System.out.println("step error: " + words[1] + " is no text field");
                }
                break;
            }
            case "menu": {
                int id = idOf(words[1]);
                if (id != 0) {
                    boolean handled = shadowOf(activity).clickMenuItem(id);
                    System.out.println("menu item " + words[1] + (handled ? " handled" : " not handled"));
                }
                break;
            }
            case "row":
                row(find(words[1], dialog, activity), Integer.parseInt(words[2]));
                break;
            case "back":
                if (waiting != null) {
                    answer(waiting, false, new Intent()); // the user says no, or leaves the gallery or camera
                } else if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "wait":
                millis = WAIT_STEP_MILLIS;
                break;
            case "shot":
                shotName = words[1];
                break;
            case "grant":
                grant();
                break;
            case "pick":
                pick(new File(words[1]));
                break;
            case "location":
                location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                break;
            default:
                System.out.println("step error: unknown step (tap, type, menu, row, back, wait, shot, grant, pick, location)");
                return;
        }
        settle(millis);
        screen(shotName != null ? shotName : stepLabel);
        if (completeDownloads()) {
            settle(millis);
            screen(stepLabel + "-downloaded");
        }
    }

    /** An id name of the app ("btnLogin"), else of the framework ("button1" or "android:button1"). */
    private static int idOf(String name) {
        int id = idNamed(name);
        if (id == 0) {
            System.out.println("step error: no id named " + name);
        }
        return id;
    }

    private static int idNamed(String name) {
        Context context = RuntimeEnvironment.getApplication();
        int colon = name.indexOf(':');
        int id = colon > 0
                ? context.getResources().getIdentifier(name.substring(colon + 1), "id", name.substring(0, colon))
                : context.getResources().getIdentifier(name, "id", context.getPackageName());
        if (id == 0 && colon < 0) {
            id = context.getResources().getIdentifier(name, "id", "android");
        }
        return id;
    }

    /**
     * The view with that id in the showing dialog, else in the activity; a view on screen first.
     * A name that is no id name is a text or content description ("_" for a space).
     */
    private static View find(String name, Dialog dialog, Activity activity) {
        int id = idNamed(name);
        String text = name.replace('_', ' ');
        // by text or description only a view on screen
        Predicate<View> wanted = id != 0 ? view -> view.getId() == id
                : view -> view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                        || TextUtils.equals(text, view.getContentDescription()));
        List<View> found = new ArrayList<>();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), wanted, found);
        }
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), wanted, found);
        }
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        if (found.isEmpty()) {
            System.out.println(id != 0 ? "step error: no view #" + name + " on screen"
                    : "step error: no view with the id, text or description " + name + " on screen");
            return null;
        }
        return found.get(0);
    }

    private static void collect(View view, Predicate<View> wanted, List<View> found) {
        if (wanted.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), wanted, found);
            }
        }
    }

    /** A finger on a view lands on the view itself if it takes clicks, else on the nearest parent that does. */
    private static View clickableSelfOrAncestor(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                return v;
            }
        }
        return view;
    }

    /**
     * What a finger at (x, y) of the view reaches, as touch dispatch finds it: the top child there
     * first (drawn last), else the one below it, else the view itself; only views that take clicks.
     */
    private static View touched(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                View found = touched(child, x + group.getScrollX() - child.getX(), y + group.getScrollY() - child.getY());
                if (found != null) {
                    return found;
                }
            }
        }
        return view.isClickable() ? view : null;
    }

    /** What a finger on the middle of a row reaches. */
    private static View touchedRow(View row) {
        return touched(row, row.getWidth() / 2f, row.getHeight() / 2f);
    }

    private static View listIn(View view) {
        if (view instanceof AdapterView || view instanceof RecyclerView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps row n of a ListView/GridView (or a list inside the view with that id) or a RecyclerView. */
    private void row(View view, int n) {
        View list = view == null ? null : listIn(view);
        if (list == null) {
            if (view != null) {
                System.out.println("step error: no list in #" + ViewTree.idName(view.getResources(), view.getId()));
            }
            return;
        }
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            if (adapterView.getAdapter() == null || n >= adapterView.getAdapter().getCount()) {
                System.out.println("step error: the list has no row " + n);
                return;
            }
            View child = adapterView.getChildAt(n - adapterView.getFirstVisiblePosition());
            if (child == null) {
                child = adapterView.getAdapter().getView(n, null, adapterView);
                child.measure(View.MeasureSpec.makeMeasureSpec(adapterView.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
            View target = adapterView.getOnItemClickListener() == null ? touchedRow(child) : null;
            if (target != null) {
                target.performClick(); // no row listener: the finger lands on what the row shows
            } else {
                adapterView.performItemClick(child, n, adapterView.getAdapter().getItemId(n));
            }
        } else {
            RecyclerView recycler = (RecyclerView) list;
            if (recycler.getAdapter() == null || n >= recycler.getAdapter().getItemCount()) {
                System.out.println("step error: the list has no row " + n);
                return;
            }
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(n);
            if (holder == null) {
                recycler.scrollToPosition(n);
                mainLooper.idle();
                recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
                recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
                holder = recycler.findViewHolderForAdapterPosition(n);
            }
            if (holder == null) {
                System.out.println("step error: row " + n + " is not laid out");
                return;
            }
            View target = touchedRow(holder.itemView);
            (target != null ? target : holder.itemView).performClick();
        }
    }

    // ---- the phone's own part: permission answers, the gallery and camera, downloads, the position --

    /** The newest request still waiting for the phone (of that kind: a permission question or not), or null. */
    private Pending waiting(Boolean permission) {
        for (int i = pending.size() - 1; i >= 0; i--) {
            Pending next = pending.get(i);
            if (next.caller.isDestroyed()) {
                pending.remove(i);
            } else if (permission == null || isPermissionRequest(next.intent) == permission) {
                return next;
            }
        }
        return null;
    }

    private static boolean isPermissionRequest(Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
    }

    private static boolean isCameraRequest(Intent intent) {
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    /** What waits over the app and the steps that answer it. */
    private static String waitingFor(Pending request) {
        Intent intent = request.intent;
        return isPermissionRequest(intent) ? "the phone asks the user to allow "
                + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                + " (step grant, or back to refuse)"
                : (isCameraRequest(intent) ? "the camera" : "the gallery or another app")
                + " waits for the user (step pick FILE, or back to cancel): " + intent;
    }

    private Pending waitingOrError(boolean permission) {
        Pending request = waiting(permission);
        if (request == null) {
            System.out.println("step error: no " + (permission ? "permission request" : "request for a result") + " is waiting");
        }
        return request;
    }

    /**
     * The answer goes back through the activity's own result path. A permission question answers
     * with each permission allowed or refused; another app with RESULT_OK and that data, or
     * RESULT_CANCELED when the user leaves it.
     */
    private void answer(Pending request, boolean ok, Intent data) {
        pending.remove(request);
        if (isPermissionRequest(request.intent)) {
            String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[permissions.length];
            Arrays.fill(results, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (ok) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            }
            data.setAction(PackageManager.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            System.out.println((ok ? "--> allowed " : "--> refused ") + Arrays.toString(permissions));
        } else if (!ok) {
            System.out.println("--> the user left without a result: " + request.intent);
        }
        shadowOf(request.caller).receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The user allows what the app asked for. */
    private void grant() {
        Pending request = waitingOrError(true);
        if (request != null) {
            answer(request, true, new Intent());
        }
    }

    /**
     * The user picks that image file: the gallery answers with a content Uri that serves the file,
     * the camera with the picture itself, a Bitmap in the "data" extra.
     */
    private void pick(File file) {
        if (!file.isFile()) {
            System.out.println("step error: no file " + file.getAbsolutePath());
            return;
        }
        Pending request = waitingOrError(false);
        if (request == null) {
            return;
        }
        if (isCameraRequest(request.intent)) {
            Bitmap picture = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (picture == null) {
                System.out.println("step error: " + file + " is no image");
                return;
            }
            System.out.println("--> the camera took " + file + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
            answer(request, true, new Intent().putExtra("data", picture));
            return;
        }
        Uri uri = Uri.parse("content://media/external/images/media/" + (++picks));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        System.out.println("--> picked " + file + " as " + uri);
        answer(request, true, new Intent().setData(uri));
    }

    /**
     * The download manager's part: each download enqueued since the last step is fetched from its
     * URL into its destination, marked done with its size (or failed), and ACTION_DOWNLOAD_COMPLETE
     * goes out with its id. True if any was handled.
     */
    private boolean completeDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        boolean any = false;
        for (DownloadManager.Request request; (request = manager.getRequest(downloads)) != null; downloads++) {
            ShadowDownloadManager.ShadowRequest download = shadowOf(request);
            File file = new File(download.getDestination().getPath());
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                file.getParentFile().mkdirs();
                long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                download.setTotalSize(size);
                download.setBytesSoFar(size);
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                System.out.println("--> downloaded " + download.getUri() + " to " + file + " (" + size + " bytes)");
            } catch (java.io.IOException e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
                System.out.println("--> download failed: " + download.getUri() + " (" + e + ")");
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(context.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads));
            any = true;
        }
        return any;
    }

    /** The phone's position: GPS and network on, both at that place, listeners told. */
    private void location(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
        System.out.println("--> the phone is at " + latitude + ", " + longitude);
    }

    // ---- the phone: activities, looper, screen ---------------------------------------------------

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Runs the main looper and follows started and finished activities until nothing more happens:
     * no task on the main looper, no delayed task within the device-time budget, no network call or
     * background work in flight for a moment. Waiting for other threads is bounded by maxMillis.
     */
    private void settle(long maxMillis) {
        long waited = 0;
        long deviceBudget = DEVICE_MILLIS;
        long quietSince = System.currentTimeMillis();
        long hardStop = quietSince + 6 * maxMillis;
        while (System.currentTimeMillis() < hardStop) {
            boolean progressed = false;
            if (!mainLooper.isIdle()) {
                mainLooper.idle();
                progressed = true;
            }
            if (followActivities()) {
                progressed = true;
            } else if (mainLooper.isIdle() && drawFrame()) {
                progressed = true;
            } else if (mainLooper.isIdle()) {
                long delay = nextTaskDelay();
                if (delay >= 0 && delay <= deviceBudget) {
                    mainLooper.idleFor(Duration.ofMillis(delay));
                    deviceBudget -= Math.max(delay, 1);
                    progressed = true;
                }
            }
            if (progressed) {
                quietSince = System.currentTimeMillis();
                continue;
            }
            boolean busy = workersBusy();
            if (!busy && System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            if (waited >= maxMillis) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            waited += 20;
        }
        System.out.println("(still busy after waiting " + maxMillis + " ms: network or background work pending)");
    }

    /**
     * The screen draws what changed, as a phone does each frame (Robolectric lays out but doesn't
     * draw): scrollers and drawers move on in computeScroll during a draw. True if that posted work.
     */
    private boolean drawFrame() {
        Entry entry = top();
        Dialog dialog = showingDialog();
        for (View decor : new View[] {entry == null ? null : entry.activity().getWindow().getDecorView(),
                dialog == null ? null : dialog.getWindow().getDecorView()}) {
            if (decor != null && decor.isDirty() && decor.getWidth() > 0 && decor.getHeight() > 0) {
                if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                    frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                }
                decor.draw(new Canvas(frame));
            }
        }
        return !mainLooper.isIdle();
    }

    /**
     * Device time until the next delayed task of the main looper or of a background one (Picasso's
     * dispatcher batches its answers for 200 ms of device time), or -1 for none: the phone's clock runs.
     */
    private long nextTaskDelay() {
        long next = -1;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Duration when = shadowOf(looper).getNextScheduledTaskTime();
            long delay = Math.max(when.toMillis() - SystemClock.uptimeMillis(), 0);
            if (!when.isZero() && (delay > 0 || looper == Looper.getMainLooper()) && (next < 0 || delay < next)) {
                next = delay;
            }
        }
        return next;
    }

    /** OkHttp calls, AsyncTasks and image loads in flight on other threads. */
    private static boolean workersBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("OkHttp http")) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getMethodName().equals("doInBackground") || frame.getClassName().endsWith(".DecodeJob")
                        || frame.getClassName().endsWith(".BitmapHunter")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the activities the app asked for and closes the finished ones; true if anything changed. */
    private boolean followActivities() {
        boolean changed = false;
        if (lastActivity != null) {
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity shadow = shadowOf(lastActivity);
            for (ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult(); next != null;
                    next = shadow.getNextStartedActivityForResult()) {
                started.add(next);
            }
            while (shadow.getNextStartedActivity() != null) {
                // the same intents, kept in a second list
            }
            Collections.reverse(started); // Robolectric hands them out last first
            for (ShadowActivity.IntentForResult next : started) {
                startActivity(next.intent, next.requestCode);
                changed = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.activity().isFinishing()) {
                close(entry);
                changed = true;
            }
        }
        return changed;
    }

    private void startActivity(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = null;
        try {
            type = component == null ? null : Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            // not an activity of this app
        }
        Entry from = top();
        if (type == null) {
            if (requestCode >= 0 && from != null) {
                // the phone answers it later, to the activity that waits for it (steps grant, pick)
                Pending request = new Pending(intent, from.activity());
                pending.add(request);
                System.out.println("--> " + waitingFor(request));
            } else {
                System.out.println("--> left to the phone (no activity of the app): " + intent);
            }
            return;
        }
        System.out.println("--> start " + type.getName() + (requestCode >= 0 ? " for result " + requestCode : "")
                + (intent.getFlags() != 0 ? " flags=0x" + Integer.toHexString(intent.getFlags()) : "")
                + (intent.getExtras() != null ? " extras=" + intent.getExtras() : ""));
        // the screen that is left, if it was never shown on its own
        if (from != null && !from.printed) {
            screen(stepLabel);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry entry : stack) {
                entry.activity().finish();
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean clear = false;
            for (Entry entry : stack) {
                clear |= entry.activity().getClass() == type;
                if (clear) {
                    entry.activity().finish();
                }
            }
        }
        if (from != null && from.resumed) {
            from.controller.pause();
            from.resumed = false;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Entry(controller, intent, requestCode, from == null ? null : from.activity()));
        lastActivity = controller.get();
        for (int i = stack.size() - 2; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.activity().isFinishing()) {
                close(entry);
            } else if (!entry.stopped) {
                entry.controller.stop();
                entry.stopped = true;
            }
        }
    }

    /** A finished activity goes; its result goes back to its caller; the one below comes back. */
    private void close(Entry entry) {
        boolean wasTop = entry == top();
        if (wasTop && !entry.printed) {
            screen(stepLabel); // its last look, if it was never shown
        }
        stack.remove(entry);
        if (entry.resumed) {
            entry.controller.pause();
        }
        Entry below = top();
        if (wasTop && below != null && !below.activity().isFinishing()) {
            if (entry.requestCode >= 0 && entry.caller == below.activity()) {
                ShadowActivity result = shadowOf(entry.activity());
                shadowOf(below.activity()).receiveResult(entry.intent, result.getResultCode(), result.getResultIntent());
            }
            System.out.println("--> back to " + below.activity().getClass().getName());
            if (below.stopped) {
                below.controller.restart();
            }
            below.controller.resume();
            below.resumed = true;
            below.stopped = false;
            below.printed = false;
        }
        if (!entry.stopped) {
            entry.controller.stop();
        }
        entry.controller.destroy();
        if (stack.isEmpty()) {
            System.out.println("--> " + entry.activity().getClass().getName() + " finished; no activity left");
        }
    }

    /** The dialog showing over the activity on screen (one of an activity that has gone is gone too). */
    private Dialog showingDialog() {
        Activity shown = top() == null ? null : top().activity();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && (!(owner instanceof Activity) || owner == shown)) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Prints the current screen (activity, fragments, views, dialog, toast) and saves it as a PNG. */
    private void screen(String label) {
        Entry entry = top();
        Activity activity = entry == null ? lastActivity : entry.activity();
        String name = activity == null ? "none" : activity.getClass().getSimpleName();
        String file = String.format("%02d-%s.png", shots++,
                (label.equals(stepLabel) ? label + "-" + name : label).replaceAll("[^A-Za-z0-9_.-]+", "-"));
        System.out.println("=== screen " + file + " ===");
        if (activity == null) {
            System.out.println("(no activity)");
            return;
        }
        if (entry != null) {
            entry.printed = true;
        }
        System.out.println("activity: " + activity.getClass().getName() + (entry == null ? " (finished)" : ""));
        String fragments = ViewTree.fragments(activity);
        System.out.print(fragments.isEmpty() ? "fragments: none\n" : "fragments:\n" + fragments);
        View decor = activity.getWindow().getDecorView();
        System.out.print("views:\n" + ViewTree.dump(decor));
        Dialog dialog = showingDialog();
        if (dialog != null) {
            System.out.print("dialog: " + dialog.getClass().getName() + "\n"
                    + ViewTree.dump(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        save(decor, dialog, new File(shotDir, file));
    }

    private static void save(View decor, Dialog dialog, File out) {
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            System.out.println("(window not laid out, no PNG)");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                canvas.drawColor(0x99000000); // the dim behind a dialog
                canvas.save();
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f,
                        (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("png: " + out.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
