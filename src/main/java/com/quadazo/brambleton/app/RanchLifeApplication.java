/*
 * Keeps a static reference to the running Application. On start-up it sets up preferences,
 * Estimote, a default font override, AWS and Firebase Analytics before any activity runs.
 * trackScreen reports screen names through the analytics instance created in onCreate.
 */
package com.quadazo.brambleton.app;

import android.app.Activity;
import android.app.Application;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadazo.brambleton.aws.AWSManager;
import com.quadazo.brambleton.utils.TypefaceUtil;

public class RanchLifeApplication extends Application {
    private static RanchLifeApplication instance;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        UserPreferences.getInstance(this);
        EstimoteSDK.initialize(getApplicationContext(), "YOUR_ESTIMOTE_APP_ID", "YOUR_ESTIMOTE_APP_TOKEN");
        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/raleway-regular.ttf");
        new AWSManager(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    public void trackScreen(Activity context, String screenName) {
        // Relies on onCreate having already set mFirebaseAnalytics.
        mFirebaseAnalytics.setCurrentScreen(context, screenName, null /* class override */);
    }



    /**
     * Returns null before onCreate has run and after onTerminate clears it.
     */
    public static RanchLifeApplication getInstance() {
        return instance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }
}
