/*
 * Gson target for a user record, holding identity, contact details, the session token, account
 * state flags and the visibility settings for phone, email and address.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the backend sends it. The privacy flags mean "shows" (phone, email, address visible).
 */
public class OUser {

    /**
     * A string here, whereas FollowingUser keeps its id as an Integer.
     */
    @SerializedName("id")
    public String id;

    @SerializedName("email")
    public String email;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("picture")
    public String picture;

    @SerializedName("phone")
    public String phone;

    @SerializedName("address")
    public String address;

    @SerializedName("token")
    public String token;

    @SerializedName("is_guest")
    public boolean isGuest;

    /**
     * The boxed fields stay null when their key is absent; the primitive ones read as false.
     */
    @SerializedName("is_active")
    public Boolean isActive;

    @SerializedName("must_change_password")
    public boolean mustChangePassword;

    @SerializedName("guest_experience_name")
    public String guestExperienceName;

    @SerializedName("time_zone")
    public String timeZone;

    @SerializedName("user_type")
    public String userType;

    @SerializedName("followers")
    public Integer followers;

    @SerializedName("is_searchable")
    public Boolean isSearchable;

    @SerializedName("shows_phone")
    public Boolean isPhonePrivacy;

    @SerializedName("shows_email")
    public Boolean isEmailPrivacy;

    @SerializedName("shows_address")
    public Boolean isAddressPrivacy;

    /**
     * Declared as Object, so Gson fills it with generic maps, lists, strings, numbers or booleans
     * matching the JSON shape.
     */
    @SerializedName("suggested_options")
    public Object suggestedOptions;
}
