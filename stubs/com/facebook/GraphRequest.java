// Stand-in for the Facebook SDK (a sign-in service), written from the app's callers: the "me"
// request answers the signed-in stand-in account's fields.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread with the fields named in the "fields" parameter (all of the
     * account's fields when none are named); a field the account lacks is left out.
     */
    public void executeAsync() {
        final JSONObject object = new JSONObject();
        JSONObject account = accessToken != null ? accessToken.getAccount() : null;
        if (account != null) {
            try {
                String fields = parameters.getString("fields");
                if (TextUtils.isEmpty(fields)) {
                    for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        object.put(key, account.get(key));
                    }
                } else {
                    for (String field : fields.split(",")) {
                        field = field.trim();
                        if (account.has(field)) {
                            object.put(field, account.get(field));
                        }
                    }
                }
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(object, new GraphResponse());
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
