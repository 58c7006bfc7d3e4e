/*
 * ListView that measures itself to the full height of its rows, so an enclosing scrolling screen
 * does the scrolling instead of the list.
 */
package com.quadazo.brambleton.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView as tall as all its rows, for lists inside a scrolling screen.
 */
public class FullLengthListView extends ListView {

    public FullLengthListView(Context context) {
        super(context);
    }

    public FullLengthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullLengthListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size lets ListView measure every row; the size is shifted
        // right by two because a measure spec keeps its mode in the top two bits.
        int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeightSpec);
    }
}
