package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One slot of a place's day timetable. State is "available" or "booked"; a reservation is attached
 * only when the slot is the caller's own booking.
 */
public class TimeSlot implements Serializable {

    @SerializedName("time")
    private String time;

    @SerializedName("desc")
    private String desc;

    @SerializedName("state")
    private String state;

    @SerializedName("reservation")
    private SlotReservation reservation;

    public String getTime() {
        return time;
    }

    public String getDesc() {
        return desc;
    }

    public String getState() {
        return state;
    }

    public SlotReservation getReservation() {
        return reservation;
    }

    /**
     * The caller's reservation of the slot.
     */
    public static class SlotReservation extends Reservation {
    }
}
