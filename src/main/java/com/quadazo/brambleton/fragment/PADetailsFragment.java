/*
 * Shows one place or club fetched by id, together with its smart buttons, and carries out the
 * actions those buttons trigger. The arguments give the id, the label that decides isClub, and an
 * optional name used as the title until details arrive. onViewCreated starts the details and
 * buttons requests side by side. The details response becomes an OPA, and its fields become text.
 * The stored OPA and address are what openGoogleMap and reservePA use, so both do nothing until
 * details have loaded. Enrolling and cancelling share one callback that redraws the club from the
 * response, shows a toast and reloads the buttons.
 */
package com.quadazo.brambleton.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.SmartbuttonAdapter;
import com.quadazo.brambleton.interfaces.SmartButtonClickHandler;
import com.quadazo.brambleton.model.OPA;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.CommonUtils;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;

import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

/**
 * Details of one place (GET places/{id}) or club (GET clubs/{id}), chosen by fromWhich (the
 * parks_amp_amenities or clubs label), with the item's smart buttons
 * (GET smart_buttons?scope=place|club&scope_object_id=id). SmartButtonEventHandler calls back into
 * openGoogleMap, reservePA, enrollClub, cancelEnrollClub and getSmartButton.
 */
public class PADetailsFragment extends BaseFragment implements SmartButtonClickHandler {

    private static final String ARG_ID = "id";
    private static final String ARG_FROM_WHICH = "fromWhich";
    private static final String ARG_NAME = "name";

    /**
     * Stays 0 when no arguments were set.
     */
    private int id;
    private String fromWhich;
    private String name;
    /**
     * Worked out once in onCreate. It picks the details endpoint, the JSON key read from the
     * response and the smart-button scope.
     */
    private boolean isClub;
    /**
     * Null until showDetails runs. openGoogleMap and reservePA check it.
     */
    private OPA opa;
    private String address;

    private TextView tvName, tvType, tvStatus, tvDescription, tvHours, tvAddress;
    private SmartbuttonAdapter smartbuttonAdapter;

    public static PADetailsFragment newInstance(int id, String fromWhich) {
        return newInstance(id, fromWhich, null);
    }

