/*
 * Stores the signed-in user's session and profile as key-value pairs in one private
 * SharedPreferences file, behind a process-wide singleton. Each setter writes one key with apply,
 * so getters see the new value at once while the disk write happens later. clear wipes the file
 * except for the first-run flag and the device id. The no-argument getInstance takes its context
 * from RanchLifeApplication.getInstance().
 */
package com.quadazo.brambleton.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The signed-in user's session and profile, kept in SharedPreferences. The first-run flag starts
 * true and survives clear().
 */
public class UserPreferences {

    /**
     * Name of the preferences file. Changing it would start every user with empty preferences.
     */
    private static final String PREFERENCES = "com.example.ibis.android.app.UserPreferences.PREFERENCES";

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN = "user_token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_SURNAME = "surname";
    private static final String KEY_PICTURE = "profile_picture";
    private static final String KEY_USER_TYPE = "user_type";
    private static final String KEY_FOLLOWERS = "followers";
    private static final String KEY_SEARCHABLE = "searchable";
    private static final String KEY_SUGGESTED_OPTIONS = "suggested_options";
    private static final String KEY_TIME_ZONE = "time_zone";
    private static final String KEY_PHONE_PRIVACY = "phone_privacy";
    private static final String KEY_EMAIL_PRIVACY = "email_privacy";
    private static final String KEY_ADDRESS_PRIVACY = "address_privacy";
    private static final String KEY_GUEST = "guest";
    private static final String KEY_GUEST_NAME = "guest_name";
    private static final String KEY_FIRST_TIME = "first_time";
    private static final String KEY_RESET_PASSWORD = "reset_password";

    /**
     * Created lazily, once per process, by the first getInstance call.
     */
    private static UserPreferences instance;
    private final SharedPreferences preferences;

    private UserPreferences(Context context) {
        // The application context is used so that a singleton first made from an activity does not
        // keep that activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at the same time still get one instance. The
     * context passed on later calls is ignored.
     */
    public static synchronized UserPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new UserPreferences(context);
        }
        return instance;
    }

    public static UserPreferences getInstance() {
        return getInstance(RanchLifeApplication.getInstance());
    }

    /**
     * Ends the session: removes everything but the first-run flag and the device id.
     */
    public void clear() {
        // Both values are read before the wipe. On commit, Editor.clear() is applied before the
        // puts, so these two values survive even though clear comes first in the chain.
        // getDeviceId also creates an id if none existed, so a device id is always kept.
        boolean firstTime = isFirstTime();
        String deviceId = getDeviceId();
        preferences.edit().clear()
                .putBoolean(KEY_FIRST_TIME, firstTime)
                .putString(KEY_DEVICE_ID, deviceId)
                .apply();
    }

    /**
     * A random id made on first use and kept.
     */
    public String getDeviceId() {
        // Read with a null default so a missing id can be told apart from a stored one.
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // Stored immediately so later calls, including clear, see the same id.
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * There is no push service, so the device id stands for the push token.
     */
    public String getDeviceToken() {
        // Returns the same value as getDeviceId, so it too creates the id on first call.
        return getDeviceId();
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setUserToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getEmail() {
        return preferences.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getName() {
        // Name and surname default to an empty string, while the other strings here default to
        // null. This lets callers join them without null checks.
        return preferences.getString(KEY_NAME, "");
    }

    public void setName(String name) {
        preferences.edit().putString(KEY_NAME, name).apply();
    }

    public String getSurname() {
        return preferences.getString(KEY_SURNAME, "");
    }

    public void setSurname(String surname) {
        preferences.edit().putString(KEY_SURNAME, surname).apply();
    }

    public String getProfilePicture() {
        return preferences.getString(KEY_PICTURE, null);
    }

    public void setProfilePicture(String picture) {
        preferences.edit().putString(KEY_PICTURE, picture).apply();
    }

    public String getUserType() {
        return preferences.getString(KEY_USER_TYPE, null);
    }

    public void setUserType(String userType) {
        preferences.edit().putString(KEY_USER_TYPE, userType).apply();
    }

    public int getFollowers() {
        // Returns 0 when never set.
        return preferences.getInt(KEY_FOLLOWERS, 0);
    }

    public void setFollowers(int followers) {
        preferences.edit().putInt(KEY_FOLLOWERS, followers).apply();
    }

    public boolean isSearchable() {
        return preferences.getBoolean(KEY_SEARCHABLE, false);
    }

    public void setSearchable(boolean searchable) {
        preferences.edit().putBoolean(KEY_SEARCHABLE, searchable).apply();
    }

    public String getSuggestedOptions() {
        return preferences.getString(KEY_SUGGESTED_OPTIONS, null);
    }

    public void setSuggestedOptions(String suggestedOptions) {
        preferences.edit().putString(KEY_SUGGESTED_OPTIONS, suggestedOptions).apply();
    }

    public String getTimeZone() {
        return preferences.getString(KEY_TIME_ZONE, null);
    }

    public void setTimeZone(String timeZone) {
        preferences.edit().putString(KEY_TIME_ZONE, timeZone).apply();
    }

    /**
     * The three flags mean "shows phone", "shows email" and "shows address".
     */
    public void setPrivacy(boolean phone, boolean email, boolean address) {
        // One editor writes all three flags, so they are saved together.
        preferences.edit()
                .putBoolean(KEY_PHONE_PRIVACY, phone)
                .putBoolean(KEY_EMAIL_PRIVACY, email)
                .putBoolean(KEY_ADDRESS_PRIVACY, address)
                .apply();
    }

    public boolean isPhonePrivacy() {
        // All three privacy flags read false until setPrivacy has been called.
        return preferences.getBoolean(KEY_PHONE_PRIVACY, false);
    }

    public boolean isEmailPrivacy() {
        return preferences.getBoolean(KEY_EMAIL_PRIVACY, false);
    }

    public boolean isAddressPrivacy() {
        return preferences.getBoolean(KEY_ADDRESS_PRIVACY, false);
    }

    public boolean isGuest() {
        // The guest flag and guest name are separate keys; clear removes both.
        return preferences.getBoolean(KEY_GUEST, false);
    }

    public void setGuest(boolean guest) {
        preferences.edit().putBoolean(KEY_GUEST, guest).apply();
    }

    public String getGuestName() {
        return preferences.getString(KEY_GUEST_NAME, null);
    }

    public void setGuestName(String guestName) {
        preferences.edit().putString(KEY_GUEST_NAME, guestName).apply();
    }

    public boolean isFirstTime() {
        return preferences.getBoolean(KEY_FIRST_TIME, true);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(KEY_FIRST_TIME, firstTime).apply();
    }

    public boolean isResetPassword() {
        // Reads false until set; clear resets it as well.
        return preferences.getBoolean(KEY_RESET_PASSWORD, false);
    }

    public void setResetPassword(boolean resetPassword) {
        preferences.edit().putBoolean(KEY_RESET_PASSWORD, resetPassword).apply();
    }
}
