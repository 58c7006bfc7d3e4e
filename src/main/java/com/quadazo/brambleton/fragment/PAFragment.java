/*
 * Shows a pull-to-refresh list of places or clubs from the API, and takes one of two request paths
 * based on static fields set by the `newInstance` factories. When `menuId` is zero, `fromWhich`
 * picks the places or the clubs endpoint. Otherwise the items of that menu are fetched, and each
 * item's category comes from its `type`. Both paths clear and refill `listPA`, then give it to the
 * adapter. The search menu hides this fragment behind a search fragment, and a returned search
 * filters `listPA` locally with no new request. Titles are set again in `onStart`, `onResume` and
 * `onHiddenChanged` so they come back after the search fragment is popped.
 */
package com.quadazo.brambleton.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.PAAdapter;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.model.OPA;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.CommonUtils;

import java.util.ArrayList;

import retrofit2.Call;

public class PAFragment extends BaseFragment implements PAAdapter.Listener, SwipeRefreshLayout.OnRefreshListener {
    private ListView lvPA;
    private PAAdapter paAdapter;
    private ArrayList<OPA> listPA = new ArrayList<>();
    /**
     * Static, so the last factory call sets it for every instance; `retrieveMenuPAs` also
     * overwrites it per item, so after a menu load it holds the category of the last item.
     */
    private static String fromWhich = "";
    private static String title;
    /**
     * Zero selects category mode; any other value is sent as the menu id to `getMenuPlaceDetails`.
     */
    private static int menuId;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Search state from the last OK search result, sent back into the search fragment so it
     * reopens with the previous keyword and flag.
     */
    private String searchKeyWord = "";
    private boolean isReservable = true;
    /**
     * Matched in `onActivityResult` to recognise results coming from the search fragment.
     */
    public final static int REQUEST_CODE_PA_SEARCH = 2;

    /**
     * Category mode: resets `menuId` to 0 but leaves any `title` from an earlier menu-mode call in
     * place.
     */
    public static PAFragment newInstance(String category) {
        fromWhich = category;
        menuId = 0;
        return new PAFragment();
    }

