/*
 * Builds and holds one process-wide Retrofit instance for the base URL taken from resources. It
 * uses a Gson with ItemTypeAdapterFactory registered and an OkHttp interceptor that adds the
 * bearer token. getClient builds the instance lazily on first use and setClient replaces it; both
 * are synchronized on the class, so a rebuild cannot interleave with a lazy build. Because the
 * interceptor reads the token on every request, a token change also reaches calls made through an
 * older instance.
 */
package com.quadazo.brambleton.rest;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.app.UserPreferences;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The shared Retrofit client. Every request carries "Authorization: Bearer <token>" while a user
 * token is stored; responses are parsed by Gson through ItemTypeAdapterFactory.
 */
public class ApiClient {

    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            setClient();
        }
        return retrofit;
    }

    /**
     * Rebuilds the client, e.g. after a new token was stored.
     */
    public static synchronized void setClient() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                .create();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // The token is read per request rather than when the client is built, so
                        // requests sent after the token is cleared go out without the header.
                        String token = UserPreferences.getInstance().getUserToken();
                        if (!TextUtils.isEmpty(token)) {
                            request = request.newBuilder()
                                    .header("Authorization", "Bearer " + token)
                                    .build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(RanchLifeApplication.getInstance().getString(R.string.base_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }
}
