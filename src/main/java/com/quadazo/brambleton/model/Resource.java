package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A file attached to an event; category "icon" marks the event's icon.
 */
public class Resource implements Serializable {

    @SerializedName("file")
    public String file;

    @SerializedName("category")
    public String cateogry;
}
