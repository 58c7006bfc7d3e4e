/*
 * Gson targets for a conversation answer: ChatModel holds a ChatUserRequest, which adds nothing to
 * UserRequestModel.UserRequest, and the reload flag. Message carries a sender, a processing flag
 * and several possible payloads, two of which are the nested Coords and Upload types. The
 * showProgress fields on ChatModel and Message are transient, so Gson neither reads nor writes
 * them and each parsed object starts with them false; only the client sets them.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user request's conversation. mustReload asks the client for one more reload shortly.
 */
public class ChatModel {

    @SerializedName("user_request")
    private ChatUserRequest userRequest;

    /**
     * Primitive, so an answer without must_reload reads as false and asks for no further reload.
     */
    @SerializedName("must_reload")
    private boolean must_reload;

    private transient boolean showProgress;

    public ChatModel() {
    }

    public ChatUserRequest getUserRequest() {
        return userRequest;
    }

    public boolean getMust_reload() {
        return must_reload;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * The request the conversation belongs to, with its messages newest first.
     */
    public static class ChatUserRequest extends UserRequestModel.UserRequest {
    }

    /**
     * One message. Only one of smart button, coords, upload and text is shown, in that order.
     */
    public static class Message implements Serializable {

        @SerializedName("text")
        private String text;

        @SerializedName("sender")
        private String sender;

        @SerializedName("coords")
        private Coords coords;

        @SerializedName("upload")
        private Upload upload;

        @SerializedName("smart_button")
        private SmartButtonModel.SmartButton smartButton;

        /**
         * Primitive like must_reload: false when the key is absent.
         */
        @SerializedName("is_processing")
        private boolean isProcessing;

        /**
         * Also transient, so Java serialization of a Message drops it too: a copy rebuilt from its
         * bytes has showProgress false.
         */
        private transient boolean showProgress;

        public Message() {
        }

        public String getText() {
            return text;
        }

        public String getSender() {
            return sender;
        }

        public Coords getCoords() {
            return coords;
        }

        public Upload getUpload() {
            return upload;
        }

        public SmartButtonModel.SmartButton getSmartButton() {
            return smartButton;
        }

        public boolean isProcessing() {
            return isProcessing;
        }

        public boolean isShowProgress() {
            return showProgress;
        }

        public void setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
        }
    }

    /**
     * A shared location.
     */
    public static class Coords implements Serializable {

        @SerializedName("lat")
        private double lat;

        @SerializedName("lng")
        private double lng;

        /**
         * Sent as a plain number; no unit or check is applied here, and an absent key gives 0.
         */
        @SerializedName("accuracy")
        private double accuracy;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public double getAccuracy() {
            return accuracy;
        }
    }

    /**
     * An uploaded image.
     */
    public static class Upload implements Serializable {

        /**
         * Two separate addresses for the same image; neither is checked or derived from the other
         * here.
         */
        @SerializedName("previewurl")
        private String previewurl;

        @SerializedName("url")
        private String url;

        public String getPreviewurl() {
            return previewurl;
        }

        public String getUrl() {
            return url;
        }
    }
}
