/*
 * Gson targets for smart buttons: SmartButtonModel holds the top-level list, and SmartButton
 * describes one button with its type, action, target ids, contact data, images, parameters and
 * nested children. Buttons form a tree through children, and Hint reuses the same SmartButton type
 * for its own button list. ButtonUserRequest adds nothing to UserRequestModel.UserRequest, Params
 * is the only type here with a setter, and the rest are read-only after parsing.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of GET smart_buttons, and the smart button types.
 */
public class SmartButtonModel {

    /**
     * Null when the answer has no smart_buttons key; getSmartButtons returns this list itself.
     */
    @SerializedName("smart_buttons")
    private List<SmartButton> smartButtons;

    public List<SmartButton> getSmartButtons() {
        return smartButtons;
    }

    /**
     * A button whose type (and action) decides what a tap does (see SmartButtonEventHandler).
     */
    public static class SmartButton implements Serializable {

        /**
         * Boxed, so null when absent, while eventId below is a primitive int that reads as 0.
         */
        @SerializedName("id")
        private Integer id;

        @SerializedName("title")
        private String title;

        @SerializedName("type")
        private String type;

        @SerializedName("action")
        private String action;

        /**
         * Place, club, occurrence and guest experience ids arrive as strings, unlike the int
         * eventId.
         */
        @SerializedName("place_id")
        private String placeId;

        @SerializedName("club_id")
        private String clubId;

        @SerializedName("event_id")
        private int eventId;

        @SerializedName("occurrence_id")
        private String occurrenceId;

        @SerializedName("guest_experience_id")
        private String guestExperianceID;

        @SerializedName("images")
        private List<ImageGallery> images;

        @SerializedName("user_request")
        private ButtonUserRequest userRequest;

        @SerializedName("is_respondable")
        private boolean isRespondable;

        /**
         * The primitive flags below read as false and radius as 0 when their key is absent.
         */
        @SerializedName("show_back")
        private boolean show_back;

        @SerializedName("is_submittable")
        private boolean isSubmittable;

        @SerializedName("radius")
        private int radius;

        /**
         * The one mutable part of a button: its text can be replaced after parsing through
         * Params.setText.
         */
        @SerializedName("params")
        private Params params;

        @SerializedName("phone")
        private String phone;

        @SerializedName("email")
        private String email;

        @SerializedName("url")
        private String url;

        @SerializedName("file_url")
        private String fileUrl;

        /**
         * A string, whereas Event keeps its amount as an int; no parsing happens here.
         */
        @SerializedName("amount")
        private String amount;

        /**
         * Same type as the button itself, so buttons nest to any depth the JSON gives; null when
         * the button has no children key.
         */
        @SerializedName("children")
        private List<SmartButton> children;

        public Integer getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public String getAction() {
            return action;
        }

        public String getPlaceId() {
            return placeId;
        }

        public String getClubId() {
            return clubId;
        }

        public int getEventId() {
            return eventId;
        }

        public String getOccurrenceId() {
            return occurrenceId;
        }

        public String getGuestExperianceID() {
            return guestExperianceID;
        }

        public List<ImageGallery> getImages() {
            return images;
        }

        public ButtonUserRequest getUserRequest() {
            return userRequest;
        }

        public boolean isRespondable() {
            return isRespondable;
        }

        public boolean isShow_back() {
            return show_back;
        }

        public boolean isSubmittable() {
            return isSubmittable;
        }

        public int getRadius() {
            return radius;
        }

        public Params getParams() {
            return params;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getUrl() {
            return url;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public String getAmount() {
            return amount;
        }

        public List<SmartButton> getChildren() {
            return children;
        }
    }

    /**
     * The request a button belongs to; a button with one reopens that conversation.
     */
    public static class ButtonUserRequest extends UserRequestModel.UserRequest {
    }

    /**
     * Parameters posted with a server action; the typed text of a reply goes in text.
     */
    public static class Params implements Serializable {

        @SerializedName("text")
        private String text;

        public String getText() {
            return text;
        }

        /**
         * Overwrites the text in place; every holder of this Params object sees the change.
         */
        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * One image of a gallery button.
     */
    public static class ImageGallery implements Serializable {

        @SerializedName("image_url")
        private String imageUrl;

        /**
         * A separate address from imageUrl; neither is derived from the other here.
         */
        @SerializedName("thumbnail_url")
        private String thumbnail_url;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getThumbnail_url() {
            return thumbnail_url;
        }
    }

    /**
     * The access-code dialog: a title, HTML content and buttons.
     */
    public static class Hint implements Serializable {

        /**
         * All three fields are private and read through getters; none is required by the parser,
         * so any may be null.
         */
        @SerializedName("ui_title")
        private String ui_title;

        @SerializedName("html_content")
        private String html_content;

        /**
         * Shares the smart_buttons key and SmartButton type with the top-level answer, so dialog
         * buttons parse like any other.
         */
        @SerializedName("smart_buttons")
        private List<SmartButton> smartButtons;

        public String getUi_title() {
            return ui_title;
        }

        public String getHtml_content() {
            return html_content;
        }

        public List<SmartButton> getSmartButtons() {
            return smartButtons;
        }
    }
}
