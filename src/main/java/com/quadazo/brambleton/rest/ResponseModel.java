package com.quadazo.brambleton.rest;

import com.google.gson.annotations.SerializedName;

/**
 * The error body of the backend: {"success": false, "message": "..."}.
 */
public class ResponseModel {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
