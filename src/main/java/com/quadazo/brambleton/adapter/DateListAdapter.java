/*
 * Binds a list of Occurrence objects to rows that show a formatted date, an open-to-close time
 * range, an optional note and one action button. getView reuses rows through a ViewHolder kept in
 * each row's tag. It then picks the button's label and enabled state from the event category, the
 * reservable flag and the occurrence's relationship status. In the same pass it writes the
 * reserved, enrollment and interested flags onto the occurrence itself. Each bind attaches a click
 * listener that hands the occurrence, its position and those freshly written flags to the
 * OnReserveClick callback. Exceptions during binding are printed, and the row view is still
 * returned.
 */
package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.Event.Occurrence;
import com.quadazo.brambleton.utils.CommonUtils;

import java.util.ArrayList;

public class DateListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Occurrence> dateModels;
    private OnReserveClick onReserveClick;
    /**
     * Shared across getView calls and reassigned on every call, so it only refers to the row being
     * bound at that moment; each row's own holder lives in its view tag.
     */
    private ViewHolder holder;
    /**
     * Fixed at construction. isReservable decides between the reservation branch (Reserve, Cancel,
     * Enrollment Required) and the reminder branch (Set or Remove Reminder).
     */
    private boolean isReservable = false, isOccuranceEnabled = false;
    /**
     * When empty or exactly "multiday", the action button is hidden for every row and no flags are
     * written onto the occurrences.
     */
    private final String eventCategory;

    public DateListAdapter(Context context, ArrayList<Occurrence> dateModels, OnReserveClick onReserveClick, boolean isOccuranceEnabled, boolean isReservable,String eventCategory) {
        mContext = context;
        this.dateModels = dateModels;
        this.onReserveClick = onReserveClick;
        this.isOccuranceEnabled = isOccuranceEnabled;
        this.isReservable = isReservable;
        this.eventCategory = eventCategory;
    }

    public int getCount() {
        // Reads the live list, so additions or removals made by the caller appear only after the
        // adapter is told the data changed.
        return dateModels.size();
    }

    public Occurrence getItem(int position) {
        return dateModels.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with an occurrence when the list is
        // reordered.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated and its views looked up only when there is no recycled view to
            // reuse. A recycled row supplies its holder from the tag set below, which avoids
            // repeating the findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_calander_data, null);
                holder = new ViewHolder();
                holder.tv_date = (TextView) convertView.findViewById(R.id.row_tv_date);
                holder.tv_time = (TextView) convertView.findViewById(R.id.row_tv_time);
                holder.row_calander_data_layout = (LinearLayout) convertView.findViewById(R.id.row_calander_data_layout);
                holder.tv_custom_text = (TextView) convertView.findViewById(R.id.row_tv_custom_text);
                holder.tv_reserve = (TextView) convertView.findViewById(R.id.row_tv_reserve);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Occurrence dateModel = getItem(position);
            // For a null occurrence none of the row's texts or button state are touched, so a
            // recycled row keeps whatever it showed before.
            if (dateModel != null) {
                try {
                    // All three fields must be non-empty. Otherwise the date text is "-" and the
                    // time text is empty.
                    if (!TextUtils.isEmpty(dateModel.getDate()) && !TextUtils.isEmpty(dateModel.getTime()) && !TextUtils.isEmpty(dateModel.getCloseTime())) {
                        String date = CommonUtils.getStringFormat(dateModel.getDate(), "yyyy-MM-dd", "MMM dd,yyyy");
                        String time = CommonUtils.getStringFormat(dateModel.getTime(), "HH:mm", "h:mm a");
                        String closeTime = CommonUtils.getStringFormat(dateModel.getCloseTime(), "HH:mm", "h:mm a");
                        holder.tv_date.setText(date);
                        holder.tv_time.setText(String.format("%s ~ %s", time, closeTime));
                    } else {
                        holder.tv_date.setText("-");
                        holder.tv_time.setText("");
                    }
                    if (!TextUtils.isEmpty(dateModel.getNote())) {
                        holder.tv_custom_text.setVisibility(View.VISIBLE);
                        holder.tv_custom_text.setText(dateModel.getNote());
                    } else {
                        holder.tv_custom_text.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(TextUtils.isEmpty(eventCategory) || eventCategory.equals("multiday"))
                {
                    holder.tv_reserve.setVisibility(View.GONE);
                }
                else {
                    holder.tv_reserve.setVisibility(View.VISIBLE);
                    if (isReservable) {
                        // A relationship with a non-empty subscription status is needed to reach
                        // Reserve or Cancel. Without one, the row shows a disabled "Enrollment
                        // Required" with enrollment set to true.
                        if (dateModel.getRelationship() != null && !TextUtils.isEmpty(dateModel.getRelationship().subscriptionStatus)) {
                            if (dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(mContext.getString(R.string.status_active))) {
                                // isReservation returns a Boolean. Only an explicit false means no
                                // reservation is needed; null falls through to the reserved and
                                // canceled checks.
                                if (dateModel.isReservation() != null && !dateModel.isReservation()) {
                                    dateModel.setReserved(true);
                                    dateModel.setEnrollment(false);
                                    dateModel.setInterested(true);
                                    holder.tv_reserve.setText("Reservation not required");
                                    holder.tv_reserve.setEnabled(false);
                                } else if (dateModel.getRelationship() != null) {
                                    // An existing reservation always shows "Cancel". The button is
                                    // enabled only when the relationship's isCanceled is true;
                                    // otherwise it is disabled.
                                    if (dateModel.getRelationship().getIsReserved() && dateModel.getRelationship().isCanceled) {
                                        holder.tv_reserve.setText("Cancel");
                                        holder.tv_reserve.setEnabled(true);
                                        dateModel.setEnrollment(false);
                                        dateModel.setInterested(true);
                                    } else if (dateModel.getRelationship().getIsReserved() && !dateModel.getRelationship().isCanceled) {
                                        holder.tv_reserve.setText("Cancel");
                                        holder.tv_reserve.setEnabled(false);
                                        dateModel.setEnrollment(false);
                                        dateModel.setInterested(true);
                                    } else if (!TextUtils.isEmpty(dateModel.getRelationship().subscriptionStatus)) {
                                        if (dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(mContext.getString(R.string.status_active))) {
                                            // With zero reservations left the button is disabled
                                            // and reserved is set to false. With any other count,
                                            // including a negative one, "Reserve" is enabled and
                                            // reserved is set to true.
                                            if (dateModel.getReservationsLeft() == 0) {
                                                dateModel.setReserved(false);
                                                dateModel.setEnrollment(false);
                                                holder.tv_reserve.setEnabled(false);
                                                dateModel.setInterested(true);
                                                if (dateModel.getRelationship().getIsReserved()) {
                                                    holder.tv_reserve.setText("Cancel");
                                                } else {
                                                    holder.tv_reserve.setText("Reserve");
                                                }
                                            } else {
                                                dateModel.setReserved(true);
                                                dateModel.setEnrollment(false);
                                                dateModel.setInterested(true);
                                                holder.tv_reserve.setEnabled(true);
                                                holder.tv_reserve.setText("Reserve");
                                            }
                                        } else {
                                            dateModel.setReserved(false);
                                            dateModel.setEnrollment(false);
                                            dateModel.setInterested(true);
                                            holder.tv_reserve.setText("Reserve");
                                            holder.tv_reserve.setEnabled(false);
                                        }
                                    }
                                } else {
                                    dateModel.setReserved(false);
                                    dateModel.setEnrollment(false);
                                    dateModel.setInterested(true);
                                    holder.tv_reserve.setText("Reserve");
                                    holder.tv_reserve.setEnabled(false);
                                }
                            } else if (dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(mContext.getString(R.string.status_pending))) {
                                dateModel.setReserved(false);
                                dateModel.setEnrollment(false);
                                dateModel.setInterested(true);
                                holder.tv_reserve.setText("Enrollment Required");
                                holder.tv_reserve.setEnabled(false);
                            } else if (dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(mContext.getString(R.string.status_cancelled))) {
                                dateModel.setReserved(false);
                                dateModel.setEnrollment(true);
                                dateModel.setInterested(true);
                                holder.tv_reserve.setText("Enrollment Required");
                                holder.tv_reserve.setEnabled(false);
                            } else {
                                dateModel.setReserved(false);
                                dateModel.setEnrollment(true);
                                dateModel.setInterested(true);
                                holder.tv_reserve.setText("Enrollment Required");
                                holder.tv_reserve.setEnabled(false);
                            }
                        } else {
                            dateModel.setReserved(false);
                            dateModel.setEnrollment(true);
                            dateModel.setInterested(true);
                            holder.tv_reserve.setText("Enrollment Required");
                            holder.tv_reserve.setEnabled(false);
                        }
                    } else {
                        // In the non-reservable branch the button is always enabled and acts as a
                        // reminder toggle. Interested is set to false only when the status matches
                        // the "interested" string, and in that case the label is "Remove
                        // Reminder".
                        if (dateModel.getRelationship() != null) {
                            // A null or empty status is treated like any non-interested status and
                            // shows "Set Reminder" with interested true.
                            if (dateModel.getRelationship().subscriptionStatus != null && !dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase("")) {
                                if (dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(mContext.getString(R.string.interested))) {
                                    dateModel.setReserved(false);
                                    dateModel.setEnrollment(true);
                                    dateModel.setInterested(false);
                                    holder.tv_reserve.setText("Remove Reminder");
                                    holder.tv_reserve.setEnabled(true);
                                } else {
                                    dateModel.setReserved(false);
                                    dateModel.setEnrollment(true);
                                    dateModel.setInterested(true);
                                    holder.tv_reserve.setText("Set Reminder");
                                    holder.tv_reserve.setEnabled(true);
                                }
                            } else {
                                dateModel.setReserved(false);
                                dateModel.setEnrollment(true);
                                dateModel.setInterested(true);
                                holder.tv_reserve.setText("Set Reminder");
                                holder.tv_reserve.setEnabled(true);
                            }
                        } else {
                            dateModel.setReserved(false);
                            dateModel.setEnrollment(true);
                            dateModel.setInterested(true);
                            holder.tv_reserve.setText("Set Reminder");
                            holder.tv_reserve.setEnabled(true);
                        }

                    }
                }
            }
            // The listener is replaced on every bind so that a recycled row reports the occurrence
            // and position it currently shows. Every branch makes the same call. The callback
            // therefore receives whatever isEnrollment and isInterested values are on the model,
            // which are the ones written above unless the button was hidden by the event category.
            holder.tv_reserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dateModel.getRelationship() != null) {
                        if (dateModel.getRelationship().subscriptionStatus != null) {
                            if (!dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase("")) {
                                onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested());
                            } else {
                                onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested());
                            }
                        } else {
                            onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested());
                        }
                    } else {
                        onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested());
                    }
                }
            });
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        // Returned whether or not binding threw, so the list always gets this view back for the
        // position.
        return convertView;
    }

    public interface OnReserveClick {
        /**
         * isEnrollment and isInterested are the flags getView wrote onto dateModel during that
         * row's latest bind, passed alongside it for convenience. For example, a reminder row
         * whose status matches "interested" delivers isEnrollment true and isInterested false.
         */
        void onReserve(Occurrence dateModel, int position, boolean isEnrollment, boolean isInterested);
    }

    /**
     * Caches the row's child views so a recycled row is rebound without looking them up again; one
     * instance is stored as the tag of each inflated row.
     */
    private class ViewHolder {
        TextView tv_date;
        TextView tv_time;
        TextView tv_custom_text;
        TextView tv_reserve;
        LinearLayout row_calander_data_layout;
    }
}
