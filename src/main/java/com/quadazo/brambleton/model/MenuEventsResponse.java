package com.quadazo.brambleton.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of GET menus/{id} for a menu of events.
 */
public class MenuEventsResponse {

    @SerializedName("menu")
    public Menu menu;

    public static class Menu {

        @SerializedName("id")
        public Integer id;

        @SerializedName("title")
        public String title;

        @SerializedName("items")
        public ArrayList<Event> items;
    }
}
