/*
 * Lists a reservation model's time slots as buttons for one park. Each button's text, style and
 * enabled state come from the slot's state and, for booked slots, from its reservation's state and
 * cancelable flag. A tap on an available slot asks the listener to reserve it. A tap on a booked
 * slot asks the listener to cancel it, or shows a toast when cancelling is not allowed. Each call
 * carries the park id from the constructor, the model's date and the slot's time.
 */
package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.ReservationModel;
import com.quadazo.brambleton.model.TimeSlot;

import java.util.List;

public class PAReservationAdapter extends RecyclerView.Adapter<PAReservationAdapter.ViewHolder> {

    Context mContext;
    /**
     * Slots taken from the model given to the constructor. The adapter does not reload them, and
     * the row count follows this list.
     */
    List<TimeSlot> model;
    /**
     * Stays null until setListner is called. A tap that reaches a reserve or cancel call before
     * then throws NullPointerException.
     */
    Reserveparkbydate reserveparkbydate;
    ReservationModel reservationModel;
    String parkid;

    public PAReservationAdapter(Context context, ReservationModel model, String id) {
        mContext = context;
        reservationModel=model;
        this.model = model.getTimeSlots();
        this.parkid=id;
    }


    public void setListner(Reserveparkbydate reserveparkbydate) {
        this.reserveparkbydate = reserveparkbydate;

    }

    /**
     * replacefragment is declared here but is not called by this adapter.
     */
    public interface Reserveparkbydate {
        void reserveParkbydate(String parkid,String date, String time);

        void CancelReservationofPark(String parkid, String date, String time);

        void replacefragment();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_smartbutton_reservationdate_list, parent, false);

        return new ViewHolder(view);
    }



    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {

            // "available" and "booked" are styled by their rules. Any other state shows the plain
            // description, disabled and dimmed.
            switch (model.get(position).getState()) {
                case "available":
                    viewHolder.title.setText("Reserve " + model.get(position).getDesc());
                    viewHolder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
                    viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));

                    viewHolder.title.setEnabled(true);
                    viewHolder.title.setAlpha(1);
                    break;
                case "booked":
                    viewHolder.title.setText("Cancel " + model.get(position).getDesc());
                    viewHolder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_enable_smart));
                    viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.white));

                    // A booked slot with no reservation cannot be acted on, so it shows only its
                    // description, disabled and dimmed to 40 percent.
                    if (model.get(position).getReservation() == null) {
                        viewHolder.title.setEnabled(false);
                        viewHolder.title.setAlpha(0.4f);
                        viewHolder.title.setText( model.get(position).getDesc());
                    } else if (model.get(position).getReservation().getState().equalsIgnoreCase("pending")) {
                        viewHolder.title.setEnabled(true);
                        viewHolder.title.setAlpha(1);

                    } else if (model.get(position).getReservation().getState().equalsIgnoreCase("approved")) {
                        // Example: an approved reservation with isCancelable false reads "Approved
                        // " plus the description and is disabled. With true, it reads "Cancel "
                        // plus the description and is enabled.
                        if (!model.get(position).getReservation().isCancelable()) {
                            viewHolder.title.setEnabled(false);
                            viewHolder.title.setAlpha(0.4f);
                            viewHolder.title.setText("Approved " + model.get(position).getDesc());
                        } else {
                            viewHolder.title.setEnabled(true);
                            viewHolder.title.setAlpha(1);
                            viewHolder.title.setText("Cancel " + model.get(position).getDesc());
                        }
                    }

                    break;
                default:
                    viewHolder.title.setText(model.get(position).getDesc());
                    viewHolder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
                    viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));
                    viewHolder.title.setEnabled(false);
                    viewHolder.title.setAlpha(0.4f);
                    break;
            }

            // The listener reads the slot again at click time by the position captured at bind, so
            // it acts on whatever the list holds at that position then. Switching on a null slot
            // state throws NullPointerException, both here and in the bind switch.
            viewHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (model.get(position).getState()) {
                        case "booked":
                            // Same rules as the bind step. No reservation, or an approved one that
                            // is not cancelable, gets a toast. A pending or cancelable approved
                            // reservation asks the listener to cancel.
                            if (model.get(position).getReservation() == null) {
                                Toast.makeText(mContext,"You cannot cancel this reservation",Toast.LENGTH_SHORT).show();
                            } else if (model.get(position).getReservation().getState().equalsIgnoreCase("pending")) {
                                reserveparkbydate.CancelReservationofPark(parkid, reservationModel.getDate(), model.get(position).getTime());

                            } else if (model.get(position).getReservation().getState().equalsIgnoreCase("approved")) {
                                if (!model.get(position).getReservation().isCancelable()) {
                                    Toast.makeText(mContext,"You cannot cancel this reservation",Toast.LENGTH_SHORT).show();
                                } else {
                                    reserveparkbydate.CancelReservationofPark(parkid, reservationModel.getDate(), model.get(position).getTime());
                                }
                            }
                            break;
                        // Reserving passes the model's date and this slot's time. States other
                        // than these two cases do nothing on tap.
                        case "available":
                            reserveparkbydate.reserveParkbydate(parkid,reservationModel.getDate(), model.get(position).getTime());
                            break;
                    }
                }
            });

}

    @Override
    public int getItemCount() {
        return model.size();
    }

    /**
     * Holds the single text view that acts as the slot's button.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txtTitle);
        }
    }

}
