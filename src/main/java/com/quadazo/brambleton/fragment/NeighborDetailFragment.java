/*
 * Displays one neighbor's profile. newInstance stores the user id in the arguments bundle, and
 * onCreate reads it back. Each time the view is created, onViewCreated records a screen view and
 * requests the user detail from the API. The asynchronous response fills the bound views through
 * setUserData and is kept in userResponse. The click handlers later read userResponse to open the
 * dialer or a map search.
 */
package com.quadazo.brambleton.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.model.UserResponse;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.squareup.picasso.Picasso;

import retrofit2.Call;

/**
 * Shows one neighbor's profile. userId is the user id passed to getUserDetail, and the profile is
 * fetched each time the view is created.
 */
public class NeighborDetailFragment extends BaseFragment {
    /**
     * Keys shared by newInstance, which writes the arguments, and onCreate, which reads them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Stays null when the fragment has no arguments, and is then passed unchanged to
     * getUserDetail.
     */
    private String userId;
    private String mParam2;

    /**
     * Returned by the bind call in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;


    @BindView(R.id.imageView3)
    ImageView imageView3;
    @BindView(R.id.txtFirstName)
    TextView txtFirstName;
    @BindView(R.id.txtLastName)
    TextView txtLastName;
    @BindView(R.id.txtPhone)
    TextView txtPhone;
    @BindView(R.id.txtEmail)
    TextView txtEmail;
    @BindView(R.id.txtAddress)
    TextView txtAddress;
    /**
     * Each label is hidden together with its value when that value is empty.
     */
    @BindView(R.id.txtPhoneLable)
    TextView txtPhoneLable;
    @BindView(R.id.txtEmailLable)
    TextView txtEmailLable;
    @BindView(R.id.txtAddressLable)
    TextView txtAddressLable;

    public NeighborDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param userId the neighbor's user id.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NeighborDetailFragment.
     */
    public static NeighborDetailFragment newInstance(String userId, String param2) {
        // The values go into the arguments bundle rather than fields, because the system recreates
        // fragments through the empty constructor and restores only the arguments.
        NeighborDetailFragment fragment = new NeighborDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, userId);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the empty constructor instead of
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            userId = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_neighbor_detail, container, false);
        // Assigns the @BindView fields and the click listeners from the inflated layout.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so a view rebuilt later is tracked again.
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Neighbors Detail View");
        getUserData(view);
    }

    /**
     * Get user data with given user id
     *
     * @param view {@link View}
     */
    private void getUserData(final View view) {
        // The hosting activity must be a MainActivity. The indicator started here is stopped on
        // both the success path and the failure path.
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<UserResponse> call = apiService.getUserDetail(userId);
        // The request runs asynchronously, so the callbacks fire after this method has returned.
        call.enqueue(new ApiCallback<UserResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(UserResponse response) {
                try {
                    // The indicator is stopped before the UI is filled, so an exception in
                    // setUserData cannot leave it running.
                    parentActivity.stopIndicator();
                    setUserData(response, view);
                    // This assignment comes after setUserData, so if setUserData throws, the
                    // response is not kept and the click handlers still see the previous value,
                    // which is null on the first load.
                    userResponse = response;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // The indicator is stopped after the base class has handled the failure.
                super.onFailure(call, t);
                parentActivity.stopIndicator();
            }
        });

    }

    /**
     * Holds the last response that was applied successfully; callNumber and the address click read
     * its users fields.
     */
    private UserResponse userResponse;

    /**
     * Set user data to UI
     *
     * @param response {@link UserResponse}
     * @param view     {@link View}
     */
    private void setUserData(UserResponse response, View view) {
        // An empty first or last name leaves the layout's text in place. An empty phone, email or
        // address hides both the value and its label.
        if (!TextUtils.isEmpty(response.users.firstName))
            txtFirstName.setText(response.users.firstName);
        if (!TextUtils.isEmpty(response.users.lastName))
            txtLastName.setText(response.users.lastName);
        if (!TextUtils.isEmpty(response.users.phone)) {
            txtPhone.setText(response.users.phone);
        } else {
            txtPhone.setVisibility(View.GONE);
            txtPhoneLable.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(response.users.email)) {
            txtEmail.setText(response.users.email);
        } else {
            txtEmail.setVisibility(View.GONE);
            txtEmailLable.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(response.users.address)) {
            txtAddress.setText(response.users.address);
        } else {
            txtAddress.setVisibility(View.GONE);
            txtAddressLable.setVisibility(View.GONE);
        }
        // Without a picture, imageView3 keeps whatever the layout set. With onlyScaleDown, the 512
        // by 512 resize applies only to images larger than that size. The launcher icon is shown
        // until loading finishes.
        if (!TextUtils.isEmpty(response.users.picture)) {
            Picasso.with(getContext()).load(String.format("%s", response.users.picture))
                    .resize(512, 512).onlyScaleDown()
                    .placeholder(R.mipmap.ic_launcher).into(imageView3);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Title and up arrow are set each time the fragment starts. This requires the activity to
        // be this app's FragmentActivity.
        setTitle("Neighbor Profile");
        ((FragmentActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view references once the view is gone; a second unbind would throw.
        unbinder.unbind();
    }

    @OnClick({R.id.txtPhone, R.id.txtEmail, R.id.txtAddress})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.txtPhone:
                callNumber();
                break;
            case R.id.txtAddress:
                try {
                    // Uri.encode escapes the address for the query string, so "12 Oak St" becomes
                    // "12%20Oak%20St". A null userResponse throws here, and the catch absorbs it.
                    String uri = "http://maps.google.co.in/maps?q=" + Uri.encode(userResponse.users.address);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Call number from dialer
     */
    private void callNumber() {

        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + userResponse.users.phone));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
