package com.quadazo.brambleton.ui.listview;

import android.content.Context;
import android.widget.FrameLayout;

import com.quadazo.brambleton.R;

/**
 * A row of the feed (MyRanchLifeAdapter): a top layer shown above the first row and the container
 * that the adapter fills with the day's cards.
 */
public class FeedListItemView extends FrameLayout {

    public FeedListItemView(Context context) {
        super(context);
        inflate(context, R.layout.view_feed_list_item, this);
    }
}
