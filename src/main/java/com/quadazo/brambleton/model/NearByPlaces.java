package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of GET places with a position and distance: the places around it.
 */
public class NearByPlaces {

    @SerializedName("places")
    public ArrayList<OPA> places;
}
