// Stand-in for the Facebook SDK (a sign-in service), written from the app's callers: it only keeps
// the application context the app hands it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * The context given to sdkInitialize, or the running application when the SDK was not
     * initialised (the app calls this from screens that never initialise it).
     */
    public static Context getApplicationContext() {
        if (applicationContext == null) {
            applicationContext = com.quadazo.brambleton.app.RanchLifeApplication.getInstance();
        }
        return applicationContext;
    }
}
