/*
 * Starts the splash screen against the test backend and checks which screen it opens next, using
 * the session and flags stored in prefs(). Each test calls settle() so the backend calls finish
 * before it inspects the started intent. The tests also check the static Constants.user after each
 * launch. On a first start the splash signs in as a guest. Without a stored session and with the
 * guest entry failing, it opens GuestActivity. A newer server version blocks it behind a dialog,
 * and a stored session is routed by the first-run, reset and guest flags.
 */
package com.quadazo.brambleton.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SplashActivityTest extends AppTestSupport {

    @Test
    public void firstStartEntersAsGuest() {
        // With no stored session, the splash enters as a guest by itself, and the token it stores
        // gets a "guest-" prefix.
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
        assertTrue(prefs().isGuest());
        assertTrue(prefs().getUserToken().startsWith("guest-"));
        assertEquals(User.GUEST, Constants.user);
    }

    @Test
    public void failedGuestEntryOpensGuestActivity() {
        // When the backend requires a passcode, the automatic guest entry fails, so no token is
        // saved and the user is sent to GuestActivity to enter one.
        backend.setGuestPasscodeRequired(true);
        assertEquals(GuestActivity.class.getName(), launch());
        assertTrue(TextUtils.isEmpty(prefs().getUserToken()));
    }

    @Test
    public void unreachableServerAtFirstStartOpensGuestActivity() {
        // With the backend gone, the guest call fails the same way a rejected entry does, and
        // routing ends on GuestActivity.
        backend.stop();
        backend = null;
        assertEquals(GuestActivity.class.getName(), launch());
    }

    @Test
    public void newerVersionBlocksWithUpdateDialog() {
        // the backend answers version 1.0; the installed app is older
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        signInAlice();
        // The update dialog stops navigation, so no activity is started and launch() returns null.
        assertNull(launch());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New Update Available.", dialogMessage());
        // The dialog can't be cancelled, so the user can't get past it without going to the store.
        assertFalse(shadowOf(dialog).isCancelable());

        // The positive button opens the app's store listing as an ACTION_VIEW intent and also
        // dismisses the dialog.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent update = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quadazo.brambleton", update.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storedSessionRoutesByFirstRunResetAndGuestFlags() {
        signInAlice();
        prefs().setResetPassword(true); // a pending reset only counts on a first run
        // First-run is false here, so the pending reset flag is ignored and a normal user goes to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launch());
        assertEquals(User.NORMAL, Constants.user);

        // The flags stay in prefs between launches, so this test tries three combinations in
        // order: first run with reset goes to ResetPasswordActivity, then guest goes to
        // MainActivity and keeps the stored token.
        prefs().setFirstTime(true);
        assertEquals(ResetPasswordActivity.class.getName(), launch());

        prefs().setResetPassword(false);
        prefs().setGuest(true);
        assertEquals(MainActivity.class.getName(), launch());
        assertEquals(User.GUEST, Constants.user);
        assertEquals(ALICE, prefs().getUserToken());
    }

    /** Starts the splash screen and returns the screen it opened, if any. */
    private String launch() {
        // Constants.user is static and outlives each activity, so it is cleared first to make the
        // asserts see only the value this launch sets.
        Constants.user = null;
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        return className(nextStartedActivity());
    }
}
