/*
 * Shows a searchable list of users handed in through getInstance and returns the one picked to the
 * fragment that opened this screen. The list travels in the arguments bundle, is read in onCreate
 * and is loaded into a FollowingUsersAdapter in onViewCreated. The search box filters that adapter
 * on each text change. Picking a row calls goToTargetFragment, which sends the user back through
 * the target fragment's onActivityResult and pops this screen, so the caller must set a target
 * fragment before showing it.
 */
package com.quadazo.brambleton.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.adapter.FollowingUsersAdapter;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.model.FollowingUser;
import com.quadazo.brambleton.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Use the {@link UnFollowFragment#getInstance} factory method to
 * create an instance of this fragment.
 */
public class UnFollowFragment extends BaseFragment implements FollowingUsersAdapter.Listener {

    /**
     * Bundle key for the user list; getInstance and onCreate must use the same key.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Starts empty. onCreate replaces it with the list from the arguments, which is null when the
     * key is absent, hence the null check in onViewCreated.
     */
    private ArrayList<FollowingUser> unFollowingUsers = new ArrayList<>();
    private EditText searchEditText;
    private ListView usersListView;
    private FollowingUsersAdapter followingUsersAdapter;

    public UnFollowFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param unFollowingUsers Parameter 1.
     * @return A new instance of fragment UnFollowFragment.
     */
    public static UnFollowFragment getInstance(ArrayList<FollowingUser> unFollowingUsers) {
        UnFollowFragment fragment = new UnFollowFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, unFollowingUsers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.unFollowingUsers = getArguments().getParcelableArrayList(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_un_follow, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets a blank title and a close icon as the up indicator; the cast requires the host to
        // be the app's FragmentActivity.
        setTitle("");
        ((FragmentActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Neighbors Search View");

        this.followingUsersAdapter = new FollowingUsersAdapter(getContext(), this);
        this.searchEditText = (EditText) view.findViewById(R.id.fragment_search_pa_edt_search);
        this.usersListView = (ListView) view.findViewById(R.id.fragment_un_following_listview);
        this.usersListView.setAdapter(followingUsersAdapter);

        this.searchEditText.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (followingUsersAdapter != null) {
                    // Filters on each text change, using the whole current text.
                    followingUsersAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (this.unFollowingUsers != null) {
            // Users are added only after the adapter is attached and the text watcher is set.
            this.followingUsersAdapter.addUnFollowUsers(unFollowingUsers);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the soft keyboard that the search box may have opened when the screen goes away.
        CommonUtils.dismissKeyboard(getActivity());
    }

    @Override
    public void onBtnEditClicked(FollowingUser source, boolean isRemoveUser) {
        // isRemoveUser is not used; every button press returns the user.
        goToTargetFragment(source);
    }

    private void goToTargetFragment(FollowingUser source) {
        CommonUtils.dismissKeyboard(getActivity());

        Intent intent = new Intent();
        intent.putExtra("search", source);
        // Calls the target's onActivityResult directly, with the request code set alongside the
        // target, RESULT_OK and the user under the "search" extra, then removes this screen.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        popFragment();
    }
}
