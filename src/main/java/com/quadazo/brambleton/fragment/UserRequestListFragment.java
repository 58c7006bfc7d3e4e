/*
 * Fetches the user's requests from the API and lists them in a RecyclerView, with each row's smart
 * button handled by SmartButtonEventHandler. The list stays empty until retrieveUserRequests gets
 * a non-null response and installs a new UserRequestAdapter built from it. onResume makes the host
 * MainActivity show an up arrow and hide the logo title, and any options item pops back to the
 * root fragment.
 */
package com.quadazo.brambleton.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.UserRequestAdapter;
import com.quadazo.brambleton.model.UserRequestModel;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;

public class UserRequestListFragment extends BaseFragment implements UserRequestAdapter.OnSmartButtonClick
{
    private RecyclerView recyclerView;
    private UserRequestAdapter userRequestAdapter;

    /**
     * Last successful response, which the adapter is built from.
     */
    private UserRequestModel userRequestModel;

    public static UserRequestListFragment newInstance() {

        return new UserRequestListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(final @NonNull View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // With reverseLayout true, the first item sits at the bottom and rows stack upward. The
        // layout manager uses the Facebook SDK's application context.
        LinearLayoutManager layoutManager = new LinearLayoutManager(FacebookSdk.getApplicationContext(), LinearLayoutManager.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // userRequestAdapter is still null here. The list stays empty until retrieveUserRequests
        // replaces the adapter.
        recyclerView.setAdapter(userRequestAdapter);

        retrieveUserRequests();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_user_request, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity parentActivity = ((MainActivity) getActivity());
        parentActivity.showLogoTitle(false);
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, the up arrow included, pops to the root before the base handling.
        popToRootFragment();
        return super.onOptionsItemSelected(item);
    }

    private void retrieveUserRequests()
    {
        final MainActivity parentActivity = (MainActivity) getActivity();
        // Started here and stopped only in onSuccess; a null model leaves the list empty.
        parentActivity.startIndicator();

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        retrofit2.Call<UserRequestModel> call = apiInterface.getUserRequests();
        call.enqueue(new ApiCallback<UserRequestModel>(parentActivity) {
            @Override
            public void onSuccess(UserRequestModel model) {
                parentActivity.stopIndicator();
                if (model != null) {

                    userRequestModel = model;

                    // Each successful fetch builds a new adapter instead of updating the old one.
                    userRequestAdapter = new UserRequestAdapter(UserRequestListFragment.this.getActivity(), userRequestModel, UserRequestListFragment.this);
                    recyclerView.setAdapter(userRequestAdapter);
                }


            }
        });
    }

    @Override
    public void onSmartButtonClick(String source, UserRequestModel.UserRequest userRequest) {
        // Passes this fragment, the host activity and the request's user button to the handler,
        // tagged with the PADetailsFragment class name.
        new SmartButtonEventHandler(PADetailsFragment.class.getSimpleName(), getActivity(), userRequest.getUserButton(), this).handleEvents();
    }
}
