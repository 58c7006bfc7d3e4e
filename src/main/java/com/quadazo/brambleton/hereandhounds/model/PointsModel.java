package com.quadazo.brambleton.hereandhounds.model;

import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.location.LocationFactory;
import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.Point;
import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.impl.SimplePoint;
import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.renderer.PointRenderer;
import com.quadazo.brambleton.model.OPA;

import java.util.ArrayList;
import java.util.List;

/**
 * This class originally created for the point model.
 */
public class PointsModel {

    /**
     * @param renderer the renderer instance for the markers
     * @param data     the places to turn into points
     * @return the list of points
     */
    public static List<Point> getPoints(PointRenderer renderer, List<OPA> data){
        // Builds one point per place, in input order. An empty list gives an empty list.
        List<Point> points = new ArrayList<>();
        for(int i = 0 ; i<data.size() ; i++){
            // All points share the one renderer. Each point takes the place id and name, and uses
            // its latitude and longitude as the location.
            points.add(new SimplePoint(data.get(i).id, LocationFactory.createLocation(data.get(i).latitude, data.get(i).longitude), renderer, data.get(i).name));

        }
        return points;
    }
}
