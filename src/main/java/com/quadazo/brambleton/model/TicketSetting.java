package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A ticket type of an event. The amount is a string of integer cents; the count is changed by the
 * client and sent back as the event's spots.
 */
public class TicketSetting implements Serializable {

    @SerializedName("type")
    private String type;

    @SerializedName("count")
    private int count;

    @SerializedName("is_default")
    private boolean is_default;

    @SerializedName("amount")
    private String amount;

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isIs_default() {
        return is_default;
    }

    public String getAmount() {
        return amount;
    }
}
