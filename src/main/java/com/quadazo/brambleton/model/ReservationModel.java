/*
 * Gson target pairing one raw date string with that date's TimeSlot list; either is null when its
 * key is missing.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The timetable of a place for one date.
 */
public class ReservationModel {

    @SerializedName("date")
    private String date;

    @SerializedName("time_slots")
    private List<TimeSlot> timeSlots;

    public String getDate() {
        return date;
    }

    public List<TimeSlot> getTimeSlots() {
        return timeSlots;
    }
}
