package com.quadazo.brambleton.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestSupport {

    @Test
    public void firstStartEntersAsGuest() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
        assertTrue(prefs().isGuest());
        assertTrue(prefs().getUserToken().startsWith("guest-"));
        assertEquals(User.GUEST, Constants.user);
    }
}
