package com.quadazo.brambleton.adapter;

import com.quadazo.brambleton.model.Event;

/**
 * Holds the card listener that MyRanchLifeAdapter reports a tapped feed card to.
 */
public class FeedAdapter {

    public interface Listener {
        void onBtnEditClicked(Event event);
    }
}
