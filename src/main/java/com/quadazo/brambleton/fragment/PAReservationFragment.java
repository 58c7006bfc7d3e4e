/*
 * Shows the reservation slots of one place for one date, and lets the user reserve or cancel a
 * slot. The `data`, `date` and `id` arguments are read in `onCreateView`, and `onViewCreated`
 * loads slots through `getDates` only when both `date` and `id` are present. Each successful load
 * builds a new `PAReservationAdapter`, which calls back `reserveParkbydate` or
 * `CancelReservationofPark`. Each of these sends its request, and when the JSON reply has
 * `success` true, reloads the slots for the date the adapter passed and shows a toast.
 */
package com.quadazo.brambleton.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.PAReservationAdapter;
import com.quadazo.brambleton.model.OPA;
import com.quadazo.brambleton.model.ReservationModel;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PAReservationFragment extends BaseFragment implements PAReservationAdapter.Reserveparkbydate {
    private final String TAG = PAReservationFragment.class.getSimpleName();

    @Nullable
    PAReservationAdapter mAdapter;
    RecyclerView recyclerView;
    OPA opa = new OPA();
    /**
     * Taken from the `date` and `id` arguments; `pid` is also the id used in every reload after a
     * reservation change.
     */
    private String date, pid;
    public static String userid = "";
    ReservationModel reservationModel;

    public static PAReservationFragment newInstance() {
        return new PAReservationFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The title and up arrow are set here and again in `onResume`, so they come back when this
        // screen is shown again.
        MainActivity mainActivity = (MainActivity) getActivity();
        setTitle("");
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getArguments();
        // Without arguments, `date` and `pid` stay null and no slots are requested.
        if (bundle != null) {
            opa = (OPA) bundle.getSerializable("data");
            date = bundle.getString("date");
            pid = bundle.getString("id");
        }

        mainActivity.showLogoTitle(false);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return inflater.inflate(R.layout.fragment_pareservation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);


        if (date != null && pid != null)
            getDates(date, pid);


    }


    /**
     * Starts the activity indicator, then requests the slots for `pid` on `date`; each success
     * replaces the adapter and layout manager instead of updating the existing ones.
     */
    public void getDates(String date, String pid) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.startIndicator();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getReservations(pid, date).enqueue(new ApiCallback<ReservationModel>(mainActivity) {
            @Override
            public void onSuccess(final ReservationModel _reservationModel) {

                // The adapter gets the field `pid`, while the request above used the `pid`
                // parameter; the two differ if a caller passes another id.
                mAdapter = new PAReservationAdapter(getActivity(), _reservationModel, PAReservationFragment.this.pid);

                mAdapter.setListner(PAReservationFragment.this);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(mAdapter);

            }


        });


    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        setTitle("");
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void replacefragment() {

    }

    @Override
    public void reserveParkbydate(String id, String date, String slotId) {
        reservepark(id, date, slotId);
    }

    @Override
    public void CancelReservationofPark(String id, String date, String slotId) {
        cancelreservepark(id, date, slotId);
    }

    /**
     * Sends a reserve request for the given slot and reads the raw body as JSON.
     */
    private void reservepark(String id, String date, String slotId) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.startIndicator();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.ReservePark(id, date, slotId).enqueue(new ApiCallback<ResponseBody>(mainActivity) {
            @Override
            public void onSuccess(ResponseBody body) {
                try {
                    JSONObject object = new JSONObject(body.string());
                    // A reply with `success` false shows nothing; parse and read errors are only
                    // printed.
                    if (object.getBoolean("success")) {


                        // Here `date` is this method's parameter, not the field, so the reload
                        // uses the date the adapter passed along with the field `pid`.
                        if (date != null && pid != null)
                            getDates(date, pid);
                        // The reload starts before `reservation.state` is read, so a reply without
                        // that object still reloads but shows no toast; `approved` in any case
                        // shows the approved message, and any other state shows the general
                        // success message.
                        String state = object.getJSONObject("reservation").getString("state");
                        if (state.equalsIgnoreCase("approved")) {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.reservationApproved), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.reservationSucess), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Same flow as `reservepark`, but with the cancel endpoint and a single cancellation toast.
     */
    private void cancelreservepark(String id, String date, String slotId) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.startIndicator();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.CancelReservePark(id, date, slotId).enqueue(new ApiCallback<ResponseBody>(mainActivity) {
            @Override
            public void onSuccess(ResponseBody body) {
                try {
                    JSONObject object = new JSONObject(body.string());
                    if (object.getBoolean("success")) {

                        // As in `reservepark`, `date` is the parameter passed by the adapter.
                        if (date != null && pid != null)
                            getDates(date, pid);
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.reservationCanceled), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


    }
}
