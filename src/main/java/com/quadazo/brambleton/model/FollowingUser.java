/*
 * A neighbour row that Gson fills from JSON and that Android can pass between components as a
 * Parcelable. writeToParcel and the Parcel constructor write and read the same fields in the same
 * order, with a presence byte before the nullable id. The string id accessors convert to and from
 * the Integer field, and the other accessors read and set the fields directly.
 */
package com.quadazo.brambleton.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A neighbour. isFollowed tells whether the caller follows the user. Ticket and "Guest" rows of the
 * reservation screen are built locally and have no id.
 */
public class FollowingUser implements Parcelable {

    /**
     * Null for rows built locally; getId and setId map it to and from a string.
     */
    @SerializedName("id")
    public Integer id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("picture")
    public String picture;

    @SerializedName("followers")
    public int followers;

    @SerializedName("is_followed")
    public boolean isFollowed;

    // Client-only rows of the confirmation list.
    @SerializedName("is_confirmed")
    private boolean isConfirmed;

    @SerializedName("is_ticket")
    private boolean isTicket;

    public FollowingUser() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or reordering a field in one without
     * the other shifts every later value.
     */
    protected FollowingUser(Parcel in) {
        // A 0 byte means writeToParcel found no id; otherwise the int follows.
        id = in.readByte() == 0 ? null : in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        picture = in.readString();
        followers = in.readInt();
        isFollowed = in.readByte() != 0;
        isConfirmed = in.readByte() != 0;
        isTicket = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(picture);
        dest.writeInt(followers);
        // Booleans go as one byte each, 1 for true and 0 for false, since the constructor tests
        // for non-zero.
        dest.writeByte((byte) (isFollowed ? 1 : 0));
        dest.writeByte((byte) (isConfirmed ? 1 : 0));
        dest.writeByte((byte) (isTicket ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Creator<FollowingUser> CREATOR = new Creator<FollowingUser>() {
        @Override
        public FollowingUser createFromParcel(Parcel in) {
            return new FollowingUser(in);
        }

        @Override
        public FollowingUser[] newArray(int size) {
            return new FollowingUser[size];
        }
    };

    /**
     * The id as a string, or null when the row has none.
     */
    public String getId() {
        return id == null ? null : String.valueOf(id);
    }

    /**
     * Trims and parses the string; null, non-numeric or out-of-int-range input leaves id null
     * instead of throwing. Example: " 42 " gives 42, "4x" gives null.
     */
    public void setId(String id) {
        try {
            this.id = id == null ? null : Integer.valueOf(id.trim());
        } catch (NumberFormatException e) {
            this.id = null;
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public boolean getFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean followed) {
        this.isFollowed = followed;
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.isConfirmed = confirmed;
    }

    public boolean isTicket() {
        return isTicket;
    }

    public void setTicket(boolean ticket) {
        this.isTicket = ticket;
    }
}