    /**
     * Menu mode: `fromWhich` keeps whatever value it had until a menu response overwrites it.
     */
    public static PAFragment newInstance(int _menuId, String _title) {
        menuId = _menuId;
        title = _title;
        return new PAFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, `onCreateOptionsMenu` is not called and the search action never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pa, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In category mode a `fromWhich` matching neither string tracks no screen at all.
        if (PAFragment.menuId == 0) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)))
                RanchLifeApplication.getInstance().trackScreen(getActivity(), "Park & Amenities View");
            else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs)))
                RanchLifeApplication.getInstance().trackScreen(getActivity(), "Clubs");
        } else
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Places");
        refreshLayout = view.findViewById(R.id.fragment_pa_refresh_layout);
        lvPA = view.findViewById(R.id.fragment_pa_listview);

        // Passing `this` as the listener routes row button taps to `onBtnMoreClicked`.
        paAdapter = new PAAdapter(getActivity(), this);
        lvPA.setAdapter(paAdapter);

        refreshLayout.setColorSchemeResources(R.color.community_rose_color);
        refreshLayout.setOnRefreshListener(this);

        if (menuId == 0)
            retrievePAs();
        else
            retrieveMenuPAs(menuId);
    }


    private void retrieveMenuPAs(int menuId) {
        final MainActivity parentActivity = (MainActivity) getActivity();

        // The activity indicator is only used when no swipe refresh is running, so the two
        // progress displays never show together.
        if (!refreshLayout.isRefreshing())
            parentActivity.startIndicator();

        ApiClient.getClient().create(ApiInterface.class).getMenuPlaceDetails(menuId).enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(JsonObject parks) {
                // Order matters: the indicator is stopped only while `isRefreshing` is still true
                // for a swipe, before `setRefreshing(false)`; swapping the two checks would also
                // stop the indicator after every swipe refresh.
                if (!refreshLayout.isRefreshing())
                    parentActivity.stopIndicator();

                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);

                // Clearing first makes a refresh replace the rows instead of appending duplicates.
                if (listPA.size() > 0)
                    listPA.clear();

                JsonObject menuObj = parks.getAsJsonObject("menu");
                JsonArray parksList = menuObj.getAsJsonArray("items");
                if (parksList.size() > 0) {
                    Gson gson = new Gson();
                    for (int i = 0; i < parksList.size(); i++) {
                        JsonObject park = parksList.get(i).getAsJsonObject();
                        // `place:details` items are labelled Parks & Amenities, and every other
                        // type is labelled Clubs; for types `place:details` then `club`, the first
                        // item gets Parks & Amenities and the second Clubs.
                        if (park.get("type").getAsString().equalsIgnoreCase("place:details")) {
                            fromWhich = "Parks & Amenities";
                        } else {
                            fromWhich = "Clubs";
                        }

                        OPA opa = gson.fromJson(park, OPA.class);
                        // Turns the item's `open_periods` object into the map kept on
                        // `closeTimeHashMap`.
                        opa.closeTimeHashMap = CommonUtils.getOpenCloseMap(park.getAsJsonObject("open_periods"));
                        opa.setIsFromWhich(fromWhich);
                        listPA.add(opa);
                    }
                    // Drops spare capacity once the list is fully built.
                    listPA.trimToSize();
                }
                // Runs even for an empty `items` array, so an empty response clears the rows on
                // screen.
                paAdapter.setPAs(listPA);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // After the base error handling, only the progress display is reset; `listPA` is
                // untouched, so the previous rows stay visible.
                super.onFailure(call, t);

                if (!refreshLayout.isRefreshing())
                    parentActivity.stopIndicator();

                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (menuId == 0) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)))
                setTitle(R.string.parks_amp_amenities);
            else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs)))
                setTitle(R.string.clubs);
        } else
            setTitle(title);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Called when the search fragment is popped and this hidden fragment is shown again, so
        // the title is restored here.
        if (!hidden) {
            if (menuId == 0) {
                if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)))
                    setTitle(R.string.parks_amp_amenities);
                else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs)))
                    setTitle(R.string.clubs);
            } else
                setTitle(title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_community, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Hides this fragment instead of replacing it and adds the transaction to the back stack,
        // so Back returns here with the list intact.
        if (id == R.id.menu_community_search) {
            Fragment fragment = SearchPAFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("search", searchKeyWord);
            bundle.putBoolean("flag", isReservable);
            // The `fromWhich` key is only put when it matches one of the two categories; otherwise
            // the bundle has no such key.
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)))
                bundle.putString("fromWhich", getString(R.string.parks_amp_amenities));
            else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs)))
                bundle.putString("fromWhich", getString(R.string.clubs));
            fragment.setArguments(bundle);
            // Lets the search fragment reach this one through `getTargetFragment` with request
            // code `REQUEST_CODE_PA_SEARCH`.
            fragment.setTargetFragment(this, REQUEST_CODE_PA_SEARCH);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(this);
            fragmentTransaction.add(((FragmentActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(getClass().getSimpleName());
            fragmentTransaction.commit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (menuId == 0) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)))
                setTitle(R.string.parks_amp_amenities);
            else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs)))
                setTitle(R.string.clubs);
        } else
            setTitle(title);

        ((MainActivity) getActivity()).showLogoTitle(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Get Parks & Amenities or Clubs list
    private void retrievePAs() {
        // Loads the category list chosen by `fromWhich` from its own endpoint.
        final MainActivity parentActivity = (MainActivity) getActivity();

        // No request follows for a fromWhich of neither category, so no progress is shown for it.
        if (!fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities)) && !fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
            // Also clears a swipe spinner started by `onRefresh`, which would otherwise keep
            // spinning.
            refreshLayout.setRefreshing(false);
            return;
        }
        if (!refreshLayout.isRefreshing())
            parentActivity.startIndicator();

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        if (!TextUtils.isEmpty(fromWhich)) {
            if (fromWhich.equalsIgnoreCase(getString(R.string.parks_amp_amenities))) {
                apiService.getPlaces().enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject parks) {
                        if (!refreshLayout.isRefreshing())
                            parentActivity.stopIndicator();

                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);

                        if (listPA.size() > 0)
                            listPA.clear();

                        // The places endpoint returns its rows under `places`; the clubs branch
                        // below reads `clubs` instead.
                        JsonArray parksList = parks.getAsJsonArray("places");
                        if (parksList.size() > 0) {
                            Gson gson = new Gson();
                            for (int i = 0; i < parksList.size(); i++) {
                                JsonObject park = parksList.get(i).getAsJsonObject();
                                OPA opa = gson.fromJson(park, OPA.class);
                                opa.closeTimeHashMap = CommonUtils.getOpenCloseMap(park.getAsJsonObject("open_periods"));
                                // Tags each row with the current `fromWhich`, the category whose
                                // endpoint produced it.
                                opa.setIsFromWhich(fromWhich);
                                listPA.add(opa);
                            }
                            listPA.trimToSize();
                        }
                        paAdapter.setPAs(listPA);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        if (!refreshLayout.isRefreshing())
                            parentActivity.stopIndicator();
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                });
            } else if (fromWhich.equalsIgnoreCase(getString(R.string.clubs))) {
                apiService.getClubs().enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject parks) {
                        if (!refreshLayout.isRefreshing())
                            parentActivity.stopIndicator();

                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);

                        if (listPA.size() > 0)
                            listPA.clear();

                        JsonArray parksList = parks.getAsJsonArray("clubs");
                        if (parksList.size() > 0) {
                            Gson gson = new Gson();
                            for (int i = 0; i < parksList.size(); i++) {
                                JsonObject park = parksList.get(i).getAsJsonObject();
                                OPA opa = gson.fromJson(park, OPA.class);
                                opa.closeTimeHashMap = CommonUtils.getOpenCloseMap(park.getAsJsonObject("open_periods"));
                                opa.setIsFromWhich(fromWhich);
                                listPA.add(opa);
                            }
                            listPA.trimToSize();
                        }
                        paAdapter.setPAs(listPA);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        if (!refreshLayout.isRefreshing())
                            parentActivity.stopIndicator();
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    @Override
    public void onBtnMoreClicked(OPA opa) {
        // The details screen gets the row's id, category and name, and this fragment is set as its
        // target with request code 1.
        Fragment pDetailFragment = PADetailsFragment.newInstance(opa.id, opa.isFromWhich, opa.name);
        pDetailFragment.setTargetFragment(this, 1);
        // The push is deferred through `post` instead of being done inside the adapter callback.
        post(new Runnable() {
            @Override
            public void run() {
                pushFragment(pDetailFragment);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry data are used; anything else leaves the current filter and
        // list as they are.
        if (requestCode == REQUEST_CODE_PA_SEARCH && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                searchKeyWord = data.getStringExtra("search");
                // A missing `flag` extra defaults to true, which means no reservation filtering.
                isReservable = data.getBooleanExtra("flag", true);
                Log.e(this.getClass().getSimpleName(), "onActivityResult: data comes " + searchKeyWord);
                filterPALists();
            }
        }
    }

    // Show searched PAs
    private void filterPALists() {
        // An empty keyword skips filtering and shows the full list, ignoring `isReservable`.
        if (!TextUtils.isEmpty(searchKeyWord)) {
            ArrayList<OPA> searchedList = new ArrayList<>();
            for (int i = 0; i < listPA.size(); i++) {
                OPA opa = listPA.get(i);
                // Case-insensitive substring match; the keyword "POOL" matches a name such as
                // "Community pool".
                if (opa.name.toLowerCase().contains(searchKeyWord.toLowerCase())) {
                    // When `isReservable` is false, a name match is kept only if none of its
                    // `events` has `isReservation` set; events [false, true] exclude it, and null
                    // or empty events keep it.
                    if (!isReservable) {
                        boolean isReservation = false;
                        if (opa.events != null && !opa.events.isEmpty()) {
                            for (int j = 0; j < opa.events.size(); j++) {
                                if (opa.events.get(j).isReservation) {
                                    isReservation = true;
                                    break;
                                }
                            }
                        }
                        if (!isReservation)
                            searchedList.add(opa);
                    } else {
                        searchedList.add(opa);
                    }
                }
            }

            searchedList.trimToSize();
            // Only the adapter gets the filtered list, so `listPA` stays complete for later
            // searches; a refresh sets `listPA` again and so shows all rows even while a keyword
            // is stored.
            paAdapter.setPAs(searchedList);
        } else {
            paAdapter.setPAs(listPA);
        }
    }

    @Override
    public void onRefresh() {
        // Set before the request so the loaders take the swipe branch and skip the activity
        // indicator.
        refreshLayout.setRefreshing(true);
        if (menuId == 0)
            retrievePAs();
        else
            retrieveMenuPAs(menuId);
    }
}
