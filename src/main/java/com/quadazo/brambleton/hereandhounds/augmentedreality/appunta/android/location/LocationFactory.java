/*
 * Builds an Android Location holding only a latitude and longitude under the fixed provider name
 * "appunta", for distance and bearing calculations.
 */
package com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.location;

import android.location.Location;

/**
 * Makes the locations of the augmented-reality points.
 */
public class LocationFactory {

    public static Location createLocation(double latitude, double longitude) {
        Location location = new Location("appunta");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
