/*
 * Shows a map of row keys to event lists as a sticky-header list, where each key is one list row
 * and its events are stacked as cards. addEvents supplies the map together with an ordered key
 * list, and getCount, getItem, getHeaderId and getHeaderView all depend on the two staying in
 * step: the map's size gives the row count, while the key list gives the order and is read as a
 * yyyy-MM-dd date for the header. getView clears and rebuilds a row's cards on every bind,
 * alternating one-card strips with two-card strips. Each card gets its text, a time range, an
 * image loaded through Picasso, and a status badge chosen from its category and relationship
 * flags. Taps on a card's frame are passed to the FeedAdapter listener with that card's event.
 */
package com.quadazo.brambleton.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.Reservation;
import com.quadazo.brambleton.ui.listview.FeedListItemView;
import com.quadazo.brambleton.utils.CommonUtils;
import com.quadazo.brambleton.utils.Constants;
import com.quadazo.brambleton.utils.User;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyRanchLifeAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Used to build each new FeedListItemView row and as the context for every Picasso image load.
     */
    private final Context context;
    /**
     * Fetched once in the constructor and reused to inflate headers, the row container and every
     * card layout.
     */
    LayoutInflater mLayoutInflater;
    /**
     * Stored as given; the click handler on every card frame calls onBtnEditClicked on it with the
     * event behind that card.
     */
    private FeedAdapter.Listener mListener;
    /**
     * Maps each row key to the events drawn in that row. getCount uses only this map's size, so
     * every key in keySet must map to a non-null list here, and the list must have at least as
     * many keys as the map has entries.
     */
    private HashMap<String, ArrayList<Event>> eventMap = new HashMap<>();
    /**
     * Row order: position n shows the events stored under keySet.get(n), and both header methods
     * read that same key as a date string.
     */
    private ArrayList<String> keySet = new ArrayList<>();
    /**
     * When true, every card that matches none of the specific badge rules has its badge hidden
     * instead of getting the recommended or suggested text.
     */
    boolean isFrompark;

    /**
     * The listener and the park flag are fixed for the adapter's whole life; only the event data
     * changes afterwards, through addEvents and clearEvents.
     */
    public MyRanchLifeAdapter(Context context, FeedAdapter.Listener listener, boolean isFrompark) {
        mLayoutInflater = ( LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.mListener= listener;
        this.isFrompark= isFrompark;
    }

    /**
     * Returns true on the first reservation in the given state, and false for an empty list.
     * Every reservation must have a non-null state, because equals is called on it.
     */
    private static boolean containsState(ArrayList<Reservation> reservations, String state) {
        for (Reservation reservation : reservations) {
            if (reservation.getState().equals(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one row's sticky header. An alert anywhere in the row's events puts that alert's name
     * on the orange circle; otherwise the header shows the row key formatted as a display date on
     * the regular circle.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Recycled headers come back with the last text and background they showed, and the loop
        // below is the only thing that overwrites them. An empty event list therefore leaves the
        // recycled header as it was.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.header, parent, false);
            holder.text = ((TextView) convertView.findViewById(R.id.txtHeader));
            holder.ll_circle_header = (LinearLayout) convertView.findViewById(R.id.ll_circle_header);
            holder.lnrHeader = (LinearLayout) convertView.findViewById(R.id.view_feed_regular_item_start_line);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        ArrayList<Event> events = getItem(position);
        // Non-alert events keep writing the date and regular circle until the first alert
        // overwrites them and ends the loop. Example: for [regular, alert, regular], step 0 sets
        // the date, step 1 switches to orange with the alert's name, and step 2 never runs. So the
        // alert wins wherever it sits in the list.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).category.equalsIgnoreCase("alert")) {
                holder.ll_circle_header.setBackgroundResource(R.drawable.bg_card_regular_indecator_new_orange);
                holder.text.setText(events.get(i).name);
                break;
            } else {
                holder.ll_circle_header.setBackgroundResource(R.drawable.bg_card_regular_indecator_new);
                try {
                    // The key is formatted for display by CommonUtils; a null or empty result
                    // shows "N/A" instead of a blank header.
                    if (CommonUtils.getFormattedDateToDisplay(keySet.get(position)) != null && !CommonUtils.getFormattedDateToDisplay(keySet.get(position)).equals("")) {
                        holder.text.setText(CommonUtils.getFormattedDateToDisplay(keySet.get(position)));
                    } else {
                        holder.text.setText("N/A");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return convertView;
    }

    /**
     * Sticky headers group consecutive rows that return the same id. The id here is the row key
     * parsed as a day, so two keys naming the same day would share one header.
     */
    @Override
    public long getHeaderId(int position) {
        long headerId = 0;
        try {
            // A new SimpleDateFormat is built on each call, using the device default locale and
            // time zone. A key such as yyyy-MM-dd becomes the epoch milliseconds of that day's
            // local midnight.
            headerId = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(keySet.get(position)).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            headerId = 1;
        }
        return headerId;
    }


    /**
     * Keeps the caller's map and key list by reference, with no copy. Later changes the caller
     * makes to either one appear on the next redraw. keys must list exactly the map's keys in
     * display order.
     */
    public void addEvents(@Nullable HashMap<String, ArrayList<Event>> events, ArrayList<String> keys) {
        // A null or empty map leaves the previous data in place, and the list is still told to
        // redraw.
        if (events != null && !events.isEmpty()) {
            this.eventMap = events;
            this.keySet = keys;
        }
        // Triggers getCount, getView and the header methods again, reading the fields that were
        // just set.
        notifyDataSetChanged();
    }

    /**
     * Empties only the map; keySet keeps its old keys. Because getCount reads the map's size, the
     * list still shows zero rows.
     */
    public void clearEvents() {
        // The map may be the caller's own instance from addEvents, so clearing it also empties the
        // caller's copy.
        if (!this.eventMap.isEmpty()) {
            this.eventMap.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * One list row per map entry, not per event; a row can hold many event cards.
     */
    @Override
    public int getCount() {
        return this.eventMap.size();
    }

    /**
     * Looks up the row's key first, so a position beyond keySet's end throws
     * IndexOutOfBoundsException. A key missing from the map returns null.
     */
    @Override
    public ArrayList<Event> getItem(final int position) {
        return this.eventMap.get(keySet.get(position));
    }

    /**
     * Ids are plain positions, so they shift whenever rows are added or removed, and the same key
     * can get a different id after a reload.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Builds one row: a container strip holding the row's event cards, laid out in alternating
     * one-card and two-card strips. Each card shows name, place, time, image and badge, and its
     * frame reports taps to the listener.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row is a FeedListItemView. Only the container and the top layer are cached in the
        // holder across recycling; the card view fields are pointed at fresh views on every bind.
        if (convertView == null) {
            convertView = new FeedListItemView(this.context);
            viewHolder = new ViewHolder();
            viewHolder.container = (FrameLayout) convertView.findViewById(R.id.view_feed_item_container);
            viewHolder.topLayer = (LinearLayout) convertView.findViewById(R.id.view_feed_item_top_layer);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The top layer is shown only on the first row and hidden on every other row, including
        // recycled ones that were once row 0.
        if (viewHolder.topLayer != null) {
            if (position == 0) {
                viewHolder.topLayer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topLayer.setVisibility(View.GONE);
            }
        }

        // Cards from the recycled row's previous position are removed here. Without this, a reused
        // row would stack old cards above the new ones.
        viewHolder.container.removeAllViews();

        final ArrayList<Event> events = getItem(position);
        // With a root passed and no attach flag, inflate attaches the layout to the container and
        // returns the container itself. So v is the container, and lnrContainer is searched for
        // inside it.
        View v = mLayoutInflater.inflate(R.layout.view_feed_regular_container, viewHolder.container);
        LinearLayout lnrContainer = (LinearLayout) v.findViewById(R.id.lnrContainer);
        // An empty event list leaves the row with only the empty strip container.
        if (!events.isEmpty()) {
            int pos = 0;
            // pos counts rows built, not events, because k jumps ahead when two events share a
            // row. Odd rows hold one event; even rows can hold two. Example with 4 events: event 0
            // alone, events 1 and 2 side by side, event 3 alone. With 3 events: event 0 alone,
            // events 1 and 2 side by side.
            for (int k = 0; k < events.size(); k++) {
                final Event event = events.get(k);
                // pos grows once per strip, not per event. Example with 6 events: event 0 alone,
                // events 1 and 2 together, event 3 alone, events 4 and 5 together.
                pos++;
                // Even strip: the two-slot layout. Event k fills the first slot, and event k+1, if
                // there is one, fills the second.
                if (pos % 2 == 0) {
                    View vHerozontal = null;
                    // Offer, alert and approved-reservation-event categories get the offer variant
                    // of the two-slot layout; every other category gets the plain one.
                    if ((!TextUtils.isEmpty(event.category) && (event.category.equals("offer") || event.category.equals("alert")))
                            || (event.category.equals("approved-reservation-event"))) {
                        vHerozontal = mLayoutInflater.inflate(R.layout.view_feed_regular_item_new2_offer, null);
                    } else {
                        vHerozontal = mLayoutInflater.inflate(R.layout.view_feed_regular_item_new2, null);
                    }

                    // The card is added to the strip before binding. Each findViewById below
                    // searches only this card's views, so slots from other cards are never
                    // touched.
                    lnrContainer.addView(vHerozontal);
                    // The holder fields are repointed at this card's views. After the loop they
                    // refer to the last card built, not to any single event.
                    viewHolder.lblName = (TextView) vHerozontal.findViewById(R.id.view_feed_regular_item_tv_name);
                    viewHolder.lblPlace = (TextView) vHerozontal.findViewById(R.id.view_feed_regular_item_tv_place);
                    viewHolder.lblTime = (TextView) vHerozontal.findViewById(R.id.view_feed_regular_item_tv_time);
                    viewHolder.ivEvent = (ImageView) vHerozontal.findViewById(R.id.view_feed_regular_item_iv_event);
                    viewHolder.btnSaved = (TextView) vHerozontal.findViewById(R.id.view_feed_regular_item_btn_saved);
                    viewHolder.btnMore = (FrameLayout) vHerozontal.findViewById(R.id.view_feed_regular_item_fl_parent);
                    viewHolder.cv_image = (CardView) vHerozontal.findViewById(R.id.cv_image);

                    // Alert cards hide the place, image, card frame and badge, and keep only the
                    // name and time lines plus the tappable frame.
                    if (event.category.equalsIgnoreCase("alert")) {
                        viewHolder.lblPlace.setVisibility(View.GONE);
                        viewHolder.lblName.setVisibility(View.VISIBLE);
                        viewHolder.lblTime.setVisibility(View.VISIBLE);
                        viewHolder.ivEvent.setVisibility(View.GONE);
                        viewHolder.btnSaved.setVisibility(View.GONE);
                        viewHolder.btnMore.setVisibility(View.VISIBLE);
                        viewHolder.cv_image.setVisibility(View.GONE);

                        // For alerts the name line shows subText parsed as HTML, and the time line
                        // shows subTitle as plain text.
                        viewHolder.lblName.setText(Html.fromHtml(event.subText));
                        viewHolder.lblTime.setText(event.subTitle);
                    } else {
                        viewHolder.lblName.setText(event.name);
                        viewHolder.lblPlace.setText(event.subTitle);
                        viewHolder.lblPlace.setVisibility(View.VISIBLE);
                        viewHolder.lblName.setVisibility(View.VISIBLE);
                        viewHolder.lblTime.setVisibility(View.VISIBLE);
                        viewHolder.ivEvent.setVisibility(View.VISIBLE);
                        viewHolder.cv_image.setVisibility(View.VISIBLE);
                        viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        viewHolder.btnMore.setVisibility(View.VISIBLE);

                        // Date, start and end present: by the patterns passed, the text becomes
                        // weekday, month and day, two spaces, then start and end in 12-hour form,
                        // such as 9:00 AM - 5:45 PM. A date without both times falls through to
                        // the later branches and is not shown.
                        if (!TextUtils.isEmpty(event.date) && !TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                            String formattedDate = CommonUtils.getStringFormat(event.date, "yyyy-MM-dd", "EEEE, MMM dd");
                            String formattedStartTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                            String formattedEndTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                            viewHolder.lblTime.setText(String.format("%s  %s - %s", formattedDate, formattedStartTime, formattedEndTime));
                        } else if (!TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                            String formattedStartTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                            String formattedEndTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                            viewHolder.lblTime.setText(String.format("%s - %s", formattedStartTime, formattedEndTime));
                        } else {
                            viewHolder.lblTime.setText("-");
                        }

                        // Only the first resource's file is loaded. resize with onlyScaleDown
                        // shrinks larger images to 1024 by 720 and never enlarges smaller ones,
                        // and the placeholder shows while the load runs.
                        if (event.resources != null && !event.resources.isEmpty() && !TextUtils.isEmpty(event.resources.get(0).file)) {
                            Picasso.with(context).load(String.format("%s", event.resources.get(0).file)).resize(1024, 720).onlyScaleDown().placeholder(R.drawable.placeholder).into(viewHolder.ivEvent);
                        } else
                            viewHolder.ivEvent.setImageResource(R.drawable.placeholder);


                        // The first matching rule sets the badge. For regular and recurring
                        // categories a reservation is checked before a save, so an event both
                        // reserved and saved shows "Reserved". The Boolean flags are null-checked
                        // before unboxing, so a null flag counts as false.
                        if (!TextUtils.isEmpty(event.category) && event.category.equals("regular") && ((event.relationship != null) && event.relationship.getIsReserved() != null) && event.relationship.getIsReserved()) {
                            viewHolder.btnSaved.setText("Reserved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("regular") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.fitness") && ((event.relationship != null) && event.relationship.getIsReserved() != null) && event.relationship.getIsReserved()) {
                            viewHolder.btnSaved.setText("Reserved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.dining") && ((event.relationship != null) && event.relationship.getIsReserved() != null) && event.relationship.getIsReserved()) {
                            viewHolder.btnSaved.setText("Reserved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.regular") && ((event.relationship != null) && event.relationship.getIsReserved() != null) && event.relationship.getIsReserved()) {
                            viewHolder.btnSaved.setText("Reserved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.fitness") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.dining") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.regular") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") && (event.relationship != null && event.relationship.isClaimed != null && event.relationship.isClaimed)) {
                            viewHolder.btnSaved.setText("Claimed");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("alert")) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if ((!TextUtils.isEmpty(event.type) && event.type.equals("approved-reservation-event"))) {
                            // The badge reads "Reserved" if any of the place's reservations is in
                            // the approved state; otherwise the badge is hidden.
                            if (containsState(event.places.getReservations(), "approved")) {
                                viewHolder.btnSaved.setText("Reserved");
                                viewHolder.btnSaved.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.btnSaved.setText("Reserved");
                                viewHolder.btnSaved.setVisibility(View.GONE);
                            }
                        } else if ((!TextUtils.isEmpty(event.category) && event.category.equals("recurring.subscription") && (event.isSubscription != null && event.isSubscription == true))
                                && (event.relationship != null && !TextUtils.isEmpty(event.relationship.subscriptionStatus) && event.relationship.subscriptionStatus.equals("active"))) {
                            viewHolder.btnSaved.setText("Subscribed");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);

                        } else {
                            // Fallback for cards that matched no rule above. Outside the park
                            // screen it shows who recommended the event if that name is non-empty.
                            // Otherwise it shows "Suggested For You" for the NORMAL user kind, and
                            // hides the badge for any other kind.
                            if(!isFrompark) {
                                if (event.relationship != null && event.relationship.getRecommended_by() != null && !TextUtils.isEmpty(event.relationship.getRecommended_by())) {
                                    viewHolder.btnSaved.setText("Recommended By " + event.relationship.getRecommended_by());
                                    viewHolder.btnSaved.setVisibility(View.VISIBLE);
                                } else {
                                    // Constants.user is global state read at bind time, so a
                                    // change to it shows up on the next bind of each row.
                                    if (Constants.user == User.NORMAL) {
                                        viewHolder.btnSaved.setText("Suggested For You");
                                        viewHolder.btnSaved.setVisibility(View.VISIBLE);
                                    } else {
                                        viewHolder.btnSaved.setVisibility(View.GONE);
                                    }
                                }
                            }else {
                                viewHolder.btnSaved.setVisibility(View.GONE);
                            }
                        }
                    }


                    // Each handler captures its own final event. A tap on the first slot's frame
                    // therefore reports this card's event even after the loop has moved on.
                    viewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            mListener.onBtnEditClicked(event);
                        }
                    });
                    // adding second half of the list
                    final int index = k + 1;

                    // The second slot is filled only when an event exists at index. Otherwise
                    // the row's second slot stays hidden.
                    if ((events.size() - 1) >= index) {
                        // Second slot of the same two-slot card, bound into the views whose ids
                        // end in 1 using the same rules as the first slot.
                        final Event event1 = events.get(index);
                        viewHolder.lblName1 = (TextView) vHerozontal.findViewById(R.id.view_feed_regular_item_tv_name1);
                        viewHolder.lblPlace1 = (TextView) vHerozontal.findViewById(R.id.view_feed_regular_item_tv_place1);
                        viewHolder.lblTime1 = (TextView) vHerozontal.findViewById(R.id.view_feed_regular_item_tv_time1);
                        viewHolder.ivEvent1 = (ImageView) vHerozontal.findViewById(R.id.view_feed_regular_item_iv_event1);
                        viewHolder.btnSaved1 = (TextView) vHerozontal.findViewById(R.id.view_feed_regular_item_btn_saved1);
                        viewHolder.btnMore1 = (FrameLayout) vHerozontal.findViewById(R.id.view_feed_regular_item_fl_parent1);
                        viewHolder.cv_image1 = (CardView) vHerozontal.findViewById(R.id.cv_image1);

                        // Same alert handling as the first slot: only the HTML name line, the
                        // subTitle time line and the frame stay visible.
                        if (event1.category.equalsIgnoreCase("alert")) {
                            viewHolder.lblPlace1.setVisibility(View.GONE);
                            viewHolder.lblName1.setVisibility(View.VISIBLE);
                            viewHolder.lblTime1.setVisibility(View.VISIBLE);
                            viewHolder.ivEvent1.setVisibility(View.GONE);
                            viewHolder.btnSaved1.setVisibility(View.GONE);
                            viewHolder.btnMore1.setVisibility(View.VISIBLE);
                            viewHolder.cv_image1.setVisibility(View.GONE);

                            viewHolder.lblName1.setText(Html.fromHtml(event1.subText));
                            viewHolder.lblTime1.setText(event1.subTitle);
                        } else {
                            viewHolder.lblName1.setText(event1.name);
                            viewHolder.lblPlace1.setText(event1.subTitle);
                            viewHolder.lblPlace1.setVisibility(View.VISIBLE);
                            viewHolder.lblName1.setVisibility(View.VISIBLE);
                            viewHolder.lblTime1.setVisibility(View.VISIBLE);
                            viewHolder.ivEvent1.setVisibility(View.VISIBLE);
                            viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            viewHolder.btnMore1.setVisibility(View.VISIBLE);
                            viewHolder.cv_image1.setVisibility(View.VISIBLE);


                            // Same three-way time text as the first slot: date plus range, range
                            // only, or "-".
                            if (!TextUtils.isEmpty(event1.date) && !TextUtils.isEmpty(event1.openTimeLocal) && !TextUtils.isEmpty(event1.closeTimeLocal)) {
                                String formattedDate = CommonUtils.getStringFormat(event1.date, "yyyy-MM-dd", "EEEE, MMM dd");
                                String formattedStartTime = CommonUtils.getStringFormat(event1.openTimeLocal, "HH:mm", "h:mm a");
                                String formattedEndTime = CommonUtils.getStringFormat(event1.closeTimeLocal, "HH:mm", "h:mm a");
                                viewHolder.lblTime1.setText(String.format("%s  %s - %s", formattedDate, formattedStartTime, formattedEndTime));
                            } else if (!TextUtils.isEmpty(event1.openTimeLocal) && !TextUtils.isEmpty(event1.closeTimeLocal)) {
                                String formattedStartTime = CommonUtils.getStringFormat(event1.openTimeLocal, "HH:mm", "h:mm a");
                                String formattedEndTime = CommonUtils.getStringFormat(event1.closeTimeLocal, "HH:mm", "h:mm a");
                                viewHolder.lblTime1.setText(String.format("%s - %s", formattedStartTime, formattedEndTime));
                            } else {
                                viewHolder.lblTime1.setText("-");
                            }


                            // Same image rule as the first slot: the first resource's file, scaled
                            // down only, with the placeholder otherwise.
                            if (event1.resources != null && !event1.resources.isEmpty() && !TextUtils.isEmpty(event1.resources.get(0).file))
                                Picasso.with(context).load(String.format("%s", event1.resources.get(0).file)).resize(1024, 720).onlyScaleDown().placeholder(R.drawable.placeholder).into(viewHolder.ivEvent1);
                            else
                                viewHolder.ivEvent1.setImageResource(R.drawable.placeholder);


                            // Badge rules are checked in the same order as the first slot's, so
                            // the same precedence holds: reserved before saved, and saved before
                            // claimed.
                            if (!TextUtils.isEmpty(event1.category) && event1.category.equals("regular") && (((event1.relationship != null) && event1.relationship.getIsReserved() != null) && event1.relationship.getIsReserved())) {
                                viewHolder.btnSaved1.setText("Reserved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("regular") && (event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved)) {
                                viewHolder.btnSaved1.setText("Saved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);

                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.fitness") && (((event1.relationship != null) && event1.relationship.getIsReserved() != null) && event1.relationship.getIsReserved())) {
                                viewHolder.btnSaved1.setText("Reserved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.dining") && (((event1.relationship != null) && event1.relationship.getIsReserved() != null) && event1.relationship.getIsReserved())) {
                                viewHolder.btnSaved1.setText("Reserved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.regular") && (((event1.relationship != null) && event1.relationship.getIsReserved() != null) && event1.relationship.getIsReserved())) {
                                viewHolder.btnSaved1.setText("Reserved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.fitness") && (event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved)) {
                                viewHolder.btnSaved1.setText("Saved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.dining") && (event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved)) {
                                viewHolder.btnSaved1.setText("Saved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.regular") && (event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved)) {
                                viewHolder.btnSaved1.setText("Saved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("offer") && (event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved)) {
                                viewHolder.btnSaved1.setText("Saved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("offer") && (event1.relationship != null && event1.relationship.isClaimed != null && event1.relationship.isClaimed)) {
                                viewHolder.btnSaved1.setText("Claimed");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("alert")) {
                                viewHolder.btnSaved1.setText("Saved");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if ((!TextUtils.isEmpty(event1.type) && event1.type.equals("approved-reservation-event"))) {
                                // Here places is checked for null before its reservations are
                                // read; a null places hides the badge.
                                if (event1.places != null && containsState(event1.places.getReservations(), "approved")) {
                                    viewHolder.btnSaved1.setText("Reserved");
                                    viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.btnSaved1.setText("Reserved");
                                    viewHolder.btnSaved1.setVisibility(View.GONE);
                                }
                            } else if ((!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.subscription") && (event1.isSubscription != null && event1.isSubscription == true))
                                    && (event1.relationship != null && !TextUtils.isEmpty(event1.relationship.subscriptionStatus) && event1.relationship.subscriptionStatus.equals("active"))) {
                                viewHolder.btnSaved1.setText("Subscribed");
                                viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                            } else {
                                if(!isFrompark) {
                                    if (event1.relationship != null && event1.relationship.getRecommended_by() != null && !TextUtils.isEmpty(event1.relationship.getRecommended_by())) {
                                        viewHolder.btnSaved1.setText("Recommended By " + event1.relationship.getRecommended_by());
                                        viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                                    } else {
                                        if (Constants.user == User.NORMAL) {
                                            viewHolder.btnSaved1.setText("Suggested For You");
                                            viewHolder.btnSaved1.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolder.btnSaved1.setVisibility(View.GONE);
                                        }
                                    }
                                }else {
                                    viewHolder.btnSaved1.setVisibility(View.GONE);
                                }
                            }
                        }
                        // The tap on the second frame reports event1, the event at index, not the
                        // first slot's event.
                        viewHolder.btnMore1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                mListener.onBtnEditClicked(event1);
                            }
                        });
                        // Shown again after binding, because a card built from the same layout may
                        // have hidden it.
                        viewHolder.btnMore1.setVisibility(View.VISIBLE);
                        // the second event is shown in this row, so skip it
                        k = index;

                    } else {
                        // No event at index: the second frame is hidden and the card shows one
                        // event. Example with 2 events: event 0 is alone, and event 1 fills the
                        // first slot of a two-slot card whose second slot is hidden.
                        viewHolder.btnMore1 = (FrameLayout) vHerozontal.findViewById(R.id.view_feed_regular_item_fl_parent1);
                        viewHolder.btnMore1.setVisibility(View.GONE);
                    }
                    // ended adding second half of the list
                } else {
                    // Odd strip: the one-slot layout, holding event k alone with no skip. Example:
                    // with 5 events, events 0 and 3 land here.
                    View view = null;
                    if ((!TextUtils.isEmpty(event.category) && (event.category.equals("offer") || event.category.equals("alert")))
                            || (event.category.equals("approved-reservation-event"))) {
                        // Same category test as the two-slot strip chooses between the offer and
                        // plain one-slot layouts.
                        view = mLayoutInflater.inflate(R.layout.view_feed_regular_item_new_offer, null);
                    } else {
                        view = mLayoutInflater.inflate(R.layout.view_feed_regular_item_new, null);
                    }

                    // Added to the strip before binding, as with the two-slot card, so lookups
                    // stay inside this card.
                    lnrContainer.addView(view);
                    viewHolder.lblName = (TextView) view.findViewById(R.id.view_feed_regular_item_tv_name);
                    viewHolder.lblPlace = (TextView) view.findViewById(R.id.view_feed_regular_item_tv_place);
                    viewHolder.lblTime = (TextView) view.findViewById(R.id.view_feed_regular_item_tv_time);
                    viewHolder.ivEvent = (ImageView) view.findViewById(R.id.view_feed_regular_item_iv_event);
                    viewHolder.btnSaved = (TextView) view.findViewById(R.id.view_feed_regular_item_btn_saved);
                    viewHolder.btnMore = (FrameLayout) view.findViewById(R.id.view_feed_regular_item_fl_parent);
                    viewHolder.cv_image = (CardView) view.findViewById(R.id.cv_image);

                    // Alert handling matches the two-slot card's first slot.
                    if (event.category.equalsIgnoreCase("alert")) {
                        viewHolder.lblPlace.setVisibility(View.GONE);
                        viewHolder.lblName.setVisibility(View.VISIBLE);
                        viewHolder.lblTime.setVisibility(View.VISIBLE);
                        viewHolder.ivEvent.setVisibility(View.GONE);
                        viewHolder.btnSaved.setVisibility(View.GONE);
                        viewHolder.btnMore.setVisibility(View.VISIBLE);
                        viewHolder.cv_image.setVisibility(View.GONE);

                        viewHolder.lblName.setText(Html.fromHtml(event.subText));
                        viewHolder.lblTime.setText(event.subTitle);
                    } else {
                        viewHolder.lblName.setText(event.name);
                        viewHolder.lblPlace.setText(event.subTitle);
                        viewHolder.lblPlace.setVisibility(View.VISIBLE);
                        viewHolder.lblName.setVisibility(View.VISIBLE);
                        viewHolder.lblTime.setVisibility(View.VISIBLE);
                        viewHolder.ivEvent.setVisibility(View.VISIBLE);
                        viewHolder.cv_image.setVisibility(View.VISIBLE);
                        viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        viewHolder.btnMore.setVisibility(View.VISIBLE);

                        // Same time text rules as the other slots; both times must be present for
                        // any range to show.
                        if (!TextUtils.isEmpty(event.date) && !TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                            String formattedDate = CommonUtils.getStringFormat(event.date, "yyyy-MM-dd", "EEEE, MMM dd");
                            String formattedStartTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                            String formattedEndTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                            viewHolder.lblTime.setText(String.format("%s  %s - %s", formattedDate, formattedStartTime, formattedEndTime));
                        } else if (!TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                            String formattedStartTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                            String formattedEndTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                            viewHolder.lblTime.setText(String.format("%s - %s", formattedStartTime, formattedEndTime));
                        } else {
                            viewHolder.lblTime.setText("-");
                        }

                        if (event.resources != null && !event.resources.isEmpty() && !TextUtils.isEmpty(event.resources.get(0).file))
                            Picasso.with(context).load(String.format("%s", event.resources.get(0).file)).resize(1024, 720).onlyScaleDown().placeholder(R.drawable.placeholder).into(viewHolder.ivEvent);
                        else
                            viewHolder.ivEvent.setImageResource(R.drawable.placeholder);


                        // Badge rules repeat the two-slot card's order exactly. A change to badge
                        // logic has to be made in all three copies to keep the slots consistent.
                        if (!TextUtils.isEmpty(event.category) && event.category.equals("regular") && (((event.relationship != null) && event.relationship.getIsReserved() != null) && event.relationship.getIsReserved())) {
                            viewHolder.btnSaved.setText("Reserved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("regular") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);

                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.fitness") && (((event.relationship != null) && event.relationship.getIsReserved() != null) && event.relationship.getIsReserved())) {
                            viewHolder.btnSaved.setText("Reserved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.dining") && (((event.relationship != null) && event.relationship.getIsReserved() != null) && event.relationship.getIsReserved())) {
                            viewHolder.btnSaved.setText("Reserved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.regular") && (((event.relationship != null) && event.relationship.getIsReserved() != null) && event.relationship.getIsReserved())) {
                            viewHolder.btnSaved.setText("Reserved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.fitness") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);

                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.dining") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.regular") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") && (event.relationship != null && event.relationship.isClaimed != null && event.relationship.isClaimed)) {
                            viewHolder.btnSaved.setText("Claimed");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("alert")) {
                            viewHolder.btnSaved.setText("Saved");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else if ((!TextUtils.isEmpty(event.type) && event.type.equals("approved-reservation-event"))) {
                            // Any approved reservation among the place's reservations shows
                            // "Reserved"; otherwise the badge is hidden.
                            if (containsState(event.places.getReservations(), "approved")) {
                                viewHolder.btnSaved.setText("Reserved");
                                viewHolder.btnSaved.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.btnSaved.setText("Reserved");
                                viewHolder.btnSaved.setVisibility(View.GONE);
                            }
                        } else if ((!TextUtils.isEmpty(event.category) && event.category.equals("recurring.subscription") && (event.isSubscription != null && event.isSubscription == true))
                                && (event.relationship != null && !TextUtils.isEmpty(event.relationship.subscriptionStatus) && event.relationship.subscriptionStatus.equals("active"))) {
                            viewHolder.btnSaved.setText("Subscribed");
                            viewHolder.btnSaved.setVisibility(View.VISIBLE);
                        } else {
                            // Same fallback as the other slots: hidden on the park screen,
                            // otherwise the recommender's name, "Suggested For You" for the NORMAL
                            // user kind, or hidden.
                            if (!isFrompark) {
                                if (event.relationship != null && event.relationship.getRecommended_by() != null && !TextUtils.isEmpty(event.relationship.getRecommended_by())) {
                                    viewHolder.btnSaved.setText("Recommended By " + event.relationship.getRecommended_by());
                                    viewHolder.btnSaved.setVisibility(View.VISIBLE);
                                } else {
                                    if (Constants.user == User.NORMAL) {
                                        viewHolder.btnSaved.setText("Suggested For You");
                                        viewHolder.btnSaved.setVisibility(View.VISIBLE);
                                    } else {
                                        viewHolder.btnSaved.setVisibility(View.GONE);
                                    }
                                }
                            }else {
                                viewHolder.btnSaved.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Each one-slot card reports its own captured event when its frame is tapped.
                    viewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            mListener.onBtnEditClicked(event);
                        }
                    });
                }
            }
        }
        return convertView;
    }

    private void setUsers(TextView tvUsers, Event event) {
        if (event != null && event.type != null && event.type.equalsIgnoreCase("event:occurrence")) {
            if(!TextUtils.isEmpty(event.note)){
                tvUsers.setText(event.note);
            }
        } else {
            if (event != null && event.relationship != null && event.relationship.userString != null)
                tvUsers.setText(event.relationship.userString);
        }
    }

    /**
     * Attached to each row as its tag. container and topLayer stay valid for the row's life; the
     * card fields are overwritten on every bind and end up pointing at the last card built.
     */
    private static class ViewHolder {
        /**
         * Holds the strip container that getView clears and refills on each bind.
         */
        private FrameLayout container;
        /**
         * Shown only for position 0; the null check in getView allows a row layout without it.
         */
        private LinearLayout topLayer;

        /**
         * First-slot views of the card being bound, found again for each card inside the strip
         * loop.
         */
        private TextView lblName;
        private TextView lblTime;
        private ImageView ivEvent;
        private TextView btnSaved;
        private TextView lblPlace;
        private FrameLayout btnMore;
        private CardView cv_image;


        private FrameLayout container1;
        private LinearLayout topLayer1;

        /**
         * Second-slot views of a two-slot card, set only when that card has a second event.
         * btnMore1 is also set when the card has no second event, so that it can be hidden.
         */
        private TextView lblName1;
        private TextView lblTime1;
        private ImageView ivEvent1;
        private TextView btnSaved1;
        private TextView lblPlace1;
        private FrameLayout btnMore1;
        private CardView cv_image1;
    }

    /**
     * Tag object for recycled headers, so getHeaderView finds the text and circle views only once,
     * when the header is first inflated.
     */
    class HeaderViewHolder {
        TextView text;
        LinearLayout ll_circle_header;
        LinearLayout lnrHeader;
    }

    public interface Listener {
        void onBtnEditClicked(final Event event);

    }
}
