/*
 * Drives the help screen through a server-action smart button built from JSON and checks the three
 * screens it leads to: a list of items with a reply row, a filtered result list after a typed
 * reply, and an article opened from one item's button. Each step reads the screen again through
 * top(main) and the action bar title through title(). This way the assertions follow whichever
 * fragment is on top after settle().
 */
package com.quadazo.brambleton.fragment;

import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.find;
import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.texts;
import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;

import org.junit.Test;

import java.util.Arrays;

public class ZendeskFragmentTest extends AppTestSupport {

    /**
     * The title comes from the support action bar of MainActivity rather than from the fragment's
     * own views.
     */
    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void serverActionShowsItemsAndTypedReplyRunsItAgain() {
        signInAlice();
        MainActivity main = startMain();
        // the feed's "Help center" button (seed 114, action help:home without params)
        SmartButtonModel.SmartButton help = new Gson().fromJson(
                "{\"id\":114,\"title\":\"Help center\",\"type\":\"smart-button:server-action\",\"action\":\"help:home\"}",
                SmartButtonModel.SmartButton.class);
        // The handler gets the fragment currently on top as its source, so the help screen is
        // pushed from the feed that startMain left showing.
        new SmartButtonEventHandler("test", main, help, (BaseFragment) top(main)).handleEvents();
        settle();
        assertTrue(top(main) instanceof ZendeskFragment);
        View screen = top(main).getView();
        assertEquals("Help center", title(main));
        assertTrue(texts(screen).containsAll(Arrays.asList("Reserving a park or amenity", "Joining a club",
                "Bringing guests to an event", "Paying for events")));
        EditText reply = screen.findViewById(R.id.edtChatText);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnrAddAditionalinfo).getVisibility());
        assertEquals("Search help articles", reply.getHint().toString());

        // an empty reply sends nothing; a typed one runs the screen's action with the text
        click(screen.findViewById(R.id.imgSend));
        // Comparing views by identity shows that the empty send pushed no new fragment and left
        // the same screen on top.
        assertEquals(screen, top(main).getView());
        reply.setText("guests");
        click(screen.findViewById(R.id.imgSend));
        // screen must be re-read after each send or click, because the action puts a new fragment
        // on top whose view differs from the old one.
        screen = top(main).getView();
        assertEquals("Results for \"guests\"", title(main));
        assertTrue(texts(screen).contains("Bringing guests to an event"));
        // The absence of "Joining a club" shows the typed text filtered the items rather than
        // reloading the full list.
        assertTrue(!texts(screen).contains("Joining a club"));

        // an item's button runs its own action: the article, with no reply row
        click(find(screen, "Bringing guests to an event"));
        screen = top(main).getView();
        assertEquals("Bringing guests to an event", title(main));
        assertTrue(texts(screen).contains("When you reserve an event you can add neighbours as guests and pick extra tickets. Every guest takes one spot."));
        // The article hides its reply row as GONE, unlike the list screens, where the same row was
        // VISIBLE.
        assertEquals(View.GONE, screen.findViewById(R.id.lnrAddAditionalinfo).getVisibility());
    }
}
