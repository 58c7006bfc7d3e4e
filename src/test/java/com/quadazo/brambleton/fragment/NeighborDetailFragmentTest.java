/*
 * Shows Carol's NeighborDetailFragment (user "3", empty second argument) and checks that her
 * shared phone and address are filled in while the email value and label are hidden. It then
 * checks that tapping the phone starts a dial intent and tapping the address starts a map view
 * intent.
 */
package com.quadazo.brambleton.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;

public class NeighborDetailFragmentTest extends AppTestSupport {

    @Test
    public void showsTheSharedContactsAndOpensDialerAndMaps() {
        signInAlice();
        MainActivity main = startMain();
        // Carol shares phone and address but not her email
        show(main, NeighborDetailFragment.newInstance("3", ""));
        assertEquals("Carol", text(main, R.id.txtFirstName));
        assertEquals("Nguyen", text(main, R.id.txtLastName));
        assertEquals("555-0103", text(main, R.id.txtPhone));
        assertEquals("7 Birch Road", text(main, R.id.txtAddress));
        // Both the email value and its label are hidden, while the phone label stays shown.
        assertEquals(View.GONE, main.findViewById(R.id.txtEmail).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txtEmailLable).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtPhoneLable).getVisibility());

        click(main.findViewById(R.id.txtPhone));
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is passed unchanged after the tel: scheme.
        assertEquals("tel:555-0103", dial.getDataString());

        click(main.findViewById(R.id.txtAddress));
        Intent map = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address is URL-encoded into the query, so each space becomes %20.
        assertEquals("http://maps.google.co.in/maps?q=7%20Birch%20Road", map.getDataString());
    }
}