    public static PADetailsFragment newInstance(int id, String fromWhich, String name) {
        PADetailsFragment fragment = new PADetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_FROM_WHICH, fromWhich);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            id = getArguments().getInt(ARG_ID);
            fromWhich = getArguments().getString(ARG_FROM_WHICH);
            name = getArguments().getString(ARG_NAME);
        }
        // The comparison ignores case, and a null fromWhich gives false, so any label other than
        // the clubs string is handled as a place.
        isClub = getString(R.string.clubs).equalsIgnoreCase(fromWhich);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pa_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvName = view.findViewById(R.id.fragment_pa_details_tv_name);
        tvType = view.findViewById(R.id.fragment_pa_details_tv_type);
        tvStatus = view.findViewById(R.id.fragment_pa_details_tv_status);
        tvDescription = view.findViewById(R.id.fragment_pa_details_tv_description);
        tvHours = view.findViewById(R.id.fragment_pa_details_tv_hours);
        tvAddress = view.findViewById(R.id.fragment_pa_details_tv_address);
        // May be null on first display. The details response overwrites both the field and this
        // text.
        tvName.setText(name);
        tvType.setText(fromWhich);

        view.findViewById(R.id.fragment_pa_details_btn_directions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoogleMap();
            }
        });

        RecyclerView rvSmartButtons = view.findViewById(R.id.fragment_pa_details_rv_smartbuttons);
        rvSmartButtons.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvSmartButtons.setNestedScrollingEnabled(false);
        smartbuttonAdapter = new SmartbuttonAdapter(this, true);
        rvSmartButtons.setAdapter(smartbuttonAdapter);

        // Both requests go out at once, and neither waits for the other.
        loadDetails();
        getSmartButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Falls back to the type label when no name was passed and details have not arrived yet.
        setTitle(name != null ? name : fromWhich);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).showLogoTitle(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Back from a screen a smart button opened (calendar, chat): the buttons may have changed.
        if (!hidden) {
            setTitle(name != null ? name : fromWhich);
            getSmartButton();
        }
    }

    private void loadDetails() {
        MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = isClub ? apiService.getSingleClubsDetails(id) : apiService.getSingleParkDetails(id);
        call.enqueue(new ApiCallback<JsonObject>(parentActivity) {
            @Override
            public void onSuccess(JsonObject res) {
                // Reads the wrapper key that matches the endpoint. Nothing is shown if the key is
                // absent or the view has already been destroyed.
                JsonObject obj = res.getAsJsonObject(isClub ? "club" : "place");
                if (obj != null && getView() != null)
                    showDetails(obj);
            }
        });
    }

    private void showDetails(JsonObject obj) {
        // Gson fills the OPA from the same object. The close-time map is built separately by
        // CommonUtils from the raw open_periods.
        opa = new Gson().fromJson(obj, OPA.class);
        // When open_periods is absent or not an object, an empty object is used, so the map and
        // the hours text come out empty instead of failing.
        JsonObject openPeriods = obj.has("open_periods") && obj.get("open_periods").isJsonObject() ? obj.getAsJsonObject("open_periods") : new JsonObject();
        opa.closeTimeHashMap = CommonUtils.getOpenCloseMap(openPeriods);
        opa.setIsFromWhich(fromWhich);

        // The name from the response replaces the argument, so later titles set in onStart and
        // onHiddenChanged use it.
        name = opa.name;
        setTitle(name);
        tvName.setText(name);
        tvDescription.setText(jsonString(obj, "description"));
        address = jsonString(obj, "address");
        tvAddress.setText(address);
        tvHours.setText(formatOpenPeriods(openPeriods));

        String status = membershipStatus(obj);
        // Visible only for clubs with a non-empty status. The text is set either way.
        tvStatus.setVisibility(isClub && !TextUtils.isEmpty(status) ? View.VISIBLE : View.GONE);
        tvStatus.setText(getString(R.string.places_membership, status));
    }

    /**
     * Reloads this item's smart buttons; also called by SmartButtonEventHandler when its
     * access-code dialog is closed.
     */
    public void getSmartButton() {
        // The scope is "club" or "place" to match isClub, with the id sent as a string.
        ApiClient.getClient().create(ApiInterface.class).getSmartButtons(isClub ? "club" : "place", String.valueOf(id))
                .enqueue(new ApiCallback<SmartButtonModel>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(SmartButtonModel res) {
                        // Responses that arrive before the adapter exists, or that are null, are
                        // ignored.
                        if (res != null && smartbuttonAdapter != null)
                            smartbuttonAdapter.fillList(res.getSmartButtons());
                    }
                });
    }

    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {
        new SmartButtonEventHandler(PADetailsFragment.class.getSimpleName(), getActivity(), smartButton, this).handleEvents();
    }

    /**
     * Directions: the coordinates when the item has them, else its address.
     */
    public void openGoogleMap() {
        String query;
        // Coordinates count unless both are exactly 0; latitude 0 with a non-zero longitude still
        // gives a "lat,long" query. Otherwise the address is used, and with neither the method
        // returns without opening anything.
        if (opa != null && (opa.latitude != 0 || opa.longitude != 0))
            query = opa.latitude + "," + opa.longitude;
        else if (!TextUtils.isEmpty(address))
            query = Uri.encode(address);
        else
            return;
        // Any failure to start the activity, such as no app handling the intent, is only printed.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + query));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the reservation calendar for this place, with the arguments CalenderFragmentSingle
     * reads: "data" (the OPA), "id" and "days" (from the open periods).
     */
    public void reservePA() {
        if (opa == null)
            return;
        MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.showLogoTitle(false);
        Fragment calenderFragment = CalenderFragmentSingle.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", opa);
        // The id is passed as a string, alongside the serialized OPA and the closed-days list
        // worked out from its open periods.
        bundle.putString("id", "" + id);
        bundle.putSerializable("days", opa.GetCloseDaysList());
        calenderFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = parentActivity.getSupportFragmentManager().beginTransaction();
        // This fragment is hidden and the calendar is put into the full container. Both steps are
        // recorded on the back stack under this class's name, so Back undoes them together.
        fragmentTransaction.hide(this);
        fragmentTransaction.replace(parentActivity.getFullContainerId(), calenderFragment, calenderFragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(getClass().getSimpleName());
        fragmentTransaction.commit();
    }

    public void enrollClub() {
        ((MainActivity) getActivity()).startIndicator();
        // Enroll and cancel differ only in the endpoint. Both answer through membershipCallback.
        ApiClient.getClient().create(ApiInterface.class).enrollClub(String.valueOf(id))
                .enqueue(membershipCallback());
    }

    public void cancelEnrollClub() {
        ((MainActivity) getActivity()).startIndicator();
        ApiClient.getClient().create(ApiInterface.class).cancelEnrollClub(String.valueOf(id))
                .enqueue(membershipCallback());
    }

    /**
     * Both membership calls answer with the club: show it, tell its membership state, reload the
     * buttons (enroll and cancel swap).
     */
    private ApiCallback<JsonObject> membershipCallback() {
        return new ApiCallback<JsonObject>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(JsonObject res) {
                if (getView() == null)
                    return;
                // A null response or one without "club" gives status "", which the toast below
                // treats as cancelled.
                JsonObject club = res != null && res.has("club") ? res.getAsJsonObject("club") : null;
                String status = club != null ? membershipStatus(club) : "";
                if (club != null)
                    showDetails(club);
                // An empty status, or one equal to the cancelled string ignoring case, shows the
                // cancelled message. Any other status is put into the places_membership text.
                Toast.makeText(getActivity(), TextUtils.isEmpty(status) || status.equalsIgnoreCase(getString(R.string.status_cancelled))
                        ? getString(R.string.places_membership_cancelled) : getString(R.string.places_membership, status), Toast.LENGTH_LONG).show();
                getSmartButton();
            }
        };
    }

    private static String membershipStatus(JsonObject obj) {
        // An absent or non-object relationship gives "", so places without a relationship never
        // show a status.
        if (obj.has("relationship") && obj.get("relationship").isJsonObject())
            return jsonString(obj.getAsJsonObject("relationship"), "membership_status");
        return "";
    }

    private static String jsonString(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        // Missing keys, JSON null, arrays and objects all give "". Strings come back as they are,
        // and numbers and booleans as their text form.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * open_periods is {"monday":{"open":"08:00","close":"20:00"}, ...}; one line a day.
     */
    private static String formatOpenPeriods(JsonObject openPeriods) {
        StringBuilder sb = new StringBuilder();
        // Days are listed in the order the response's JSON object holds them.
        for (Map.Entry<String, JsonElement> entry : openPeriods.entrySet()) {
            String day = entry.getKey();
            // The separator goes before every line but the first, so the result has no trailing
            // newline.
            if (sb.length() > 0)
                sb.append("\n");
            // Only the first letter is upper-cased, so "monday" with open "08:00" and close
            // "20:00" becomes "Monday: 08:00 - 20:00".
            sb.append(day.substring(0, 1).toUpperCase(Locale.US)).append(day.substring(1)).append(": ");
            // A non-object value is printed as it is, so "sunday":"closed" gives "Sunday: closed".
            // Arrays and JSON null are printed in their JSON text form.
            if (entry.getValue().isJsonObject())
                sb.append(jsonString(entry.getValue().getAsJsonObject(), "open")).append(" - ").append(jsonString(entry.getValue().getAsJsonObject(), "close"));
            else
                sb.append(entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
        }
        return sb.toString();
    }
}
