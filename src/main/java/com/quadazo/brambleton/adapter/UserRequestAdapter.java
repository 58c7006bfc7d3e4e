/*
 * Shows the user's requests in a RecyclerView. Each row has a title, a status and an open button
 * driven by the request's user button. The list is read once from the UserRequestModel at
 * construction, with null replaced by an empty list. Taps go to OnSmartButtonClick with the
 * button's type and the request.
 */
package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.UserRequestModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's requests: title, status and a button that hands the request to
 * OnSmartButtonClick, whose user button reopens that chat.
 */
public class UserRequestAdapter extends RecyclerView.Adapter<UserRequestAdapter.ViewHolder> {

    private Context context;
    private List<UserRequestModel.UserRequest> userRequests;
    private OnSmartButtonClick onSmartButtonClick;

    public UserRequestAdapter(Context context, UserRequestModel userRequestModel, OnSmartButtonClick onSmartButtonClick) {
        this.context = context;
        // A null list from the model becomes an empty one, so getItemCount and onBindViewHolder
        // never see null.
        this.userRequests = userRequestModel.getUserRequests() != null ? userRequestModel.getUserRequests() : new ArrayList<UserRequestModel.UserRequest>();
        this.onSmartButtonClick = onSmartButtonClick;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvStatus;
        Button btnOpen;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.row_user_request_tv_title);
            tvStatus = itemView.findViewById(R.id.row_user_request_tv_status);
            btnOpen = itemView.findViewById(R.id.row_user_request_btn_open);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context given at construction rather than the parent's.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_user_request, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final UserRequestModel.UserRequest userRequest = userRequests.get(position);
        holder.tvTitle.setText(userRequest.getTitle());
        holder.tvStatus.setText(userRequest.getStatus());
        // The button shows only when the request has a user button. This keeps the click listener
        // below, which reads getUserButton().getType(), from being reached for requests without
        // one.
        holder.btnOpen.setVisibility(userRequest.getUserButton() != null ? View.VISIBLE : View.GONE);
        // A user button with a null or empty title falls back to the stock open-chat label. For
        // example, a title of "" shows R.string.places_open_chat.
        if (userRequest.getUserButton() != null && !TextUtils.isEmpty(userRequest.getUserButton().getTitle()))
            holder.btnOpen.setText(userRequest.getUserButton().getTitle());
        else
            holder.btnOpen.setText(R.string.places_open_chat);
        // The listener is set on every bind, so a recycled holder always reports the request it
        // currently shows.
        holder.btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSmartButtonClick.onSmartButtonClick(userRequest.getUserButton().getType(), userRequest);
            }
        });
    }

    @Override
    public int getItemCount() {
        return userRequests.size();
    }

    public interface OnSmartButtonClick {
        /**
         * source is the type string of the request's user button.
         */
        void onSmartButtonClick(String source, UserRequestModel.UserRequest userRequest);
    }
}
