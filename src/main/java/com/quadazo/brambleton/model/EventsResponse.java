package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of the event list endpoints.
 */
public class EventsResponse {

    @SerializedName("events")
    public ArrayList<Event> events;
}
