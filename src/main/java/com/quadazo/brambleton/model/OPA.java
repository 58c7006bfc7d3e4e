package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A place or club ("Parks & Amenities" or "Clubs"). Its open periods are parsed separately into
 * closeTimeHashMap (weekday -> "open-close"; a weekday without an entry is closed).
 */
public class OPA implements Serializable {

    public static final String[] WEEKDAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("events")
    public List<Event> events;

    @SerializedName("reservations")
    public ArrayList<Reservation> reservations;

    @SerializedName("fully_reserved_dates")
    private List<String> fully_reserved_dates;

    // Client-only (not sent by the backend): the list the place was opened from, and the open
    // periods by weekday.
    @SerializedName("is_from_which")
    public String isFromWhich;

    @SerializedName("close_time_map")
    public HashMap<String, String> closeTimeHashMap;

    public OPA() {
    }

    public void setIsFromWhich(String isFromWhich) {
        this.isFromWhich = isFromWhich;
    }

    public ArrayList<Reservation> getReservations() {
        return reservations;
    }

    /**
     * The fully reserved dates ("yyyy-MM-dd") as local midnights in milliseconds; never null.
     */
    public Set<Long> getFully_reserved_dates() {
        Set<Long> days = new HashSet<>();
        if (fully_reserved_dates != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (String date : fully_reserved_dates) {
                try {
                    days.add(format.parse(date).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return days;
    }

    /**
     * The lowercase weekday names that have an open period (the days of closeTimeHashMap), in week
     * order: the weekdays a reservation can be made on. Without known open periods, every day.
     */
    public ArrayList<String> GetCloseDaysList() {
        ArrayList<String> days = new ArrayList<>();
        for (String day : WEEKDAYS) {
            if (closeTimeHashMap == null || closeTimeHashMap.containsKey(day)) {
                days.add(day);
            }
        }
        return days;
    }
}
