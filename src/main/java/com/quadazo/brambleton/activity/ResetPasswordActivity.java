/*
 * Lets a user who must change their password enter and confirm a new one, check it locally, and
 * send it to the server with the session token held in UserPreferences. onCreate reads that token
 * once, so it must already be stored before this screen opens, as StartupActivity.setUserData
 * does. A button click runs validatePassword, which calls updatePassword only when every check
 * passes. A successful answer clears the reset flag, and goToHome picks the next screen.
 */
package com.quadazo.brambleton.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.introduction.IntroductionActivity;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.CommonUtils;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

public class ResetPasswordActivity extends FragmentActivity implements View.OnClickListener {

    private EditText passwordEditText, confirmPasswordEditText;
    private String token;
    private UserPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        RanchLifeApplication.getInstance().trackScreen(this, "Reset Password View");

        preferences = UserPreferences.getInstance();
        // Read once here. updatePassword sends this cached value, so a token changed later in
        // preferences is not picked up while this screen lives.
        token = preferences.getUserToken();

        passwordEditText = findViewById(R.id.activity_reset_password_edt_password);
        confirmPasswordEditText = findViewById(R.id.activity_reset_password_edt_confirm_password);

        findViewById(R.id.activity_reset_password_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_reset_password_btn:
                validatePassword();
                break;
        }
    }

    private void validatePassword() {
        // Both fields are trimmed, so surrounding spaces neither count toward the five-character
        // minimum nor cause a mismatch. The trimmed value is the one sent to the server.
        String password = passwordEditText.getText().toString().trim();
        String confirmPassword = confirmPasswordEditText.getText().toString().trim();

        boolean isValidPassword = false;
        // Checks run in this order, and only the first failing one shows a dialog. For example,
        // "abcd" stops at the length check (4 < 5), while "abcde" with a confirmation of "abcdf"
        // passes both length checks and fails the equality test.
        if (TextUtils.isEmpty(password)) {
            showAlertDialog(this, getResources().getString(R.string.app_name), "Enter password");
        } else if (!TextUtils.isEmpty(password) && password.length() < 5) {
            showAlertDialog(this, getResources().getString(R.string.app_name), "A minimum of five (5) characters is required for your new password");
        } else if (TextUtils.isEmpty(confirmPassword)) {
            showAlertDialog(this, getResources().getString(R.string.app_name), "Enter confirm password");
        } else if (!TextUtils.isEmpty(confirmPassword) && confirmPassword.length() < 5) {
            showAlertDialog(this, getResources().getString(R.string.app_name), "A minimum of five (5) characters is required for your new password");
        } else if(!password.equals(confirmPassword)) {
            showAlertDialog(this, getResources().getString(R.string.app_name), "The passwords you have entered do not match");
        }else {
            isValidPassword = true;
        }

        if (isValidPassword) {
            CommonUtils.dismissKeyboard(this);
            updatePassword(password);
        }
    }

    private void updatePassword(String password) {
        startIndicator();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject request = new JsonObject();
        request.addProperty("token", token);
        request.addProperty("password", password);

        // The reset flag is cleared before navigating, so SplashActivity no longer finds it set on
        // later launches.
        apiInterface.updatePassword(request).enqueue(new ApiCallback<JsonObject>(this) {
            @Override
            public void onSuccess(JsonObject response) {
                preferences.setResetPassword(false);
                goToHome();
            }
        });
    }

    private void goToHome() {
        UserPreferences userPreferences = UserPreferences.getInstance();
        Constants.user = User.NORMAL;
        // A user whose first-time flag is still set sees IntroductionActivity, and everyone else
        // goes straight to MainActivity. finish removes this screen, so back does not return to
        // it.
        if (!userPreferences.isFirstTime()) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, IntroductionActivity.class));
        }
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }
}
