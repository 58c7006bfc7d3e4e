package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

/**
 * A plain answer: the success flag and an optional message.
 */
public class CommonResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("message")
    public String message;
}
