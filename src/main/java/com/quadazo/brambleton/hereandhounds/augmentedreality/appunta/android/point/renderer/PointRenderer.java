package com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.renderer;

import android.graphics.Canvas;

import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.Point;

/**
 * Draws a point where the augmented-reality view places it.
 */
public interface PointRenderer {

    /**
     * @param x        horizontal position of the point on the canvas
     * @param y        vertical position of the point on the canvas
     * @param distance metres from the current location to the point
     */
    void drawPoint(Point point, Canvas canvas, float x, float y, float distance);
}
