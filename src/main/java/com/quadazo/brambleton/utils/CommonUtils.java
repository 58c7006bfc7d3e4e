package com.quadazo.brambleton.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.activity.StartupActivity;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.rest.ApiClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtils {

    // Set by ChatFragment's factories: true while the chat still has to load on view creation.
    public static boolean chatNeedsLoading;

    /**
     * Ends the session and opens the sign-in screen as a new task. The activity may be null.
     */
    public static void showLoginScreen(Activity activity) {
        Context context = activity != null ? activity : RanchLifeApplication.getInstance();
        UserPreferences.getInstance().clear();
        Constants.user = null;
        ApiClient.setClient();
        Intent intent = new Intent(context, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(view);
    }

    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reformats value from inPattern to outPattern, e.g. ("14:30", "HH:mm", "h:mm a") gives
     * "2:30 PM". A value that does not parse is returned as it is; null gives "".
     */
    public static String getStringFormat(String value, String inPattern, String outPattern) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(inPattern, Locale.US).parse(value);
            return new SimpleDateFormat(outPattern, Locale.US).format(date);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * A feed header for a "yyyy-MM-dd" key: "Today", "Tomorrow", or e.g. "Friday, Jun 05". Null
     * when the key does not parse.
     */
    public static String getFormattedDateToDisplay(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String key = format.format(format.parse(date));
            Calendar calendar = Calendar.getInstance();
            if (key.equals(format.format(calendar.getTime()))) {
                return "Today";
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            if (key.equals(format.format(calendar.getTime()))) {
                return "Tomorrow";
            }
            return getStringFormat(date, "yyyy-MM-dd", "EEEE, MMM dd");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Open periods {"monday": {"open": "08:00", "close": "20:00"}, ...} as weekday -> "08:00-20:00".
     * Weekdays are lowercase; a weekday without a period is closed and has no entry.
     */
    public static HashMap<String, String> getOpenCloseMap(JsonObject openPeriods) {
        HashMap<String, String> map = new HashMap<>();
        if (openPeriods == null) {
            return map;
        }
        for (Map.Entry<String, JsonElement> entry : openPeriods.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject period = entry.getValue().getAsJsonObject();
            String open = period.has("open") && !period.get("open").isJsonNull() ? period.get("open").getAsString() : "";
            String close = period.has("close") && !period.get("close").isJsonNull() ? period.get("close").getAsString() : "";
            map.put(entry.getKey().toLowerCase(Locale.US), open + "-" + close);
        }
        return map;
    }
}
