/*
 * Runs one asynchronous version check. execute fetches the backend's version JSON, reads its
 * optional version and url fields, and compares the version with the installed versionName. The
 * outcome reaches the listener as a Result, which can also open the update link; with no listener
 * set, the result is dropped. The listener must be set before the response arrives. Result is an
 * inner class so it can use the activity for the package name and to start the link.
 */
package com.quadazo.brambleton.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the backend for the current app version ({"version": "1.2.0", "url": "..."}) and compares
 * it with the installed versionName. A failed check counts as "no new version".
 */
public class CheckNewAppVersion {

    private final Activity activity;
    private ITaskComplete listener;

    public CheckNewAppVersion(Activity activity) {
        this.activity = activity;
    }

    public CheckNewAppVersion setOnTaskCompleteListener(ITaskComplete listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.GetCurrentVersionName().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                String version = null;
                String url = null;
                if (body != null) {
                    // A missing or JSON null field stays null, and isNewer then answers false.
                    if (body.has("version") && !body.get("version").isJsonNull()) {
                        version = body.get("version").getAsString();
                    }
                    if (body.has("url") && !body.get("url").isJsonNull()) {
                        url = body.get("url").getAsString();
                    }
                }
                complete(new Result(isNewer(version, installedVersion()), url));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                complete(new Result(false, null));
            }
        });
    }

    private void complete(Result result) {
        if (listener != null) {
            listener.onTaskComplete(result);
        }
    }

    private String installedVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares dotted versions number by number, e.g. "1.10" is newer than "1.9".
     */
    static boolean isNewer(String latest, String installed) {
        // An unknown version on either side counts as not newer, so a failed lookup never reports
        // an update.
        if (TextUtils.isEmpty(latest) || TextUtils.isEmpty(installed)) {
            return false;
        }
        String[] a = latest.trim().split("\\.");
        String[] b = installed.trim().split("\\.");
        // The shorter version is padded with zeros: "1.2" against "1.2.0" compares 1 with 1, 2
        // with 2 and 0 with 0, then returns false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? toNumber(a[i]) : 0;
            int y = i < b.length ? toNumber(b[i]) : 0;
            if (x != y) {
                // The first differing part decides: "2.0" against "1.9.9" stops at 2 > 1 and
                // returns true.
                return x > y;
            }
        }
        return false;
    }

    private static int toNumber(String part) {
        // Keeps only the leading digits: "3-beta" gives 3 and "rc1" gives 0.
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public interface ITaskComplete {
        void onTaskComplete(Result result);
    }

    public class Result {

        private final boolean newVersion;
        private final String url;

        Result(boolean newVersion, String url) {
            this.newVersion = newVersion;
            this.url = url;
        }

        public boolean hasNewVersion() {
            return newVersion;
        }

        /**
         * Opens the update link, or the app's store page when the backend gave none.
         */
        public void openUpdateLink() {
            // The market scheme opens the store app; if no activity handles the link, the
            // exception is caught and nothing opens.
            String link = !TextUtils.isEmpty(url) ? url : "market://details?id=" + activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
