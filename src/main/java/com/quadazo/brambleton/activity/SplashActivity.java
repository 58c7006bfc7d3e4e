/*
 * Decides where the app goes at launch. Each time the screen resumes it runs a CheckNewAppVersion
 * task. When a newer version is reported, a dialog that cannot be cancelled offers only an update
 * link and no route is taken. Otherwise goToLoginctivity routes by the stored token and the
 * first-time, guest and reset-password flags. With no token, guestLogin asks the server for a
 * guest session and opens MainActivity as a guest on success, or GuestActivity on any other
 * outcome. Before MainActivity starts, the shared Constants.user is set to match.
 */
package com.quadazo.brambleton.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.model.OUser;
import com.quadazo.brambleton.model.UserResponse;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.CheckNewAppVersion;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends FragmentActivity implements CheckNewAppVersion.ITaskComplete {

    private UserPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        preferences = UserPreferences.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        preferences = UserPreferences.getInstance();
        // Runs on every resume, not only on creation, so coming back from the update link triggers
        // a fresh check.
        new CheckNewAppVersion(this).setOnTaskCompleteListener(this).execute();
    }

    private void goToLoginctivity() {
        // A non-empty token counts as signed in. The reset-password check sits only in the
        // first-time branch, so a returning user whose reset flag is still set goes to
        // MainActivity instead.
        if (!TextUtils.isEmpty(preferences.getUserToken())) {
            if (!preferences.isFirstTime()) {
                if(!preferences.isGuest()){
                    Constants.user = User.NORMAL;
                }else{
                    Constants.user = User.GUEST;
                }

                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            } else if(preferences.isResetPassword()){
                startActivity(new Intent(SplashActivity.this, ResetPasswordActivity.class));
            } else {
                // The first-time, non-reset case sets the user type exactly as the returning-user
                // branch does.
                if(!preferences.isGuest()){
                    Constants.user = User.NORMAL;
                }else{
                    Constants.user = User.GUEST;
                }
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            }
        } else {
            // guestLogin only enqueues the request. The finish below runs before the answer
            // arrives, and the callback opens the next screen afterwards.
            guestLogin("");
        }

        // Reached on every path through this method, so back never returns to the splash.
        finish();
    }

    @Override
    public void onTaskComplete(final CheckNewAppVersion.Result result) {
        // With a new version, the positive button opens the update link and nothing else. No route
        // is taken, and back or an outside tap cannot dismiss the dialog.
        if (result.hasNewVersion()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage("New Update Available.");
            builder.setCancelable(false);

            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result.openUpdateLink();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            goToLoginctivity();
        }
    }

    /**
     * Sends the passcode, device token and device type. A response body with isSuccess stores the
     * returned fields and opens MainActivity as a guest. Any other response, and a network
     * failure, opens GuestActivity.
     */
    private void guestLogin(String passcode) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("passcode", passcode);
        jsonObject.addProperty("device_token", preferences.getDeviceToken());
        jsonObject.addProperty("device_type", "Android");

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<UserResponse> userResponseCall = apiInterface.doGuestLogin(jsonObject);

        userResponseCall.enqueue(new Callback<UserResponse>() {

            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // Retrofit gives a null body for a non-successful status, which falls to the else
                // branch like a rejected login.
                UserResponse userResponse = response.body();
                if (userResponse != null && userResponse.isSuccess) {
                    OUser user = userResponse.users;

                    // Five values are stored here. Apart from the guest flag, each is written only
                    // when the server sent it, so earlier stored values survive missing fields.
                    preferences.setGuest(user.isGuest);

                    if (user.picture != null)
                        preferences.setProfilePicture(user.picture);

                    if (user.token != null)
                        preferences.setUserToken(user.token);

                    if (user.guestExperienceName != null)
                        preferences.setGuestName(user.guestExperienceName);

                    if (user.timeZone != null)
                        preferences.setTimeZone(user.timeZone);

                    // Runs after the token is stored and before MainActivity opens.
                    ApiClient.setClient();
                    goToGuestActivityHome();
                } else {
                    goToGuestHome();
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                stopIndicator();
                t.printStackTrace();
                goToGuestHome();
            }
        });
    }

    private void goToGuestActivityHome() {
        preferences = UserPreferences.getInstance();
        // The user type is set to GUEST here whatever isGuest the server returned. NEW_TASK with
        // CLEAR_TOP removes any activities above an existing MainActivity in its task.
        Constants.user = User.GUEST;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    private void goToGuestHome() {
        // Used both for a rejected guest login and for a network failure.
        startActivity(new Intent(this, GuestActivity.class));
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }
}
