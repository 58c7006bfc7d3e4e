// Stand-in for Stripe's CustomerSource model (a billing service), written from the app's callers: a
// payment source read from its JSON form, e.g. {"id":"src_1","card":{"brand":"Visa","last4":"4242"}}.
package com.stripe.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomerSource {

    private final JSONObject json;

    private CustomerSource(JSONObject json) {
        this.json = json;
    }

    public static CustomerSource fromJson(JSONObject jsonObject) throws JSONException {
        jsonObject.getString("id");
        return new CustomerSource(jsonObject);
    }

    public String getId() {
        return json.optString("id");
    }

    /** The source as nested maps and lists (a nested object such as "card" becomes a Map). */
    public Map<String, Object> toMap() {
        return toMap(json);
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
