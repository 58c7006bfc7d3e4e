package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of GET users: the neighbours with the caller's follow state.
 */
public class FollowingUsersResponse {

    @SerializedName("users")
    public ArrayList<FollowingUser> users;
}
