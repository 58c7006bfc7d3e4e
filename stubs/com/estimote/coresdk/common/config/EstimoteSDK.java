// Stand-in for the Estimote SDK (a beacon device's SDK), written from the app's callers: it keeps
// the configuration it is given.
package com.estimote.coresdk.common.config;

import android.content.Context;

public final class EstimoteSDK {

    static Context applicationContext;
    static String appId;
    static String appToken;

    private EstimoteSDK() {
    }

    public static void initialize(Context applicationContext, String appId, String appToken) {
        EstimoteSDK.applicationContext = applicationContext;
        EstimoteSDK.appId = appId;
        EstimoteSDK.appToken = appToken;
    }
}
