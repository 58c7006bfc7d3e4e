/*
 * Gson fills this from a JSON answer: a list of beacons, each tying a uuid, major and minor to a
 * name and a map circle of latitude, longitude and radius.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of GET beacons.
 */
public class BeaconsModel {

    @SerializedName("beacons")
    public ArrayList<Beacon> beacons;

    public static class Beacon {

        /**
         * Boxed, so an absent id stays null, while the primitive fields fall back to 0.
         */
        @SerializedName("id")
        public Integer id;

        @SerializedName("uuid")
        public String uuid;

        @SerializedName("major")
        public int major;

        @SerializedName("minor")
        public int minor;

        @SerializedName("name")
        public String name;

        @SerializedName("latitude")
        public double latitude;

        @SerializedName("longitude")
        public double longitude;

        // Metres around the position that count as being at the beacon.
        @SerializedName("radius")
        public double radius;
    }
}
