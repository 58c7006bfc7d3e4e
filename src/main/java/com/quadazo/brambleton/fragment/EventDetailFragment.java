/*
 * Shows one event's details and smart buttons on a screen in MainActivity's stack, and carries out
 * the actions those buttons request. refresh loads the event and, separately, its buttons; each
 * reply is applied only while the fragment is added. The reserve action chooses one of: an
 * external ticket link, a full-capacity message, claiming an offer, a payment dialog, cancelling,
 * or pushing the reservation screen. Calls that change server state end with refresh. Subclasses
 * build on the protected fields and on fullWidthButtons, refresh, showEvent, reserve and cancel.
 */
package com.quadazo.brambleton.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.SmartbuttonAdapter;
import com.quadazo.brambleton.interfaces.SmartButtonClickHandler;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.SingleEventResponse;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.CommonUtils;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One event (`GET events/{id}`) with its smart buttons. The smart buttons' actions come back
 * through SmartButtonEventHandler to reserveEvent, openGoogleMap and putInCalendar.
 */
public class EventDetailFragment extends BaseFragment implements SmartButtonClickHandler {

    /**
     * Bundle key for the event id, written by withEventId and read in onCreate.
     */
    private static final String ARG_EVENT_ID = "event_id";
    /**
     * Scope sent together with the event id when asking the server for smart buttons.
     */
    public static final String SCOPE_EVENT = "event";

    /**
     * Stays 0 when no arguments were given, because getInt defaults to 0.
     */
    protected int eventId;
    /**
     * Null until the first load succeeds. reserveEvent, openGoogleMap and putInCalendar return
     * early while it is null.
     */
    protected Event event;
    /**
     * The view holding the event's fields (view_event_detail).
     */
    protected View contentView;
    /**
     * Created in onViewCreated before refresh, so the smart-button callback always finds an
     * adapter to fill.
     */
    private SmartbuttonAdapter smartbuttonAdapter;

    public static EventDetailFragment newInstance(int eventId) {
        return withEventId(new EventDetailFragment(), eventId);
    }

    /**
     * The detail screen that fits the event: RecurringDetailFragment for a recurring one (a feed
     * occurrence, a recurring category or one with occurrences).
     */
    public static EventDetailFragment forEvent(Event event) {
        // Any one of three conditions makes the event recurring. For example, a category of
        // "recurring_weekly" or a type of "event:occurrence" is enough even with no occurrences
        // list.
        boolean recurring = (event.getOccurrences() != null && !event.getOccurrences().isEmpty())
                || (event.category != null && event.category.startsWith("recurring"))
                || "event:occurrence".equals(event.type);
        // event.id is unboxed to an int here, so the event must have a non-null id.
        return recurring ? RecurringDetailFragment.newInstance(event.id) : newInstance(event.id);
    }

