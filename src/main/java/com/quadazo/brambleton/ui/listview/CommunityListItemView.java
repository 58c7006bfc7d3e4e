package com.quadazo.brambleton.ui.listview;

import android.content.Context;
import android.widget.FrameLayout;

import com.quadazo.brambleton.R;

/**
 * A row of an event listing (CommunityAdapter): picture, title, subtitle, time and the saved badge.
 */
public class CommunityListItemView extends FrameLayout {

    public CommunityListItemView(Context context) {
        super(context);
        inflate(context, R.layout.view_community_list_item, this);
    }
}
