/*
 * Checks that the request list shows the user's requests and that a row's open button reopens that
 * request's chat. The test creates two requests from smart buttons 111 and 112 through the API and
 * finds the row whose texts include "Ask the admin". It checks that row's status, and that after
 * the tap the chat's static userid holds that request's id.
 */
package com.quadazo.brambleton.fragment;

import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.texts;
import static com.quadazo.brambleton.fragment.MyRanchLifeFragmentTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;

public class UserRequestListFragmentTest extends AppTestSupport {

    @Test
    public void listsRequestsAndRowButtonReopensThatChat() throws Exception {
        signInAlice();
        // The id of the first request is kept so it can be compared with the chat the row opens.
        String admin = api("POST", "user_requests", ALICE, "{\"smart_button_id\":111}").getAsJsonObject("user_request").get("id").getAsString();
        api("POST", "user_requests", ALICE, "{\"smart_button_id\":112}");
        MainActivity main = startMain();
        UserRequestListFragment list = show(main, UserRequestListFragment.newInstance());
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        View row = null;
        // Only laid-out rows are searched; if none has the text, row stays null and the next line
        // throws.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains("Ask the admin"))
                row = rows.getChildAt(i);
        assertEquals("open", ((TextView) row.findViewById(R.id.row_user_request_tv_status)).getText().toString());

        // The open button shows the chat for that request, with its greeting message.
        click(row.findViewById(R.id.row_user_request_btn_open));
        assertTrue(top(main) instanceof ChatFragment);
        assertEquals(admin, ChatFragment.userid);
        assertTrue(texts(top(main).getView()).contains("Hi! Tell us what you need and an admin will answer here."));
        // reopened, not created again
        assertEquals(2, api("GET", "user_requests", ALICE, null).getAsJsonArray("user_requests").size());
    }
}
