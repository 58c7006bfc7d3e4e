/*
 * Robolectric tests of MainActivity with a signed-in user. They cover the navigation drawer's
 * items and how each swaps the screen above the feed, the BaseFragment stack delegates, logout
 * clearing the session on both the device and the server, and a payment-method activity result
 * reaching the settings screen. openDrawerItem and the fragment calls always settle() before
 * asserting, so pending fragment transactions have been applied.
 */
package com.quadazo.brambleton.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.texts;
import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.top;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.fragment.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestSupport {

    private static int depth(MainActivity main) {
        // The back-stack entry count is 0 while the feed is the only screen.
        return main.getSupportFragmentManager().getBackStackEntryCount();
    }

    private void openDrawerItem(MainActivity main, String title) {
        ListView drawer = main.findViewById(R.id.activity_main_drawer_list);
        // Items are matched by the exact toString of each adapter item.
        for (int i = 0; i < drawer.getCount(); i++)
            if (drawer.getItemAtPosition(i).toString().equals(title)) {
                // performItemClick with a null view, position i and id i fires the list's item
                // listener, and settle() then commits the fragment transaction it starts.
                drawer.performItemClick(null, i, i);
                settle();
                return;
            }
        // A missing title fails the test instead of doing nothing.
        throw new AssertionError("no drawer item " + title);
    }

    private void assertScreen(MainActivity main, Class<?> screen) {
        assertEquals(screen, top(main).getClass());
        assertEquals(1, depth(main)); // drawer screens replace each other right above the feed
    }

    @Test
    public void drawerAndFragmentStack() {
        signInAlice();
        MainActivity main = startMain();
        // The header shows the name of the user stored by signInAlice.
        assertEquals("Alice Walker", text(main, R.id.activity_main_tv_name));
        ListView drawer = main.findViewById(R.id.activity_main_drawer_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++)
            items.add(drawer.getItemAtPosition(i).toString());
        // GET menus adds the places menu "Outdoors"; the events menu "This Week" stays out
        assertEquals(Arrays.asList("My Ranch Life", "Parks & Amenities", "Clubs", "Outdoors", "Neighbors",
                "My Requests", "Settings", "Logout"), items);

        openDrawerItem(main, "Parks & Amenities");
        assertScreen(main, PAFragment.class);
        DrawerLayout drawerLayout = main.findViewById(R.id.activity_main_drawer_layout);
        // Away from the feed the drawer is locked closed, and at 270 it is unlocked again once the
        // feed is back.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(GravityCompat.START));
        openDrawerItem(main, "Outdoors");
        // Outdoors reuses PAFragment, so the screens are told apart by content: the dog park is
        // shown and the tennis courts are not.
        assertScreen(main, PAFragment.class);
        List<String> shown = texts(top(main).getView());
        assertTrue(shown.toString(), shown.contains("Brambleton Dog Park") && !shown.contains("Tennis Courts"));
        openDrawerItem(main, "Neighbors");
        assertScreen(main, FollowingFragment.class);
        openDrawerItem(main, "My Requests");
        assertScreen(main, UserRequestListFragment.class);
        openDrawerItem(main, "Settings");
        assertScreen(main, SettingFragment.class);
        openDrawerItem(main, "My Ranch Life");
        // Choosing My Ranch Life clears the stack back to the feed, which leaves depth 0 rather
        // than 1.
        assertEquals(0, depth(main));
        assertTrue(top(main) instanceof MyRanchLifeFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(GravityCompat.START));

        // BaseFragment's delegates: push, pop, pop to root
        ((BaseFragment) top(main)).pushFragment(PADetailsFragment.newInstance(1, "Parks & Amenities"));
        settle();
        ((BaseFragment) top(main)).pushFragment(PAFragment.newInstance("Clubs"));
        settle();
        // Two pushes from depth 0 give depth 2, and each push is settled so it commits before the
        // next one.
        assertEquals(2, depth(main));
        ((BaseFragment) top(main)).popFragment();
        settle();
        // popFragment removes only the top entry, which leaves the PADetailsFragment pushed first.
        assertTrue(top(main) instanceof PADetailsFragment);
        ((BaseFragment) top(main)).popToRootFragment();
        settle();
        assertEquals(0, depth(main));
        assertTrue(top(main) instanceof MyRanchLifeFragment);

        // refresh(id): back to the feed, scoped to the guest experience (event 9 is for experience 1)
        show(main, PADetailsFragment.newInstance(1, "Parks & Amenities"));
        // refresh("1") is called with a detail screen on top, and afterwards the stack is empty
        // and the reloaded feed includes that experience's event.
        main.refresh("1");
        settle();
        assertEquals(0, depth(main));
        assertTrue(texts(top(main).getView()).contains("Model Home Open Day"));
    }

    @Test
    public void logoutEndsTheSessionAndOpensSignIn() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        openDrawerItem(main, "Logout");
        Intent started = nextStartedActivity();
        assertEquals(StartupActivity.class.getName(), className(started));
        assertTrue(main.isFinishing());
        // The stored token is cleared before the test checks it against the server.
        assertNull(prefs().getUserToken());
        // the server no longer accepts the old token
        assertFalse(api("GET", "user_requests", ALICE, null).has("user_requests"));
    }

    @Test
    public void paymentMethodResultReachesTheCardListener() {
        signInAlice();
        MainActivity main = startMain();
        openDrawerItem(main, "Settings");
        click(main.findViewById(R.id.fragment_setting_ll_payment));
        // The picker intent is captured so that both results below answer that same request.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("selected_payment", "{\"id\":\"src_1\",\"card\":{\"brand\":\"Visa\",\"last4\":\"4242\"}}");
        // A canceled result carrying a valid card leaves the detail empty, so only RESULT_OK is
        // applied.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, result);
        settle();
        assertEquals("", text(main, R.id.fragment_setting_tv_payment_detail));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result);
        settle();
        // The JSON card's brand and last4 are joined by a space.
        assertEquals("Visa 4242", text(main, R.id.fragment_setting_tv_payment_detail));
    }
}
