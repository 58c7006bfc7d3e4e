// Stand-in for the Facebook SDK (a sign-in service), written from the app's callers. Logging in
// signs in the one local account of the data file /com/facebook/standin-account.json (class path)
// and reports it to the registered callback; with no account there it reports cancel.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class LoginManager {

    /** The account data file; a test in this package may point it elsewhere (null: no account). */
    static String accountResource = "/com/facebook/standin-account.json";

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        currentToken = null;
    }

    /**
     * Signs in the configured account and reports it on the main thread: onSuccess with its token,
     * onCancel when no account is configured, onError when the data file can't be read.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Runnable report;
        try {
            JSONObject account = readAccount();
            if (account == null) {
                report = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onCancel();
                    }
                };
            } else {
                currentToken = new AccessToken("standin-" + account.getString("id"), account);
                final LoginResult result = new LoginResult(currentToken);
                report = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onSuccess(result);
                    }
                };
            }
        } catch (IOException | JSONException e) {
            final FacebookException error = new FacebookException("stand-in account unreadable: " + e.getMessage());
            report = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onError(error);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(report);
    }

    /** The account object, or null when there is no file, it is empty or it has no id. */
    private static JSONObject readAccount() throws IOException, JSONException {
        InputStream in = accountResource == null ? null : LoginManager.class.getResourceAsStream(accountResource);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        String text = out.toString("UTF-8").trim();
        if (text.isEmpty()) {
            return null;
        }
        JSONObject account = new JSONObject(text);
        return account.optString("id").isEmpty() ? null : account;
    }
}
