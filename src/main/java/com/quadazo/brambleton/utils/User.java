package com.quadazo.brambleton.utils;

/**
 * The kind of the signed-in user.
 */
public enum User {
    NORMAL,
    GUEST
}
