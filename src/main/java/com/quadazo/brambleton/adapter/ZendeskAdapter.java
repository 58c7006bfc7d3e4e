/*
 * Displays Zendesk action items in a RecyclerView, either as plain chat-text rows or as tappable
 * smart-button rows. getItemViewType picks the row kind from whether an item has a smart button.
 * onCreateViewHolder inflates the matching layout, MyViewHolder looks up only that layout's views,
 * and onBindViewHolder fills them. Smart-button taps go to the OnSmartButtonClick callback given
 * to the constructor, and openGoogleMap opens a map for a chat message's coordinates.
 */
package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eyalbira.loadingdots.LoadingDots;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.ChatModel;
import com.quadazo.brambleton.model.ZendeskActionModel;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZendeskAdapter extends RecyclerView.Adapter<ZendeskAdapter.MyViewHolder> {

    private static final String TAG = ZendeskAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Starts empty, so getItemCount returns 0 when the constructor gets no model or a model
     * without items.
     */
    private List<ZendeskActionModel.Items> messageList = new ArrayList<>();
    private boolean isShowProgress = false;
    /**
     * View-type codes shared by getItemViewType, onCreateViewHolder and MyViewHolder; they must
     * stay distinct because the holder decides which views to look up from them.
     */
    private int CHAT_USER_TYPE_ADMIN = 0;
    private int CHAT_USER_TYPE_USER = 1;
    private int CHAT_SMART_BUTTON = 2;
    private OnSmartButtonClick onSmartButtonClick;

    /**
     * Shows the loading dots, then hides them 1000 ms later through a Handler bound to the calling
     * thread's looper, so it must run on a looper thread such as the main thread. Only
     * non-smart-button holders have loadingDots set.
     */
    private void addProgressObject(final MyViewHolder holder) {
        final Handler handler = new Handler();
        holder.loadingDots.setVisibility(View.VISIBLE);
        final Runnable r = new Runnable() {
            public void run() {
                holder.loadingDots.setVisibility(View.GONE);
            }
        };

        handler.postDelayed(r, 1000);
    }

    public ZendeskAdapter(Context context, ZendeskActionModel zendeskActionModel, OnSmartButtonClick onSmartButtonClick) {
        mContext = context;
        this.onSmartButtonClick = onSmartButtonClick;
        if (zendeskActionModel != null && zendeskActionModel.getItems() != null)
            this.messageList = zendeskActionModel.getItems();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == CHAT_USER_TYPE_ADMIN)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_chat_admin, parent, false);
        else if (viewType == CHAT_SMART_BUTTON) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_chat_smartbutton, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_chat_user, parent, false);

        }
        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ZendeskActionModel.Items messageModel = messageList.get(position);
        if (messageModel != null && messageModel.getSmartButton() != null) {
            holder.txtTitle.setText(messageModel.getSmartButton().getTitle());
            // Pins the button to the right edge; the cast assumes txtTitle sits inside a
            // RelativeLayout.
            RelativeLayout.LayoutParams rel_btn = (RelativeLayout.LayoutParams) holder.txtTitle.getLayoutParams();
            rel_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.txtTitle.setLayoutParams(rel_btn);
            holder.txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the item captured at bind time, so the callback gets the row's model
                    // rather than a position.
                    onSmartButtonClick.onSmartButtonClick(SmartButtonEventHandler.TAG_SMART_BUTTON, messageModel);
                }
            });
            // Skips the text branch, since a smart-button holder's chatMessage and imgUpload
            // fields are null.
            return;
        } else {
            if (messageModel != null && !TextUtils.isEmpty(messageModel.getText())) {
                holder.chatMessage.setVisibility(View.VISIBLE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.chatMessage.setText(messageModel.getText());
                // loadingDots is null when the inflated layout has no view with that id.
                if (holder.loadingDots != null)
                    holder.loadingDots.setVisibility(View.GONE);
            } else {
                // Null items and items with empty text collapse the message view; this must be set
                // explicitly because recycled holders keep the previous item's visibility.
                holder.chatMessage.setVisibility(View.GONE);
            }
            holder.chatMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null items fall through to the user type and bind as hidden text rows.
        ZendeskActionModel.Items chatModel = messageList.get(position);
        if (chatModel != null && chatModel.getSmartButton() != null) {
            return CHAT_SMART_BUTTON;
        } else {
            return CHAT_USER_TYPE_USER;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView chatMessage;

        private ImageView imgUpload;
        private TextView txtTitle;
        private LoadingDots loadingDots;

        public MyViewHolder(View view, int viewType) {
            super(view);
            // For smart-button rows chatMessage, imgUpload and loadingDots stay null; for other
            // rows txtTitle stays null.
            if (viewType == CHAT_SMART_BUTTON) {
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            } else {
                chatMessage = (TextView) view.findViewById(R.id.txtChatMessage);
                imgUpload = (ImageView) view.findViewById(R.id.imgUpload);
                loadingDots = (LoadingDots) view.findViewById(R.id.loadingDots);
            }
        }
    }

    public void openGoogleMap(ChatModel.Message messageModel) {
        try {
            // Locale.US keeps "." as the decimal separator on any device; for example, lat 38.9
            // and lng -77.5 give "q=38.900000,-77.500000".
            String uri = String.format(Locale.US, "https://www.google.com/maps/?q=%f,%f", messageModel.getCoords().getLat(), messageModel.getCoords().getLng());
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "No Application found to open direction", Toast.LENGTH_LONG).show();
        }
    }

    public interface OnSmartButtonClick {

        /**
         * Passes the selected smart button to the implementing class.
         */
        void onSmartButtonClick(String tag, ZendeskActionModel.Items items);
    }
}
