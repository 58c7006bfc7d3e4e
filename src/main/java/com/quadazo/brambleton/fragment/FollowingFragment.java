/*
 * Shows the users the current user follows, loaded from the server into a list adapter, with
 * pull-to-refresh, a hint when nobody is followed, and screens for a user's details or for
 * unfollowing. onViewCreated wires the views and calls getFollowingUsers; swipe refresh, adapter
 * button taps and results from UnFollowFragment all end up reloading through getFollowingUsers,
 * directly or after doFollowUnfollow toggles the follow state on the server. The followingUsers
 * field is shared: each load replaces it, and the options menu hands it to UnFollowFragment.
 * Whether the activity's indicator or the swipe spinner shows progress is decided by
 * refreshLayout.isRefreshing().
 */
package com.quadazo.brambleton.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.FollowingUsersAdapter;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.model.CommonResponse;
import com.quadazo.brambleton.model.FollowingUser;
import com.quadazo.brambleton.model.FollowingUsersResponse;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;

import java.util.ArrayList;

import retrofit2.Call;

//follow list of users
public class FollowingFragment extends BaseFragment implements FollowingUsersAdapter.Listener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Passed with setTargetFragment so onActivityResult can recognise the result coming back from
     * UnFollowFragment.
     */
    private static final int REQUEST_CODE_UNFOLLOW_FRAGMENT = 1000;

    /**
     * After a successful load this points at response.users instead of the initial list.
     */
    private ArrayList<FollowingUser> followingUsers = new ArrayList<>();

    private FollowingUsersAdapter followingUsersAdapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView txtUserHint;
    private ListView usersListView;

    public static FollowingFragment newInstance() {
        return new FollowingFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, so the search item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_following, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.following);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Neighbors View");

        // Must exist before getFollowingUsers runs, because that method calls clearUsers on it.
        followingUsersAdapter = new FollowingUsersAdapter(getContext(), this);

        usersListView = view.findViewById(R.id.fragment_following_listview);
        refreshLayout = view.findViewById(R.id.fragment_following_refresh_layout);
        txtUserHint = view.findViewById(R.id.txtUserHint);

        refreshLayout.setColorSchemeResources(R.color.community_rose_color, R.color.feed_pink_color, R.color.orange);
        refreshLayout.setOnRefreshListener(this);

        usersListView.setAdapter(followingUsersAdapter);

        // Runs on every view creation, so returning to a recreated view always loads fresh data.
        getFollowingUsers();
    }

    /**
     * Empties both the local list and the adapter before the request, so a failed call leaves an
     * empty list rather than stale rows.
     */
    private void getFollowingUsers() {
        if (followingUsers.size() > 0) {
            followingUsers.clear();
        }
        followingUsersAdapter.clearUsers();

        // Assumes the host is a MainActivity; the indicator calls below need it.
        final MainActivity parentActivity = (MainActivity) getActivity();
        // onRefresh sets refreshing to true first, so a swipe shows only the spinner and an
        // initial or post-toggle load shows the activity indicator.
        if (!refreshLayout.isRefreshing()) {
            parentActivity.startIndicator();
        }

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<FollowingUsersResponse> call = apiInterface.getFollowingUsers();
        call.enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(FollowingUsersResponse response) {
                // This check must come before setRefreshing(false); in the other order a
                // swipe-triggered load would also stop an activity indicator it never started.
                if (!refreshLayout.isRefreshing()) {
                    parentActivity.stopIndicator();
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                followingUsers = response.users;
                followingUsersAdapter.addUsers(followingUsers);

                // Hint shows unless at least one user has isFollowed set: three users all false
                // gives VISIBLE, one true among them gives GONE, and an empty list gives VISIBLE.
                boolean isTxtHintVisible = true;
                for (FollowingUser followingUser : followingUsers) {
                    if (followingUser.isFollowed) {
                        isTxtHintVisible = false;
                    }
                }
                if (isTxtHintVisible) {
                    txtUserHint.setVisibility(View.VISIBLE);
                } else {
                    txtUserHint.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                // The base callback does the shared failure handling; this override only clears
                // whichever progress display this load started.
                super.onFailure(call, t);
                if (!refreshLayout.isRefreshing()) {
                    parentActivity.stopIndicator();
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_community, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_community_search) {
            // Gets whatever list is loaded now, which is empty if the first load has not finished.
            Fragment fragment = UnFollowFragment.getInstance(followingUsers);
            fragment.setTargetFragment(this, REQUEST_CODE_UNFOLLOW_FRAGMENT);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Hiding rather than replacing keeps this fragment and its list alive; popping the
            // back stack shows it again and onHiddenChanged restores the title.
            transaction.hide(this);
            transaction.add(((FragmentActivity) getActivity()).getFullContainerId(),
                    fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(this.getClass().getSimpleName());
            transaction.commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen user arrives under the "search" extra and is toggled on the server, which
        // then reloads the list.
        if (requestCode == REQUEST_CODE_UNFOLLOW_FRAGMENT && resultCode == Activity.RESULT_OK && data != null) {
            FollowingUser user = data.getParcelableExtra("search");
            doFollowUnfollow(user);
        }
    }

    @Override
    public void onBtnEditClicked(FollowingUser followingUser, boolean isRanch) {
        // The adapter's flag picks the action: true opens the user's detail screen by id, false
        // toggles following.
        if (isRanch) {
            moveToNeighborDetailFragment(followingUser.id);
        } else {
            doFollowUnfollow(followingUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //reset title when back
        if (!hidden) setTitle(R.string.following);
    }

    private void moveToNeighborDetailFragment(int id) {
        NeighborDetailFragment fragment = NeighborDetailFragment.newInstance(String.valueOf(id), "");
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.hide(this);
        transaction.add(((FragmentActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
        transaction.addToBackStack(this.getClass().getSimpleName());
        transaction.commit();
    }


    private void doFollowUnfollow(FollowingUser followingUser) {
        MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // For a user with id 42 the path is "users/42/toggle_following", sent with an empty JSON
        // body; on success the whole list is refetched rather than updated locally.
        apiInterface.toggleUserFollowing("users/" + followingUser.id + "/toggle_following", new JsonObject()).enqueue(new ApiCallback<CommonResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(CommonResponse response) {
                getFollowingUsers();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Set before loading so getFollowingUsers skips the activity indicator and its callbacks
        // clear this spinner instead.
        refreshLayout.setRefreshing(true);
        getFollowingUsers();
    }
}
