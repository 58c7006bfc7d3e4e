/*
 * Describes a place for the augmented-reality drawing: its id and name, where it is, and the
 * renderer that draws it.
 */
package com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point;

import android.location.Location;

import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.renderer.PointRenderer;

/**
 * A place shown on the augmented-reality screen.
 */
public interface Point {

    int getId();

    String getName();

    Location getLocation();

    PointRenderer getRenderer();
}
