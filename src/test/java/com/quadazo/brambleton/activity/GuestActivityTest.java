/*
 * Robolectric tests of GuestActivity against the test backend and preferences from AppTestSupport.
 * They cover a valid passcode leading to MainActivity as a guest, rejected passcodes shown as
 * server dialog messages, and the sign-in button leading to StartupActivity.
 */
package com.quadazo.brambleton.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuestActivityTest extends AppTestSupport {

    @Test
    public void rightPasscodeEntersAsGuest() {
        GuestActivity activity = open();
        // The passcode is padded with spaces, so passing shows the input is trimmed before it is
        // checked.
        submit(activity, " OPENHOUSE ");
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
        assertTrue(prefs().isGuest());
        // Only the token's prefix is asserted.
        assertTrue(prefs().getUserToken().startsWith("guest-2-"));
        assertEquals("Open House Weekend", prefs().getGuestName());
        assertEquals(User.GUEST, Constants.user);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongOrEmptyPasscodeShowsServerMessage() {
        backend.setGuestPasscodeRequired(true);
        GuestActivity activity = open();
        submit(activity, "NOPE");
        assertEquals("That passcode is not valid.", dialogMessage());
        // The same activity is reused, and dialogMessage reads the most recent dialog, so each
        // message is checked right after its own submit.
        submit(activity, "");
        assertEquals("Please enter the passcode you were given.", dialogMessage());
        // Neither failed attempt starts an activity or stores a token.
        assertNull(nextStartedActivity());
        assertNull(prefs().getUserToken());
    }

    @Test
    public void signInOpensStartup() {
        GuestActivity activity = open();
        click(activity.findViewById(R.id.activity_guest_btn_sign_in));
        assertEquals(StartupActivity.class.getName(), className(nextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    private GuestActivity open() {
        // setup() drives the activity through create, start and resume, so its views exist before
        // findViewById is called.
        return Robolectric.buildActivity(GuestActivity.class).setup().get();
    }

    private void submit(GuestActivity activity, String passcode) {
        ((EditText) activity.findViewById(R.id.activity_guest_edt_passcode)).setText(passcode);
        click(activity.findViewById(R.id.activity_guest_btn_submit));
    }
}
