/*
 * Sign-in screen offering a guest entry or Facebook login. On the Facebook path, loginWithFB
 * starts the SDK login and onActivityResult hands its result to callbackManager. The registered
 * callback calls graphRequest, which fetches the profile and posts it to loginWithSocial. An
 * active account is stored by setUserData. An inactive one first asks for a passcode through
 * PassCodeFragment and registers with callSignUpApi, which also ends in setUserData. setUserData
 * writes the non-null fields into UserPreferences and routes to ResetPasswordActivity or
 * MainActivity, finishing this screen.
 */
package com.quadazo.brambleton.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.dialog.PassCodeFragment;
import com.quadazo.brambleton.model.OUser;
import com.quadazo.brambleton.model.UserResponse;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends FragmentActivity implements View.OnClickListener {

    private TextView guestExperiance;
    private CallbackManager callbackManager;
    private UserPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        preferences = UserPreferences.getInstance();
        // The SDK is initialised before setupFB, so it is ready when the login callback is
        // registered.
        FacebookSdk.sdkInitialize(getApplicationContext());

        guestExperiance = findViewById(R.id.activity_login_txt_guest);
        setupFB();

        guestExperiance.setOnClickListener(this);
        findViewById(R.id.btnFacebook).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_login_txt_guest:
                // Guest entry only opens GuestActivity; no guest session is requested from here.
                goToGuestHome();
                break;
            case R.id.btnFacebook:
                loginWithFB();
                break;
        }
    }

    private void goToGuestHome() {
        startActivity(new Intent(this, GuestActivity.class));
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    private void setupFB() {
        // Logs a Base64 SHA digest of each signing certificate, the key hash form Facebook login
        // matches against app settings. It only logs, and login continues even if it fails.
        getKeyHash();
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                graphRequest(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.e("dima", "onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("dima", "dd -- " + error);
            }
        });
    }

    private void getKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("namenotfound", "getKeyHash: " + e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("noalgorithm", "getKeyHash: " + e);
        }
    }

    public void graphRequest(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A failed request answers no object, and the login goes no further.
                        if (object == null)
                            return;
                        // getString throws JSONException when a field is absent, for instance when
                        // the email permission was declined. The catch below then logs it, and the
                        // login stops without a message to the user.
                        try {
                            String email = object.getString("email");
                            String first_name = object.getString("first_name");
                            String last_name = object.getString("last_name");
                            String id = object.getString("id");
                            // The picture address is built from the profile id rather than
                            // fetched: it points at the Graph picture endpoint for that id, at
                            // large size.
                            String image = String.format(Locale.getDefault(), "https://graph.facebook.com/%s/picture?type=large", id);

                            // This object is the social-login body. With a passcode token added,
                            // it later becomes the registration body inside callSignUpApi.
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("email",email);
                            jsonObject.addProperty("first_name",first_name);
                            jsonObject.addProperty("last_name", last_name);
                            jsonObject.addProperty("access_token",accessToken.getToken());
                            jsonObject.addProperty("social","facebook");
                            jsonObject.addProperty("deviceToken",preferences.getDeviceId());
                            jsonObject.addProperty("deviceType","Android");
                            jsonObject.addProperty("picture",image);
                            jsonObject.addProperty("id",id);
                            loginWithSocial(jsonObject);



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });

        Bundle parameters = new Bundle();
        // Only these four fields are requested, matching the getString calls above.
        parameters.putString("fields", "id,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }


    private void loginWithFB() {
        // Logging out first clears any cached Facebook session, so each tap runs a fresh login
        // asking for these permissions.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
    }

    private void loginWithSocial(final JsonObject userJsonObject) {
        startIndicator();

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);

        apiInterface.loginWithSocial(userJsonObject).enqueue(new ApiCallback<UserResponse>(this) {
            @Override
            public void onSuccess(UserResponse response) {
                OUser user = response.users;

                // isActive may be null. Null and false are both treated as inactive and lead to
                // the passcode dialog.
                if(user.isActive != null && user.isActive){
                    setUserData(user);
                }else{

                    PassCodeFragment passCodeFragment = new PassCodeFragment();
                    passCodeFragment.setOnTokenReceived(new PassCodeFragment.OnTokenReceived() {
                        @Override
                        public void onReceived(String token) {
                            // The token is added to the same object sent to social login, which is
                            // then wrapped under a "user" key. Registration thus carries the
                            // profile, device fields and passcode token together.
                            userJsonObject.addProperty("token",token);

                            JsonObject object = new JsonObject();
                            object.add("user",userJsonObject);
                            callSignUpApi(object);
                        }
                    });
                    passCodeFragment.show(getSupportFragmentManager(),passCodeFragment.getClass().getSimpleName());
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the FacebookCallback registered in setupFB is never called when
        // the login screen returns.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    private void callSignUpApi(JsonObject jsonObject) {

        startIndicator();

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);

        apiInterface.doRegister(jsonObject).enqueue(new ApiCallback<UserResponse>(this) {
            @Override
            public void onSuccess(UserResponse response) {

                OUser user = response.users;
                setUserData(user);
            }
        });
    }

    private void setUserData(OUser user){
        // Each field is written only when present, so a response missing a field leaves the
        // earlier stored value in place.
        if (user.id != null)
            preferences.setUserId(user.id);

        if (user.email != null)
            preferences.setEmail(user.email);

        if (user.firstName != null)
            preferences.setName(user.firstName);

        if (user.lastName != null)
            preferences.setSurname(user.lastName);

        if (user.picture != null)
            preferences.setProfilePicture(user.picture);

        if (user.userType != null)
            preferences.setUserType(user.userType);

        if (user.token != null)
            preferences.setUserToken(user.token);

        if (user.followers != null)
            preferences.setFollowers(user.followers);

        if (user.isSearchable != null) {
            preferences.setSearchable(user.isSearchable);
        }

        if (user.suggestedOptions != null) {
            // suggestedOptions is stored as a Gson JSON string, so readers must parse it back.
            preferences.setSuggestedOptions(new Gson().toJson(user.suggestedOptions));
        }

        if (user.timeZone != null) {
            preferences.setTimeZone(user.timeZone);
        }

        // Privacy settings are stored only as a set. If any of the three flags is missing, none
        // are written.
        if (user.isPhonePrivacy != null && user.isEmailPrivacy != null && user.isAddressPrivacy != null) {
            preferences.setPrivacy(user.isPhonePrivacy, user.isEmailPrivacy, user.isAddressPrivacy);
        }

        // Runs after the token is stored and before either screen opens.
        ApiClient.setClient();

        if (user.mustChangePassword) {
            preferences.setResetPassword(true);
            preferences.setGuest(false);
            // The token argument is not passed on. ResetPasswordActivity reads the token from
            // preferences, which were updated above. This activity is finished, so back does not
            // return to sign-in.
            goToResetPassword(user.token);
        } else {
            // Both branches clear the guest flag. The reset flag decides whether SplashActivity
            // may later send the user back to ResetPasswordActivity.
            preferences.setResetPassword(false);
            preferences.setGuest(false);
            Toast.makeText(StartupActivity.this, String.format(getString(R.string.logged_in_successfully), user.email), Toast.LENGTH_LONG).show();
            goToHome();
        }

    }

    @Override
    public void startIndicator() {
        // The overlay consumes every touch by returning true, so views beneath it cannot be tapped
        // while a request runs.
        findViewById(R.id.view_indicator).setVisibility(View.VISIBLE);
        findViewById(R.id.view_indicator).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void stopIndicator() {
        // Any exception here is caught and logged, so hiding the overlay never throws to the
        // caller.
        try {
            findViewById(R.id.view_indicator).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void goToResetPassword(String token) {
        startActivity(new Intent(this, ResetPasswordActivity.class));
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    private void goToHome() {
        UserPreferences.getInstance();
        // Marks the session as a normal user. NEW_TASK with CLEAR_TOP removes any activities above
        // an existing MainActivity, and finish drops this screen from the back stack.
        Constants.user = User.NORMAL;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }
}
