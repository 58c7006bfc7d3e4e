package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the auth, profile and user endpoints: the success flag and one user.
 */
public class UserResponse {

    @SerializedName("success")
    public boolean isSuccess;

    // A single user despite the plural name.
    @SerializedName("user")
    public OUser users;
}
