package com.quadazo.brambleton.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.model.OUser;
import com.quadazo.brambleton.model.UserResponse;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

/**
 * Reached when the guest entry without a passcode failed: the guest types a passcode and tries
 * again, or goes to sign-in.
 */
public class GuestActivity extends FragmentActivity implements View.OnClickListener {

    private EditText passcodeEditText;
    private UserPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);
        preferences = UserPreferences.getInstance();

        passcodeEditText = findViewById(R.id.activity_guest_edt_passcode);
        findViewById(R.id.activity_guest_btn_submit).setOnClickListener(this);
        findViewById(R.id.activity_guest_btn_sign_in).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_guest_btn_submit:
                guestLogin(passcodeEditText.getText().toString().trim());
                break;
            case R.id.activity_guest_btn_sign_in:
                startActivity(new Intent(this, StartupActivity.class));
                overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
                finish();
                break;
        }
    }

    /**
     * A refused passcode comes back as an error with the server's message, which ApiCallback shows.
     */
    private void guestLogin(String passcode) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("passcode", passcode);
        jsonObject.addProperty("device_token", preferences.getDeviceToken());
        jsonObject.addProperty("device_type", "Android");

        startIndicator();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.doGuestLogin(jsonObject).enqueue(new ApiCallback<UserResponse>(this) {
            @Override
            public void onSuccess(UserResponse response) {
                if (response == null || !response.isSuccess || response.users == null) {
                    showAlertDialog(GuestActivity.this, getString(R.string.app_name), getString(R.string.screens_invalid_passcode));
                    return;
                }
                OUser user = response.users;
                preferences.setGuest(user.isGuest);

                if (user.picture != null)
                    preferences.setProfilePicture(user.picture);

                if (user.token != null)
                    preferences.setUserToken(user.token);

                if (user.guestExperienceName != null)
                    preferences.setGuestName(user.guestExperienceName);

                if (user.timeZone != null)
                    preferences.setTimeZone(user.timeZone);

                ApiClient.setClient();
                goToHome();
            }
        });
    }

    private void goToHome() {
        Constants.user = User.GUEST;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }
}
