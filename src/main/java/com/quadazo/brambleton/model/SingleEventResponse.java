package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the single-event endpoints: one event.
 */
public class SingleEventResponse {

    // A single event despite the plural name.
    @SerializedName("event")
    public Event events;
}
