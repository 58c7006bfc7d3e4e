/*
 * Feeds a list view of community events, each row a CommunityListItemView whose child views are
 * cached in a ViewHolder tag. Events are appended with addEvent or addEvents, or replaced with
 * setEvents, and each path notifies the list. getView fills the title, subtitle, date and time
 * range, the first resource image and a status label. It also wires the row's frame to
 * Listener.onBtnMoreClicked with that row's event.
 */
package com.quadazo.brambleton.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.ui.listview.CommunityListItemView;
import com.quadazo.brambleton.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommunityAdapter extends BaseAdapter {

    public interface Listener {
        void onBtnMoreClicked(Event event);

    }

    LayoutInflater mLayoutInflater;

    /**
     * Final and changed in place; getEvents hands out this same list, so changes made through it
     * are not followed by a notify from this class.
     */
    private final List<Event> eventArray = new ArrayList<>();
    private final Context context;
    private Listener mListener;

    public CommunityAdapter(Context context, Listener listener) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
        mListener = listener;
    }

    /**
     * Like addEvents, a null argument adds nothing but still notifies.
     */
    public void addEvent(@Nullable Event event) {
        if (event != null)
            eventArray.add(event);

        notifyDataSetChanged();
    }

    public void addEvents(@Nullable List<Event> events) {
        // A null or empty list adds nothing.
        if (events != null && !events.isEmpty()) {
            eventArray.addAll(events);
        }

        notifyDataSetChanged();
    }

    public List<Event> getEvents() {
        return eventArray;
    }

    public void setEvents(@Nullable List<Event> events) {
        // Clearing first and then delegating to addEvents means a null or empty argument leaves
        // the adapter empty, with a single notify.
        eventArray.clear();

        addEvents(events);
    }

    @Override
    public int getCount() {
        return eventArray.size();
    }

    @Override
    public Event getItem(int i) {
        return eventArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View rowView = convertView;

        if (rowView == null) {
            // New rows are built directly as CommunityListItemView, whose content must hold every
            // id looked up below.
            rowView = new CommunityListItemView(context);

            viewHolder = new ViewHolder();
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.view_community_item_tv_title);
            viewHolder.lblSubtittle = (TextView) rowView.findViewById(R.id.view_community_item_tv_sub_title);
            viewHolder.lblTime = (TextView) rowView.findViewById(R.id.view_community_item_tv_time);
            viewHolder.lblSave = (TextView) rowView.findViewById(R.id.view_community_item_btn_saved);
            viewHolder.ivEvent = (ImageView) rowView.findViewById(R.id.view_community_item_iv_event);
            viewHolder.btnMore = (FrameLayout) rowView.findViewById(R.id.view_community_item_fl_parent);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        final Event event = getItem(i);

        viewHolder.lblName.setText(event.name);
        viewHolder.lblSubtittle.setText(event.subTitle);
        // event.date must be "yyyy-MM-dd". It is shown as weekday, month and day. A parse failure
        // jumps to the catch, and the time text is "-".
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = simpleDateFormat.parse(event.date);
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd", Locale.getDefault());
            String newDate = sdf.format(date);
            // The match compares the whole date, year included, then shows "Today".
            if (simpleDateFormat.format(date).equals(simpleDateFormat.format(Calendar.getInstance().getTime()))) {
                newDate = "Today";
            }
            viewHolder.lblTime.setText(newDate);


            // The range is appended only when the date and both times are non-empty. Each time
            // goes to CommonUtils.getStringFormat with patterns "HH:mm" and "h:mm a", giving text
            // like the date label, a space, then "open - close". Otherwise "-" is appended
            // directly, e.g. "Today-".
            if (!TextUtils.isEmpty(event.date) && !TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                String openTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                String closeTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                viewHolder.lblTime.append(String.format(" %s - %s", openTime, closeTime));
            } else {
                viewHolder.lblTime.append("-");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            viewHolder.lblTime.setText("-");
        }


        // Only the first resource's file is shown. The placeholder otherwise replaces any image
        // left on a recycled row, and a load still pending for it is cancelled.
        if (event.resources != null && !event.resources.isEmpty() && !TextUtils.isEmpty(event.resources.get(0).file)) {
            Picasso.with(context).load(String.format("%s", event.resources.get(0).file)).resize(1024, 720).onlyScaleDown().placeholder(R.drawable.placeholder).into(viewHolder.ivEvent);
        } else {
            Picasso.with(context).cancelRequest(viewHolder.ivEvent);
            viewHolder.ivEvent.setImageResource(R.drawable.placeholder);
        }

        // Labels are checked in priority order: reserved, saved, claimed, then an active
        // subscription on a "recurring.subscription" event. Null Boolean wrappers count as false.
        // With none of these the label is hidden, so a recycled row does not keep its old label.
        if (event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
            viewHolder.lblSave.setText("Reserved");
            viewHolder.lblSave.setVisibility(View.VISIBLE);
        } else if (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
            viewHolder.lblSave.setText("Saved");
            viewHolder.lblSave.setVisibility(View.VISIBLE);
        } else if (event.relationship != null && event.relationship.isClaimed != null && event.relationship.isClaimed) {
            viewHolder.lblSave.setText("Claimed");
            viewHolder.lblSave.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.subscription") && event.isSubscription != null && event.isSubscription
                && event.relationship != null && !TextUtils.isEmpty(event.relationship.subscriptionStatus) && event.relationship.subscriptionStatus.equals("active")) {
            viewHolder.lblSave.setText("Subscribed");
            viewHolder.lblSave.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lblSave.setVisibility(View.GONE);
        }


        // Re-set on every bind so the captured event is the one now shown in this row, not one
        // from an earlier use of the recycled view.
        viewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onBtnMoreClicked(event);
            }
        });

        return rowView;
    }

    /**
     * Static, as it needs no adapter instance; it only caches the row's child views.
     */
    private static class ViewHolder {

        private TextView lblName;
        private TextView lblSubtittle;
        private TextView lblTime;
        private TextView lblSave;
        private ImageView ivEvent;
        private FrameLayout btnMore;
    }
}
