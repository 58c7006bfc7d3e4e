/*
 * Robolectric tests of ResetPasswordActivity for a user flagged to reset a password. One test
 * drives invalid password pairs through one activity and checks which validation message fires
 * first. The other submits a valid pair, checks the server accepts the new password, and shows
 * that the first-run flag picks the next screen.
 */
package com.quadazo.brambleton.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.introduction.IntroductionActivity;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResetPasswordActivityTest extends AppTestSupport {

    /**
     * Both too-short cases share this exact dialog text.
     */
    private static final String SHORT = "A minimum of five (5) characters is required for your new password";

    @Test
    public void checksRunInOrder() {
        signInFrank(true);
        ResetPasswordActivity activity = open();
        // Each row holds a password, a confirmation and the expected message, and the rows are
        // ordered so that each one passes the checks before it.
        String[][] cases = {
                {"", "", "Enter password"},
                {" abcd ", "abcde", SHORT},
                {"abcde", "", "Enter confirm password"},
                {"abcde", "abcd", SHORT},
                {"abcde", "abcdf", "The passwords you have entered do not match"},
        };
        for (String[] c : cases) {
            submit(activity, c[0], c[1]);
            // The failure message names the inputs, so a failing row can be identified.
            assertEquals(c[0] + "/" + c[1], c[2], dialogMessage());
        }
        assertNull(nextStartedActivity());
        // The reset flag stays set after every failed attempt.
        assertTrue(prefs().isResetPassword());
    }

    @Test
    public void validPairChangesPasswordAndContinues() throws Exception {
        signInFrank(true);
        ResetPasswordActivity activity = open();
        // The confirmation has a leading space yet matches, so it is trimmed too.
        submit(activity, "secret1", " secret1");
        assertEquals(IntroductionActivity.class.getName(), className(nextStartedActivity()));
        assertFalse(prefs().isResetPassword());
        assertEquals(User.NORMAL, Constants.user);
        assertTrue(activity.isFinishing());
        // Signing in with the new password proves the server stored it.
        assertTrue(api("POST", "auth", null, "{\"email\":\"frank@example.com\",\"password\":\"secret1\"}").has("user"));

        // With the first-run flag false, the same valid submit leads to MainActivity instead of
        // IntroductionActivity.
        signInFrank(false);
        submit(open(), "secret2", "secret2");
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
    }

    private void signInFrank(boolean firstRun) {
        // These preference values put the app in the state of a signed-in user who must reset a
        // password, without going through the sign-in screen.
        prefs().setUserToken("test-token-frank");
        prefs().setUserId("6");
        prefs().setFirstTime(firstRun);
        prefs().setResetPassword(true);
    }

    private ResetPasswordActivity open() {
        return Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
    }

    private void submit(ResetPasswordActivity activity, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.activity_reset_password_edt_password)).setText(password);
        ((EditText) activity.findViewById(R.id.activity_reset_password_edt_confirm_password)).setText(confirm);
        click(activity.findViewById(R.id.activity_reset_password_btn));
    }
}
