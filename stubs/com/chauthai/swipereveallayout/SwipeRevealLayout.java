// Small working replacement of SwipeRevealLayout (a UI library that no registry serves), written
// from the app's callers: it holds two children, the view behind (1st child, kept at the right
// edge) and the main view (2nd child, filling the layout). A horizontal drag to the left slides the
// main view to reveal the view behind; let go past half way it stays open, otherwise it closes.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    private final int touchSlop;
    private boolean lockDrag;
    private boolean dragging;
    private float downX, downY, downTranslation;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** While locked, drags are ignored (an open layout stays open until close). */
    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    public void close(boolean animation) {
        slideTo(0, animation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() == 2) {
            View behind = getChildAt(0);
            int width = behind.getMeasuredWidth();
            behind.layout(right - left - getPaddingRight() - width, behind.getTop(), right - left - getPaddingRight(), behind.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return track(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN && !lockDrag && getChildCount() == 2;
    }

    /** Follows a drag; true while this layout is dragging the main view. */
    private boolean track(MotionEvent event) {
        if (lockDrag || getChildCount() != 2) {
            return false;
        }
        View main = getChildAt(1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = main.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float open = -getChildAt(0).getWidth();
                    main.setTranslationX(Math.max(open, Math.min(0, downTranslation + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    int width = getChildAt(0).getWidth();
                    slideTo(main.getTranslationX() < -width / 2f ? -width : 0, true);
                    dragging = false;
                    return true;
                }
                break;
        }
        return dragging;
    }

    private void slideTo(float translation, boolean animation) {
        if (getChildCount() != 2) {
            return;
        }
        View main = getChildAt(1);
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(translation).setDuration(200).start();
        } else {
            main.setTranslationX(translation);
        }
    }
}
