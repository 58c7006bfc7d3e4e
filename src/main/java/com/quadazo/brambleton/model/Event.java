/*
 * Gson targets for one feed item and its parts: Event carries the item's texts, times, resources,
 * place, payment and reservation data, with the caller's Relationship to it. A recurring item
 * lists Occurrence entries, each with its own date, time, reservation counts and Relationship.
 * Occurrence also keeps three transient flags that the client sets and that neither Gson nor Java
 * serialization carries. Places reuses OPA unchanged.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An event, offer or alert of the feed. A null occurrence list means a single event.
 */
public class Event implements Serializable {

    /**
     * Boxed, so null when the answer has no id; the boxed Boolean and Integer fields below
     * likewise stay null when absent, unlike the primitive amount and isReservation, which read as
     * 0 and false.
     */
    @SerializedName("id")
    public Integer id;

    @SerializedName("name")
    public String name;

    @SerializedName("sub_title")
    public String subTitle;

    @SerializedName("sub_text")
    public String subText;

    /**
     * Dates and times stay the raw strings of the answer; nothing in this class parses them.
     */
    @SerializedName("date")
    public String date;

    @SerializedName("open_time_local")
    public String openTimeLocal;

    @SerializedName("close_time_local")
    public String closeTimeLocal;

    @SerializedName("category")
    public String category;

    @SerializedName("type")
    public String type;

    @SerializedName("note")
    public String note;

    @SerializedName("resources")
    public List<Resource> resources;

    // Client-only: set from the "icon" resource.
    @SerializedName("icon_path")
    public String iconPath;

    @SerializedName("relationship")
    public Relationship relationship;

    @SerializedName("places")
    public Places places;

    @SerializedName("is_subscription")
    public Boolean isSubscription;

    @SerializedName("is_payment")
    public Boolean isPayment;

    /**
     * 0 when the key is absent, which cannot be told apart from a real zero amount.
     */
    @SerializedName("amount")
    public int amount;

    @SerializedName("is_reservation")
    public boolean isReservation;

    @SerializedName("browser_url")
    public String browserUrl;

    /**
     * These three counts are boxed, so null means the answer left them out, not zero.
     */
    @SerializedName("max_reservation")
    public Integer maxReservation;

    @SerializedName("current_reservation")
    public Integer currentReservation;

    @SerializedName("reservations_left")
    public Integer reservationsLeft;

    /**
     * Private with a getter, unlike most fields of this class, which are public and read directly.
     */
    @SerializedName("max_spots")
    private Integer max_spots;

    @SerializedName("ticket_settings")
    private List<TicketSetting> ticket_settings;

    /**
     * Raw ArrayList type, returned as is by getOccurrences, so callers share and can change this
     * list.
     */
    @SerializedName("occurrences")
    private ArrayList<Occurrence> occurrences;

    public Integer getMax_spots() {
        return max_spots;
    }

    public Integer getReservationsLeft() {
        return reservationsLeft;
    }

    public List<TicketSetting> getTicket_settings() {
        return ticket_settings;
    }

    public ArrayList<Occurrence> getOccurrences() {
        return occurrences;
    }

    /**
     * One date of a recurring event. The reserved/enrollment/interested flags are client state.
     */
    public static class Occurrence implements Serializable {

        /**
         * A string id, whereas Event's id is an Integer.
         */
        @SerializedName("id")
        private String id;

        @SerializedName("date")
        private String date;

        @SerializedName("time")
        private String time;

        @SerializedName("close_time")
        private String closeTime;

        @SerializedName("note")
        private String note;

        @SerializedName("relationship")
        private Relationship relationship;

        /**
         * isReservation() returns this Boolean as is, so a caller that unboxes it to boolean
         * throws NullPointerException when the key was absent.
         */
        @SerializedName("is_reservation")
        private Boolean isReservation;

        @SerializedName("reservations_left")
        private Integer reservationsLeft;

        @SerializedName("max_spots")
        private Integer maxSpots;

        /**
         * Not read from JSON and not kept by Java serialization: a fresh or deserialized
         * Occurrence has all three false until the setters below run.
         */
        private transient boolean reserved;
        private transient boolean enrollment;
        private transient boolean interested;

        public String getId() {
            return id;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }

        public String getCloseTime() {
            return closeTime;
        }

        public String getNote() {
            return note;
        }

        public Relationship getRelationship() {
            return relationship;
        }

        public Boolean isReservation() {
            return isReservation;
        }

        public Integer getReservationsLeft() {
            return reservationsLeft;
        }

        public Integer getMaxSpots() {
            return maxSpots;
        }

        public boolean isReserved() {
            return reserved;
        }

        public void setReserved(boolean reserved) {
            this.reserved = reserved;
        }

        public boolean isEnrollment() {
            return enrollment;
        }

        public void setEnrollment(boolean enrollment) {
            this.enrollment = enrollment;
        }

        public boolean isInterested() {
            return interested;
        }

        public void setInterested(boolean interested) {
            this.interested = interested;
        }
    }

    /**
     * The caller's relation to an event or occurrence. isCanceled means the reservation may be
     * canceled.
     */
    public static class Relationship implements Serializable {

        /**
         * Private with getIsReserved, while the other flags are public; all are boxed except
         * isCanceled.
         */
        @SerializedName("is_reserved")
        private Boolean isReserved;

        @SerializedName("is_saved")
        public Boolean isSaved;

        @SerializedName("is_claimed")
        public Boolean isClaimed;

        @SerializedName("is_paid")
        public Boolean isPaid;

        /**
         * Primitive, so an absent key reads as false.
         */
        @SerializedName("is_canceled")
        public boolean isCanceled;

        @SerializedName("is_following")
        public Boolean isFollowing;

        @SerializedName("subscription_status")
        public String subscriptionStatus;

        /**
         * Private, so outside this class it is read through getRecommended_by.
         */
        @SerializedName("recommended_by")
        private String recommended_by;

        @SerializedName("user_string")
        public String userString;

        public Boolean getIsReserved() {
            return isReserved;
        }

        public String getRecommended_by() {
            return recommended_by;
        }
    }

    /**
     * The place an event belongs to.
     */
    public static class Places extends OPA {
    }
}
