/*
 * Holds a point's id, location, renderer and name, all fixed at construction and returned
 * unchanged through the Point methods that PointsView and the renderer read.
 */
package com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.impl;

import android.location.Location;

import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.Point;
import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.renderer.PointRenderer;

public class SimplePoint implements Point {

    private final int id;
    private final Location location;
    private final PointRenderer renderer;
    private final String name;

    /**
     * Nothing is checked here; a null location or renderer is stored as given, and PointsView
     * fails when it uses it.
     */
    public SimplePoint(int id, Location location, PointRenderer renderer, String name) {
        this.id = id;
        this.location = location;
        this.renderer = renderer;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public PointRenderer getRenderer() {
        return renderer;
    }
}
