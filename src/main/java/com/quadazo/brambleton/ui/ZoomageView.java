/*
 * ImageView that handles pinch zoom through a ScaleGestureDetector fed from onTouchEvent. On the
 * first pinch it copies the fitted image matrix and switches to MATRIX scale type. It then scales
 * that matrix about the focus point, keeping the cumulative scale between 1 and 4. When a pinch
 * ends at scale 1, the view returns to FIT_CENTER.
 */
package com.quadazo.brambleton.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch, between its fitted size and four times that, around the
 * fingers' focus.
 */
public class ZoomageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix zoomMatrix = new Matrix();
    /**
     * Cumulative zoom relative to the fitted picture, not the matrix's absolute scale.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;

    public ZoomageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // Start from the fitted picture as it is drawn now.
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the product, then derives the factor actually applied: at scale 3.5 a raw
                // factor of 1.5 gives newScale 4 and an applied factor of 4/3.5, about 1.14.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = newScale / scale;
                scale = newScale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Only a pinch that ends back at the fitted size resets; any zoom above 1 is kept.
                if (scale <= 1f)
                    resetZoom();
            }
        });
    }

    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While zoomed, keep a surrounding pager from taking the gesture.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        // Always consumes the touch, so the detector sees the whole gesture.
        return true;
    }
}
