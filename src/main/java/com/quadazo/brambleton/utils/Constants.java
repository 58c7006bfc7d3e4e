package com.quadazo.brambleton.utils;

/**
 * App-wide state.
 */
public class Constants {

    // The kind of the current user; set when a session starts.
    public static User user;
}
