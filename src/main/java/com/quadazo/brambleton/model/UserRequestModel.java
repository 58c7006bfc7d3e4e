/*
 * Gson-mapped answer listing the caller's requests to staff, each with its id, title, status,
 * creation time, message thread and the smart button that leads back to the conversation. Gson
 * fills the fields from the JSON keys named in the annotations, and the getters are the only way
 * to read them.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of GET user_requests: the caller's requests, newest first.
 */
public class UserRequestModel {

    @SerializedName("user_requests")
    private ArrayList<UserRequest> userRequests;

    public ArrayList<UserRequest> getUserRequests() {
        return userRequests;
    }

    /**
     * A request to the community staff. userButton reopens its conversation.
     */
    public static class UserRequest implements Serializable {

        /**
         * Boxed Integer, so a missing or JSON null id stays null instead of becoming 0.
         */
        @SerializedName("id")
        private Integer id;

        @SerializedName("title")
        private String title;

        @SerializedName("status")
        private String status;

        @SerializedName("created_at")
        private String created_at;

        /**
         * The message type is shared with ChatModel, so a request's thread parses the same way as
         * a chat's messages.
         */
        @SerializedName("messages")
        private List<ChatModel.Message> messages;

        @SerializedName("user_button")
        private SmartButtonModel.SmartButton userButton;

        public Integer getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getStatus() {
            return status;
        }

        public String getCreated_at() {
            return created_at;
        }

        public List<ChatModel.Message> getMessages() {
            return messages;
        }

        public SmartButtonModel.SmartButton getUserButton() {
            return userButton;
        }
    }
}
