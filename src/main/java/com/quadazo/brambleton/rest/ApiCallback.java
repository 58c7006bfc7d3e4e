/*
 * Base Retrofit callback that turns each HTTP result into either a subclass's onSuccess call or an
 * alert on the owning activity. onResponse passes status 200 and 202 bodies to onSuccess. It
 * answers 401 by stopping the tracker service and opening the login screen, and turns any other
 * status into an exception passed to onFailure. onFailure picks a message from the exception type
 * and shows it unless validation is off or the call was canceled. The progress indicator is
 * stopped in onFailure whenever an activity is set, but in onResponse only when validation is on.
 */
package com.quadazo.brambleton.rest;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.service.TrackerService;
import com.quadazo.brambleton.utils.CommonUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {

    private static final String NO_INTERNET = "No Internet Connection Available";
    private static final String TIMEOUT = "Connection Timeout";
    private static final String SOMETHING_WRONG = "Something went wrong.Please try again later";
    private static final String SERVER_NOT_RESPONDING = "Server is not responding.Please try again later";
    private static final String UNEXPECTED_RESPONSE = "Unexpected response from server. Please try again later";
    private static final String PARSE_ERROR = "Unable to parse response from server";

    private FragmentActivity fragmentActivity;
    /**
     * When false, onResponse leaves the indicator running and onFailure shows no dialog; success
     * handling and the 401 path still run.
     */
    private boolean validateResponse = true;

    /**
     * Validation stays on with this constructor; a null activity just skips the indicator and
     * dialog steps.
     */
    public ApiCallback(FragmentActivity fragmentActivity) {

        this.fragmentActivity = fragmentActivity;
    }

    public ApiCallback(FragmentActivity fragmentActivity, boolean validateResponse) {

        this.fragmentActivity = fragmentActivity;
        this.validateResponse = validateResponse;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        Log.e("Response", "onResponse: " + response.body());
        /* Check if we need to validate error response */
        if (validateResponse) {

            /* Stop indicator if activity is not null */
            if (fragmentActivity != null) {

                fragmentActivity.stopIndicator();
            }
        }
        /* Check response status and send data accordingly */
        if (response.isSuccessful() && response.code() == 200) {
            // Only 200 and 202 reach onSuccess; another 2xx code such as 201 or 204 falls through
            // to the error-body branch below.
            onSuccess(response.body());
        } else if (response.isSuccessful() && response.code() == 202) {
            onSuccess(response.body());
        } else if (response.code() == 401) {
            /*Disable location service when the session is unauthorized*/
            if (TrackerService.isRunning()) {

                // doUnbindService exists only on MainActivity, so from any other activity the
                // service keeps running while the login screen opens.
                if (fragmentActivity != null && fragmentActivity instanceof MainActivity) {

                    ((MainActivity) fragmentActivity).doUnbindService();
                    fragmentActivity.stopService(new Intent(fragmentActivity, TrackerService.class));
                }
            }
            // No onFailure call follows a 401, so no alert dialog is shown for it.
            CommonUtils.showLoginScreen(fragmentActivity);
        } else {
            /*  Parse error message from the error body */
            try {
                // Reading the source consumes the error body, so it can be read only once. A
                // malformed body makes Gson throw JsonSyntaxException, which is caught below and
                // mapped to the parse-error message.
                String errorBody = response.errorBody().source().readUtf8();
                Gson gson = new Gson();
                ResponseModel errorResponse = gson.fromJson(errorBody, ResponseModel.class);
                // If the body parses to null, as Gson does for an empty string, onFailure shows
                // the unexpected-response message.
                if (errorResponse != null) {
                    onFailure(call, new IOException(errorResponse.getMessage()));
                } else {
                    onFailure(call, new IOException(UNEXPECTED_RESPONSE));
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(call, e);
            }

        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (fragmentActivity != null) {
            fragmentActivity.stopIndicator();
        }
        /* Check if we need to validate error response */
        if (!validateResponse) {

            return;
        }

        /* Check if call is not canceled*/
        if (!call.isCanceled()) {

            /* If call fails then show corresponding error message */
            t.printStackTrace();
            // Order matters: SocketTimeoutException, UnknownHostException and ConnectException are
            // all IOException subclasses, so they must be tested before the generic IOException
            // branch or their own messages would never be chosen.
            String error;
            if (t instanceof SocketTimeoutException) {

                error = TIMEOUT;
            } else if (t instanceof UnknownHostException) {

                error = NO_INTERNET;
            } else if (t instanceof ConnectException) {

                error = SERVER_NOT_RESPONDING;
            } else if (t instanceof JSONException || t instanceof JsonSyntaxException) {

                error = PARSE_ERROR;
            } else if (t instanceof IOException) {

                // IOExceptions built in onResponse carry the server's text, so an error body whose
                // parsed message is "Card declined" shows exactly that in the dialog.
                error = t.getMessage();
            } else {

                error = SOMETHING_WRONG;
            }

            /* Show alert dialog with error message */
            if (fragmentActivity != null) {

                // The app name string resource is used as the dialog title.
                fragmentActivity.showAlertDialog(fragmentActivity, fragmentActivity.getString(R.string.app_name), error);
            }
        }
    }

    /**
     * Invoked only for status 200 or 202, with response.body() passed unchanged.
     */
    public abstract void onSuccess(T response);
}
