/*
 * Gson-mapped description of a server-action screen: a title, an optional input placeholder, a
 * list of rows and a screen-level smart button. Each row carries either a text or its own smart
 * button, so one screen can mix plain lines and actions.
 */
package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A server-action screen: a title, items and, with an input placeholder, the reply button.
 */
public class ZendeskActionModel implements Serializable {

    @SerializedName("ui_title")
    private String ui_title;

    @SerializedName("input_placeholder")
    private String input_placeholder;

    @SerializedName("items")
    private List<Items> items;

    @SerializedName("smart_button")
    private SmartButtonModel.SmartButton smartButton;

    public String getUi_title() {
        return ui_title;
    }

    public String getInput_placeholder() {
        return input_placeholder;
    }

    public List<Items> getItems() {
        return items;
    }

    public SmartButtonModel.SmartButton getSmartButton() {
        return smartButton;
    }

    /**
     * One row: a text or a smart button.
     */
    public static class Items implements Serializable {

        @SerializedName("text")
        private String text;

        /**
         * Uses the same JSON key as the screen-level button, but is read per row, so each row can
         * carry its own action.
         */
        @SerializedName("smart_button")
        private SmartButtonModel.SmartButton smartButton;

        public String getText() {
            return text;
        }

        public SmartButtonModel.SmartButton getSmartButton() {
            return smartButton;
        }
    }
}
