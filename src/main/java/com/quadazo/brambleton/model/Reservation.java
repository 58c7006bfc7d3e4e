/*
 * Gson target for one reservation: its id, date and time strings, the place's id, the state and
 * whether it may be cancelled; fields are private and read only through getters.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A reservation of a place's time slot. State is "pending" or "approved".
 */
public class Reservation implements Serializable {

    @SerializedName("id")
    private Integer id;

    @SerializedName("date")
    private String date;

    @SerializedName("time")
    private String time;

    /**
     * A string, whereas OPA's id is an int, so comparing them needs a conversion.
     */
    @SerializedName("place_id")
    private String placeId;

    @SerializedName("state")
    private String state;

    @SerializedName("is_cancelable")
    private boolean isCancelable;

    public Integer getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getState() {
        return state;
    }

    public boolean isCancelable() {
        return isCancelable;
    }
}
