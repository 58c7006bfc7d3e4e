package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer with one place.
 */
public class SinglePAResponse {

    @SerializedName("place")
    public OPA place;
}
