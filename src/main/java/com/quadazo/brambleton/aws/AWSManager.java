/*
 * Uploads a local file with an HTTP PUT to a storage path under the base URL and passes the URL
 * from the JSON reply to a listener. Each new instance registers itself as the static instance, so
 * getInstance returns the most recently made one, or null before any exists. Each upload runs on
 * its own new thread and reports back through a main-looper Handler.
 */
package com.quadazo.brambleton.aws;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.brambleton.R;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads photos to the photo storage: PUT {base_url}storage/{userId}/{fileName} with the file's
 * bytes; the answer carries the public URL of the stored file.
 */
public class AWSManager {

    /**
     * Set by the constructor; each new AWSManager replaces the previous one.
     */
    private static AWSManager instance;
    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AWSManager(Context context) {
        this.context = context;
        instance = this;
    }

    public static AWSManager getInstance() {
        return instance;
    }

    /**
     * Sends the file on a background thread and reports on the main thread: success with the
     * public URL, or failure with a null URL.
     */
    public void uploadImage(final String userId, final String path, final OnUploadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null on any failure: a bad base URL, an I/O error, a non-2xx status,
                // unparsable JSON, or a body without success true and a url.
                String url = null;
                try {
                    File file = new File(path);
                    HttpUrl httpUrl = HttpUrl.parse(context.getString(R.string.base_url)).newBuilder()
                            .addPathSegment("storage")
                            .addPathSegment(String.valueOf(userId))
                            .addPathSegment(System.currentTimeMillis() + "_" + file.getName())
                            .build();
                    Request request = new Request.Builder()
                            .url(httpUrl)
                            .put(RequestBody.create(MediaType.parse("application/octet-stream"), file))
                            .build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        // A response body can be read only once, so it is parsed straight away.
                        JsonObject json = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        // All three checks must pass. A success of false or a missing url leaves
                        // url null.
                        if (json.has("success") && json.get("success").getAsBoolean() && json.has("url"))
                            url = json.get("url").getAsString();
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = url;
                // The listener always runs on the main thread, so it may update views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpload(result != null, result);
                    }
                });
            }
        }).start();
    }

    public interface OnUploadListener {
        /**
         * success is true exactly when url is non-null.
         */
        void onUpload(boolean success, String url);
    }
}
