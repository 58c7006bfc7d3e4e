// Small working replacement of LoadingDots (a UI library that no registry serves), written from the
// app's callers: three dots, one after the other raised and darkened, while the view is shown.
package com.eyalbira.loadingdots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A single Runnable moves the active dot on modulo 3 every 300 ms and posts itself again.
 * `schedule()` removes it before posting, so attaching, visibility changes and each step leave at
 * most one pending, and none while detached or hidden.
 */
public class LoadingDots extends View {

    private static final long STEP_MILLIS = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dot;
    private int active;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            active = (active + 1) % 3;
            invalidate();
            schedule();
        }
    };

    public LoadingDots(Context context) {
        this(context, null);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        dot = 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (dot * 5) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (dot * 2) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dot / 2;
        float baseline = getHeight() - getPaddingBottom() - radius;
        for (int i = 0; i < 3; i++) {
            paint.setColor(i == active ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(getPaddingLeft() + radius + i * dot * 2, i == active ? baseline - radius : baseline, radius, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        schedule();
    }

    /** Keeps one step pending while the view is attached and shown, none otherwise. */
    private void schedule() {
        removeCallbacks(step);
        if (isAttachedToWindow() && isShown()) {
            postDelayed(step, STEP_MILLIS);
        }
    }
}
