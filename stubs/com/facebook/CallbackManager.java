// Stand-in for the Facebook SDK (a sign-in service), written from the app's callers. The stand-in
// LoginManager reports to its callback directly, so no activity result ever belongs to it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    CallbackManager() {
    }

    /** Returns false: no activity result is a login result here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
