// Stand-in for the Facebook SDK (a sign-in service), written from the app's callers.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
