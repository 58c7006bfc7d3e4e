/*
 * Loads the caller's events and the feed's smart buttons through two separate API calls, and shows
 * them in a sticky-header list and a button strip. getMineEvents stores the optional
 * guest-experience scope and, once a view exists, starts both requests. Because onViewCreated
 * calls it with the stored id, a scope set while the view was gone is used when the view comes
 * back. showEvents groups the events by alert category or date before handing the map and its
 * ordered keys to the adapter. Card taps push an event-detail screen, and smart-button taps go to
 * SmartButtonEventHandler with this fragment as the target.
 */
package com.quadazo.brambleton.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.FeedAdapter;
import com.quadazo.brambleton.adapter.MyRanchLifeAdapter;
import com.quadazo.brambleton.adapter.SmartbuttonAdapter;
import com.quadazo.brambleton.interfaces.SmartButtonClickHandler;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.EventsResponse;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import retrofit2.Call;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The feed: the caller's events grouped by date under sticky headers (alerts first), with the
 * feed's smart buttons above. A tapped card opens the event's detail.
 */
public class MyRanchLifeFragment extends BaseFragment implements FeedAdapter.Listener, SmartButtonClickHandler {

    /**
     * Group key of the alerts, shown before the dated groups.
     */
    private static final String KEY_ALERT = "alert";
    /**
     * Sent as the scope argument of getSmartButtons, together with the current guest-experience
     * id.
     */
    public static final String SCOPE_FEED = "feed";

    private MyRanchLifeAdapter adapter;
    private SmartbuttonAdapter smartbuttonAdapter;
    private RecyclerView recyclerSmartButtons;
    /**
     * Shown by showEvents only when no event at all was grouped.
     */
    private View txtEmpty;
    /**
     * The guest experience the feed is scoped to; null for the plain feed.
     */
    private String guestExperienceId;

    public static MyRanchLifeFragment newInstance() {
        return new MyRanchLifeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_ranch_life, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.my_ranch_life_list);
        adapter = new MyRanchLifeAdapter(getActivity(), this, false);
        listView.setAdapter(adapter);
        txtEmpty = view.findViewById(R.id.my_ranch_life_tv_empty);

        recyclerSmartButtons = (RecyclerView) view.findViewById(R.id.my_ranch_life_rv_smart_buttons);
        smartbuttonAdapter = new SmartbuttonAdapter(this, false);
        recyclerSmartButtons.setAdapter(smartbuttonAdapter);

        // Uses the id stored by an earlier call, which is null on first creation, so a recreated
        // view reloads with the last scope.
        getMineEvents(guestExperienceId);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).showLogoTitle(true);
    }

    /**
     * Reloads the feed and its smart buttons, scoped to the guest experience when the id is not
     * empty. Without a view (the feed is under another screen) the id is kept for the next load.
     */
    public void getMineEvents(String guestExperienceId) {
        this.guestExperienceId = TextUtils.isEmpty(guestExperienceId) ? null : guestExperienceId;
        // The scope has already been stored at this point, so returning here only postpones the
        // load until onViewCreated.
        if (getView() == null)
            return;
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<EventsResponse> call = this.guestExperienceId == null ? apiService.getMyRanchLife() : apiService.getMyRanchLife(this.guestExperienceId);
        call.enqueue(new ApiCallback<EventsResponse>(parentActivity) {
            @Override
            public void onSuccess(EventsResponse response) {
                // The response can arrive after the fragment has been removed. The isAdded check
                // drops it then, so adapters and views are not touched.
                if (isAdded())
                    showEvents(response != null ? response.events : null);
            }
        });
        // The buttons request goes out alongside the events request rather than after it, so
        // either may finish first.
        getSmartButtons();
    }

    private void getSmartButtons() {
        ApiClient.getClient().create(ApiInterface.class).getSmartButtons(SCOPE_FEED, guestExperienceId)
                .enqueue(new ApiCallback<SmartButtonModel>((MainActivity) getActivity(), false) {
                    @Override
                    public void onSuccess(SmartButtonModel response) {
                        if (!isAdded())
                            return;
                        smartbuttonAdapter.fillList(response != null ? response.getSmartButtons() : null);
                        // The strip is hidden whenever the adapter ends up with no buttons,
                        // including when the response is null.
                        recyclerSmartButtons.setVisibility(smartbuttonAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Groups the events by their "yyyy-MM-dd" date in date order; alerts go to one group first.
     */
    private void showEvents(ArrayList<Event> events) {
        HashMap<String, ArrayList<Event>> eventMap = new HashMap<>();
        ArrayList<String> keys = new ArrayList<>();
        if (events != null) {
            for (Event event : events) {
                // Category is compared ignoring case, so "Alert" and "ALERT" both go to the single
                // alert group whatever their date. An event without a date gets the key "", which
                // sorts before every date.
                String key = "alert".equalsIgnoreCase(event.category) ? KEY_ALERT : (event.date != null ? event.date : "");
                // A key is added to keys only the first time it is seen. This keeps keys free of
                // duplicates and in step with the map.
                if (!eventMap.containsKey(key)) {
                    eventMap.put(key, new ArrayList<Event>());
                    keys.add(key);
                }
                eventMap.get(key).add(event);
            }
        }
        // The dates are year, then zero-padded month, then day, so plain string order is date
        // order. "alert" sorts after digit-led keys and must be moved by hand.
        Collections.sort(keys);
        // remove is true only when alerts exist, and then the key is put back at index 0. For
        // example, sorted keys of "", a date and "alert" become "alert", "", then the date.
        if (keys.remove(KEY_ALERT))
            keys.add(0, KEY_ALERT);
        // addEvents keeps the old data when given an empty map, so an empty feed clears first.
        if (eventMap.isEmpty())
            adapter.clearEvents();
        else
            adapter.addEvents(eventMap, keys);
        // The message is shown only when the response held no events, including when the list was
        // null.
        txtEmpty.setVisibility(eventMap.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBtnEditClicked(Event event) {
        // Events without an id are ignored, so no detail screen is opened for them.
        if (event == null || event.id == null)
            return;
        ((MainActivity) getActivity()).showLogoTitle(false);
        final Fragment fragment = EventDetailFragment.forEvent(event);
        post(new Runnable() {
            @Override
            public void run() {
                pushFragment(fragment);
            }
        });
    }

    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {
        // The class's simple name goes to the handler as a tag, with this fragment as the callback
        // target for what the button triggers.
        new SmartButtonEventHandler(MyRanchLifeFragment.class.getSimpleName(), getActivity(), smartButton, this).handleEvents();
    }
}
