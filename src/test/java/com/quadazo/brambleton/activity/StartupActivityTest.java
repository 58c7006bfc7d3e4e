/*
 * Checks the Facebook sign-in button on StartupActivity against the test backend, with the
 * LoginManager on the test classpath. That LoginManager reads the signed-in account from a JSON
 * resource, and useAccount writes a temporary resource and points the static accountResource at
 * it. After each test, restoreAccount sets the default back and deletes the file. Which screen
 * comes next depends on the account the backend returns. An active account opens MainActivity and
 * stores the user. An account that must change its password opens ResetPasswordActivity. An
 * inactive account needs a community passcode.
 */
package com.quadazo.brambleton.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.dialog.PassCodeFragment;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StartupActivityTest extends AppTestSupport {

    /**
     * Classpath path of the account JSON that sign-in reads unless a test switches it.
     */
    private static final String DEFAULT_ACCOUNT = "/com/facebook/standin-account.json";

    /**
     * File written by useAccount. It stays null when a test keeps the default account, so there is
     * nothing to delete.
     */
    private Path accountFile;

    @After
    public void restoreAccount() throws Exception {
        // Runs after every test, so later tests sign in with the default account again even if
        // this one switched it.
        setStatic(LoginManager.class, "accountResource", DEFAULT_ACCOUNT);
        if (accountFile != null) {
            Files.delete(accountFile);
        }
    }

    @Test
    public void activeUserIsStoredAndOpensMain() {
        // The default account is active on the backend, so one tap signs in and routes straight to
        // MainActivity.
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        click(activity.findViewById(R.id.btnFacebook));
        assertEquals("Logged in successfully as alice@example.com", toast());
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
        assertEquals("1", prefs().getUserId());
        assertEquals("Walker", prefs().getSurname());
        // Signing in gets a new session token from the backend, so the stored token no longer
        // equals the ALICE fixture token.
        assertNotEquals(ALICE, prefs().getUserToken()); // a new session
        assertFalse(prefs().isGuest());
        assertEquals(User.NORMAL, Constants.user);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guestTextOpensGuestEntry() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        click(activity.findViewById(R.id.activity_login_txt_guest));
        assertEquals(GuestActivity.class.getName(), className(nextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mustChangePasswordUserGoesToReset() throws Exception {
        // The backend marks this account as having to change its password. Routing goes to
        // ResetPasswordActivity, and the reset flag and user id are saved first.
        useAccount("fb-frank", "Frank", "Lee", "frank@example.com");
        StartupActivity activity = signIn();
        assertEquals(ResetPasswordActivity.class.getName(), className(nextStartedActivity()));
        assertTrue(prefs().isResetPassword());
        assertEquals("6", prefs().getUserId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formerGuestWhoMustChangePasswordIsNoLongerAGuest() throws Exception {
        // The guest flag is set before sign-in to check that a real sign-in clears it, even on the
        // reset path.
        prefs().setGuest(true);
        useAccount("fb-frank", "Frank", "Lee", "frank@example.com");
        signIn();
        assertEquals(ResetPasswordActivity.class.getName(), className(nextStartedActivity()));
        assertFalse(prefs().isGuest());
    }

    @Test
    public void inactiveUserSignsUpWithCommunityPasscode() throws Exception {
        useAccount("fb-erin", "Erin", "Price", "erin@example.com");
        StartupActivity activity = signIn();
        // A wrong passcode leaves the user on this screen and shows a dialog with the backend's
        // message.
        enterPasscode(activity, "WRONG");
        assertEquals("That community passcode is not valid.", dialogMessage());

        // The failed attempt ended the flow, so the button is tapped again to bring the passcode
        // dialog back before the valid code is entered.
        click(activity.findViewById(R.id.btnFacebook));
        enterPasscode(activity, "WELCOME2024");
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
        assertEquals("5", prefs().getUserId());
        assertEquals("Logged in successfully as erin@example.com", toast());
        // Signing in again by the same social id shows that the valid passcode made the account
        // active on the backend.
        assertTrue(api("POST", "auth/login_with_social", null, "{\"id\":\"fb-erin\"}")
                .getAsJsonObject("user").get("is_active").getAsBoolean());
    }

    private StartupActivity signIn() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        click(activity.findViewById(R.id.btnFacebook));
        return activity;
    }

    private void enterPasscode(StartupActivity activity, String passcode) {
        // The passcode dialog is looked up by the tag it is shown under, the class's simple name.
        // If it isn't showing, findFragmentByTag returns null and the next line fails.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PassCodeFragment.class.getSimpleName());
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.fragment_pass_code_edt_passcode)).setText(passcode);
        click(view.findViewById(R.id.fragment_pass_code_btn_submit));
    }

    /** Points the sign-in stand-in at another account (a data file next to the default one). */
    private void useAccount(String id, String first, String last, String email) throws Exception {
        // Finds the folder that holds the default account file. This only works when the test
        // resources sit in a folder, not inside an archive.
        Path dir = Paths.get(LoginManager.class.getResource(DEFAULT_ACCOUNT).toURI()).getParent();
        // String.format adds no escaping, so the values passed in must not contain quotes or
        // backslashes.
        String json = String.format("{\"id\":\"%s\",\"first_name\":\"%s\",\"last_name\":\"%s\",\"email\":\"%s\"}", id, first, last, email);
        // The file is named from the id, for example id "x" gives t1-x.json. It sits next to the
        // default file so the same classpath prefix reaches it.
        accountFile = Files.write(dir.resolve("t1-" + id + ".json"), json.getBytes(StandardCharsets.UTF_8));
        // This resource path has to match the file name written above, or sign-in can't find the
        // account.
        setStatic(LoginManager.class, "accountResource", "/com/facebook/t1-" + id + ".json");
    }
}
