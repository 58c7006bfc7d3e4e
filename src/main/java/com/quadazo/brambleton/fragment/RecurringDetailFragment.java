package com.quadazo.brambleton.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.DateListAdapter;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.SingleEventResponse;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * A recurring event: the event detail with its occurrences below (DateListAdapter). A row's button
 * reserves or cancels that occurrence, or sets or removes the reminder; the smart buttons enroll
 * or mark interest through subscribeCall.
 */
public class RecurringDetailFragment extends EventDetailFragment implements DateListAdapter.OnReserveClick {

    private ListView listView;

    public static RecurringDetailFragment newInstance(int eventId) {
        return withEventId(new RecurringDetailFragment(), eventId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_recurring_detail, container, false);
        contentView = inflater.inflate(R.layout.view_event_detail, listView, false);
        contentView.findViewById(R.id.event_detail_tv_dates).setVisibility(View.VISIBLE);
        listView.addHeaderView(contentView, null, false);
        listView.setAdapter(dateListAdapter(new ArrayList<Event.Occurrence>(), false, null));
        return listView;
    }

    @Override
    protected boolean fullWidthButtons() {
        return false;
    }

    @Override
    protected void showEvent() {
        super.showEvent();
        ArrayList<Event.Occurrence> occurrences = event.getOccurrences() != null ? event.getOccurrences() : new ArrayList<Event.Occurrence>();
        // Reservable and subscription events follow the enrollment rules (enroll, then reserve a
        // date); any other recurring event offers reminders.
        listView.setAdapter(dateListAdapter(occurrences, event.isReservation || Boolean.TRUE.equals(event.isSubscription), event.category));
    }

    private DateListAdapter dateListAdapter(ArrayList<Event.Occurrence> occurrences, boolean isReservable, String category) {
        return new DateListAdapter(getActivity(), occurrences, this, !occurrences.isEmpty(), isReservable, category);
    }

    /**
     * isEnrollment false means the row offers Reserve or Cancel; true means a reminder, set when
     * isInterested is true and removed otherwise.
     */
    @Override
    public void onReserve(Event.Occurrence occurrence, int position, boolean isEnrollment, boolean isInterested) {
        if (!isEnrollment) {
            if (occurrence.getRelationship() != null && Boolean.TRUE.equals(occurrence.getRelationship().getIsReserved()))
                cancel(occurrence.getId());
            else
                reserve(occurrence.getId());
        } else {
            subscribeCall(isInterested ? SmartButtonEventHandler.TAG_EVENT_TYPE_INTERESTED
                    : SmartButtonEventHandler.TAG_EVENT_TYPE_INTERESTED_CANCEL);
        }
    }

    /**
     * event:enroll subscribes to the event (status active), event:interested sets a reminder (status
     * interested), event:interested:cancel removes either. The status holds for all occurrences.
     */
    public void subscribeCall(String action) {
        if (event == null || event.id == null)
            return;
        String id = String.valueOf(event.id);
        final MainActivity parentActivity = (MainActivity) getActivity();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<SingleEventResponse> call;
        if (action.equalsIgnoreCase(SmartButtonEventHandler.TAG_EVENT_TYPE_INTERESTED_CANCEL))
            call = apiService.cancelSubscription(id);
        else if (action.equalsIgnoreCase(SmartButtonEventHandler.TAG_EVENT_TYPE_ENROLL))
            call = apiService.subscribeEvent("events/" + id + "/subscription?status=active");
        else if (action.equalsIgnoreCase(SmartButtonEventHandler.TAG_EVENT_TYPE_INTERESTED))
            call = apiService.subscribeEvent("events/" + id + "/subscription?status=interested");
        else
            return;
        parentActivity.startIndicator();
        call.enqueue(new ApiCallback<SingleEventResponse>(parentActivity) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                if (isAdded())
                    refresh();
            }
        });
    }
}
