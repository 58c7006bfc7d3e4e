// Stand-in for Firebase Analytics (a service), written from the app's callers: it records the
// screen names it is given, in order, instead of sending them anywhere.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Every screen name given, oldest first; the last one is the current screen. */
    final List<String> screenNames = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        screenNames.add(screenName);
    }
}