    /**
     * Generic so RecurringDetailFragment can use the same argument key, which this class's
     * onCreate reads.
     */
    static <T extends Fragment> T withEventId(T fragment, int eventId) {
        Bundle args = new Bundle();
        args.putInt(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive recreation, so the id is restored here without any saved state.
        if (getArguments() != null)
            eventId = getArguments().getInt(ARG_EVENT_ID);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored before it is returned because showEvent and setText look up their views through
        // contentView.
        contentView = inflater.inflate(R.layout.fragment_event_detail, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.event_detail_rv_smart_buttons);
        // Turned off so the button list scrolls with the surrounding screen instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        smartbuttonAdapter = new SmartbuttonAdapter(this, fullWidthButtons());
        recyclerView.setAdapter(smartbuttonAdapter);
        // The view is made anew when a screen pushed over this one (reservation) is popped, so
        // the event is reloaded then too.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).showLogoTitle(false);
        // Restores the title when the user returns to this screen. Before the first load there is
        // no name yet; showEvent sets the title once the event arrives.
        if (event != null)
            setTitle(event.name);
    }

    /**
     * Full-width smart buttons here; RecurringDetailFragment keeps them in a compact row so that
     * its dates show.
     */
    protected boolean fullWidthButtons() {
        return true;
    }

    /**
     * Reloads the event and its smart buttons. Callers use it after any change on the server.
     */
    protected void refresh() {
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        ApiClient.getClient().create(ApiInterface.class).getSingleEventDetails(eventId)
                .enqueue(new ApiCallback<SingleEventResponse>(parentActivity) {
                    @Override
                    public void onSuccess(SingleEventResponse response) {
                        // isAdded skips replies that arrive after the user has left the screen. A
                        // null body keeps whatever event was shown before.
                        if (isAdded() && response != null && response.events != null) {
                            event = response.events;
                            showEvent();
                        }
                    }
                });
        // Sent right after the event request without waiting for it, so the two replies may arrive
        // in either order.
        getSmartButton();
    }

    public void getSmartButton() {
        ApiClient.getClient().create(ApiInterface.class).getSmartButtons(SCOPE_EVENT, String.valueOf(eventId))
                .enqueue(new ApiCallback<SmartButtonModel>((MainActivity) getActivity(), false) {
                    @Override
                    public void onSuccess(SmartButtonModel response) {
                        // A null response clears the buttons, because fillList treats null as an
                        // empty list.
                        if (isAdded())
                            smartbuttonAdapter.fillList(response != null ? response.getSmartButtons() : null);
                    }
                });
    }

    protected void showEvent() {
        // The title follows the name on every reload.
        setTitle(event.name);
        setText(R.id.event_detail_tv_name, event.name);
        setText(R.id.event_detail_tv_sub_title, event.subTitle);
        setText(R.id.event_detail_tv_time, timeText());
        setText(R.id.event_detail_tv_place, event.places != null ? event.places.name : null);
        setText(R.id.event_detail_tv_status, statusText());
        // subText is HTML. Null or empty gives null, which setText turns into a hidden view.
        setText(R.id.event_detail_tv_sub_text, TextUtils.isEmpty(event.subText) ? null : Html.fromHtml(event.subText));

        ImageView ivImage = (ImageView) contentView.findViewById(R.id.event_detail_iv_image);
        // The first resource's file is preferred over the icon path. With no resources, the icon
        // path is used; if that is empty too, the image is hidden.
        String image = event.resources != null && !event.resources.isEmpty() ? event.resources.get(0).file : event.iconPath;
        if (!TextUtils.isEmpty(image)) {
            ivImage.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(image).placeholder(R.drawable.placeholder).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text, hiding the view when there is none.
     */
    private void setText(int id, CharSequence text) {
        TextView textView = (TextView) contentView.findViewById(id);
        textView.setText(text);
        // Hidden for null or empty text, so fields without data take no space.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns null when there is no date, which hides the time row.
     */
    private String timeText() {
        if (TextUtils.isEmpty(event.date))
            return null;
        String text = CommonUtils.getStringFormat(event.date, "yyyy-MM-dd", "EEEE, MMM dd, yyyy");
        // The time range is added only when both the opening and closing times are present. Each
        // is passed through CommonUtils.getStringFormat from the HH:mm pattern to the h:mm a
        // pattern.
        if (!TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal))
            text += String.format(" %s - %s", CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a"),
                    CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a"));
        return text;
    }

    /**
     * The first matching state wins, in this order: reserved, claimed, subscription status, saved.
     * For example, an event that is both reserved and saved shows "Reserved". Returning null hides
     * the status row.
     */
    private String statusText() {
        Event.Relationship relationship = event.relationship;
        if (relationship == null)
            return null;
        if (Boolean.TRUE.equals(relationship.getIsReserved()))
            return "Reserved";
        if (Boolean.TRUE.equals(relationship.isClaimed))
            return "Claimed";
        if (!TextUtils.isEmpty(relationship.subscriptionStatus))
            return "Subscription: " + relationship.subscriptionStatus;
        if (Boolean.TRUE.equals(relationship.isSaved))
            return "Saved";
        return null;
    }

    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {
        // A new handler is built for each tap, with this fragment as the target of the button's
        // action.
        new SmartButtonEventHandler(EventDetailFragment.class.getSimpleName(), getActivity(), smartButton, this).handleEvents();
    }

    /**
     * The reservation rules, in order: an external ticket URL, full capacity, an unclaimed offer
     * (claim), payment due (payment dialog, then reserve), then cancel when reserved, else reserve.
     */
    public void reserveEvent() {
        // Without a loaded event there is nothing to reserve, so taps before the first load do
        // nothing.
        if (event == null || event.id == null)
            return;
        String ticketURL = event.browserUrl;
        // Missing capacity values count as 0, which turns off the full-capacity check below.
        int maxReservation = event.maxReservation != null ? event.maxReservation : 0;
        int currentReservation = event.currentReservation != null ? event.currentReservation : 0;
        Event.Relationship relationship = event.relationship;

        // The ticket link applies only to events that are not reservations; reservation events
        // ignore it.
        if (!TextUtils.isEmpty(ticketURL) && !event.isReservation) {
            if (!ticketURL.contains("http"))
                ticketURL = "http://" + ticketURL;
            startView(Uri.parse(ticketURL), "No application found to open url");
        } else if (maxReservation != 0 && currentReservation != 0 && maxReservation - currentReservation < 1) {
            Toast.makeText(getContext(), "Sorry, Event is fully reserved", Toast.LENGTH_LONG).show();
        } else if ("offer".equalsIgnoreCase(event.category) && relationship != null
                && Boolean.FALSE.equals(relationship.isClaimed) && Boolean.FALSE.equals(relationship.getIsReserved())) {
            // Reached only for the category "offer" when both flags are explicitly false. A null
            // flag skips the claim.
            claimOffer();
        } else {
            boolean isPayment = event.isPayment != null && event.isPayment;
            boolean isPaid = relationship != null && relationship.isPaid != null && relationship.isPaid;
            // A zero amount, or a relationship already marked paid, skips the payment dialog.
            if (isPayment && event.amount != 0 && !isPaid) {
                PaymentFragment paymentFragment = PaymentFragment.newInstance();
                paymentFragment.setAmount(event.amount);
                // reserve runs only when the payment dialog calls onClick.
                paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                    @Override
                    public void onClick() {
                        reserve(String.valueOf(event.id));
                    }
                });
                paymentFragment.show(getActivity().getSupportFragmentManager(), paymentFragment.getClass().getSimpleName());
            } else if (relationship != null && Boolean.TRUE.equals(relationship.getIsReserved())) {
                cancel(String.valueOf(event.id));
            } else {
                reserve(String.valueOf(event.id));
            }
        }
    }

    /**
     * Opens the guest and ticket screen, which posts `events/{id}/reservation` for this id (an
     * event or an occurrence id).
     */
    protected void reserve(String id) {
        ((MainActivity) getActivity()).showLogoTitle(false);
        final Fragment fragment = RecurringSearchFragment.newInstance(id, "", event.id, event);
        // The push is posted so it runs after the current click or callback has finished.
        post(new Runnable() {
            @Override
            public void run() {
                pushFragment(fragment);
            }
        });
    }

    /**
     * Cancels on the server and then reloads; the toast text follows the reply.
     */
    protected void cancel(String id) {
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        ApiClient.getClient().create(ApiInterface.class).cancelEvent(id)
                .enqueue(new ApiCallback<SingleEventResponse>(parentActivity) {
                    @Override
                    public void onSuccess(SingleEventResponse response) {
                        // The toast reflects the server's reply: still reserved shows the
                        // confirmation text, otherwise the cancelled text. It uses the activity,
                        // so it can appear even after the fragment is detached.
                        if (response != null && response.events != null && response.events.relationship != null)
                            Toast.makeText(parentActivity, Boolean.TRUE.equals(response.events.relationship.getIsReserved())
                                    ? "Your reservation is confirmed" : "Reservation is canceled", Toast.LENGTH_LONG).show();
                        // The reload shows the new status and buttons. It is skipped once the
                        // fragment is detached.
                        if (isAdded())
                            refresh();
                    }
                });
    }

    /**
     * Asks the server to claim the offer for this event, then reloads.
     */
    private void claimOffer() {
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        ApiClient.getClient().create(ApiInterface.class).claimOffer(event.id)
                .enqueue(new ApiCallback<SingleEventResponse>(parentActivity) {
                    @Override
                    public void onSuccess(SingleEventResponse response) {
                        // The thank-you toast appears only when the reply carries an event.
                        if (response != null && response.events != null)
                            Toast.makeText(parentActivity, "Thank you for claiming this offer", Toast.LENGTH_LONG).show();
                        if (isAdded())
                            refresh();
                    }
                });
    }

    /**
     * Shows the event's place in a maps application.
     */
    public void openGoogleMap() {
        if (event == null || event.places == null) {
            Toast.makeText(getContext(), "No location for this event", Toast.LENGTH_SHORT).show();
            return;
        }
        // Coordinates are used unless both are 0, in which case the place name is searched
        // instead. For example, 40.5 and -77.25 give q=40.500000,-77.250000; Locale.US keeps the
        // decimal point a dot whatever the device language.
        String query = event.places.latitude != 0 || event.places.longitude != 0
                ? String.format(Locale.US, "%f,%f", event.places.latitude, event.places.longitude)
                : Uri.encode(event.places.name);
        startView(Uri.parse("http://maps.google.com/maps?q=" + query), "No application found to open map");
    }

    /**
     * Opens the calendar's insert screen with the event's name, place and times. A recurring
     * event without its own date uses its first occurrence.
     */
    public void putInCalendar() {
        if (event == null)
            return;
        String date = event.date, open = event.openTimeLocal, close = event.closeTimeLocal;
        // The first occurrence supplies the date and times only when the event has no date of its
        // own.
        if (TextUtils.isEmpty(date) && event.getOccurrences() != null && !event.getOccurrences().isEmpty()) {
            Event.Occurrence occurrence = event.getOccurrences().get(0);
            date = occurrence.getDate();
            open = occurrence.getTime();
            close = occurrence.getCloseTime();
        }
        // The calendar app receives everything as extras, so the user can edit the entry before
        // saving it.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.name)
                .putExtra(CalendarContract.Events.DESCRIPTION, event.subTitle);
        if (event.places != null)
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.places.name);
        // A value of 0 means the date or time was missing or unparsable, and that extra is left
        // out.
        long begin = toMillis(date, open), end = toMillis(date, close);
        if (begin != 0)
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
        // The end time is sent only when there is a real closing time. Without one, toMillis would
        // give midnight, which is earlier than the start.
        if (end != 0 && !TextUtils.isEmpty(close))
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No calendar application found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the date and time together in the device's time zone. An empty time counts as 00:00,
     * so a date D with an empty time gives D at 00:00. Returns 0 when there is no date or the text
     * cannot be parsed.
     */
    private static long toMillis(String date, String time) {
        if (TextUtils.isEmpty(date))
            return 0;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .parse(date + " " + (TextUtils.isEmpty(time) ? "00:00" : time)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Used by both the ticket link and the map. It opens the URI in any app that can view it, or
     * shows the given failure text.
     */
    private void startView(Uri uri, String failure) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), failure, Toast.LENGTH_SHORT).show();
        }
    }
}
