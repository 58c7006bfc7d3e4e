/*
 * Walks the four-page introduction with the arrow buttons and the tabs. It checks that leaving,
 * either by going past the last page or by pressing done, starts MainActivity, clears the
 * first-time flag and finishes the activity. open() sets the first-time preference to true before
 * building the activity, so every test starts from the same state. title() finds a page's text by
 * matching the IntroductionFragment whose "count" argument equals the page index.
 */
package com.quadazo.brambleton.introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroductionActivityTest extends AppTestSupport {

    @Test
    public void fourPagesByArrowsAndTabsThenLeave() {
        IntroductionActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.activity_introduction_vp);
        TabLayout tabs = activity.findViewById(R.id.activity_introduction_tab_layout);
        View left = activity.findViewById(R.id.activity_introduction_iv_left);
        View right = activity.findViewById(R.id.activity_introduction_iv_right);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Welcome to Discover Brambleton", title(activity, 0));
        // The left arrow is INVISIBLE only on page 0; it turns VISIBLE after one step right and
        // INVISIBLE again after stepping back.
        assertEquals(View.INVISIBLE, left.getVisibility());

        click(right);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals("Find community places, hours and reservable spaces.", title(activity, 1));

        click(left);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, left.getVisibility());

        // Selecting a tab directly must move the pager as well, so the pager and the tabs follow
        // each other in both directions.
        tabs.getTabAt(2).select();
        settle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Follow your neighbors to stay up to date.", title(activity, 2));

        click(right);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Discover Brambleton is personalized \njust for you!", title(activity, 3));
        // On the last page, a right click has not left yet: no activity has started and the
        // first-time flag is still true. Only the next right click leaves.
        assertNull(nextStartedActivity());
        assertTrue(prefs().isFirstTime());

        click(right);
        assertLeft(activity);
    }

    @Test
    public void doneLeavesAtOnce() {
        IntroductionActivity activity = open();
        View done = activity.findViewById(R.id.activity_introduction_iv_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        click(done);
        assertLeft(activity);
    }

    private IntroductionActivity open() {
        // Forcing the flag to true makes assertLeft meaningful, because it expects the flag to be
        // false once the screen is left.
        prefs().setFirstTime(true);
        IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        settle();
        return activity;
    }

    private void assertLeft(IntroductionActivity activity) {
        // Leaving is shown by three effects: MainActivity starts, the first-time flag turns false
        // and this activity is finishing.
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
        assertFalse(prefs().isFirstTime());
        assertTrue(activity.isFinishing());
    }

    /** The title shown by the page's IntroductionFragment. */
    private static String title(IntroductionActivity activity, int page) {
        // Only fragments already held by the fragment manager are searched; when none has the
        // matching count, null is returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof IntroductionFragment && f.getArguments().getInt("count") == page) {
                return ((TextView) f.getView().findViewById(R.id.fragment_introduction_tv_title)).getText().toString();
            }
        }
        return null;
    }
}
