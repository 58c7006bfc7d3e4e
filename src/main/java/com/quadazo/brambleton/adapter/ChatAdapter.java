/*
 * Renders a chat conversation in a RecyclerView from the message list of a ChatModel's user
 * request, with one of three row layouts per message. getItemViewType classifies each message
 * (smart button first, then progress, then sender), onCreateViewHolder inflates the matching
 * layout, and the holder finds only that layout's views. onBindViewHolder fills those views by
 * content kind: location, upload, text, processing or empty. Taps on smart-button titles and
 * message text go through handleOnclick, which opens a map intent for shared locations or forwards
 * the button's action to the OnSmartButtonClick callback. The list is the model's own list object,
 * assigned by reference.
 */
package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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
import com.quadazo.brambleton.utils.SmartButtonEventHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {
    private static final String TAG = ChatAdapter.class.getSimpleName();
    /**
     * Starts empty, so a model without messages yields zero rows; when the model has a list, the
     * constructor replaces this one with it.
     */
    private List<ChatModel.Message> messageList = new ArrayList<>();
    private OnSmartButtonClick onSmartButtonClick;
    private boolean isShowProgress = false;
    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder and in the
     * holder constructor; progress placeholders and unknown senders share the admin code.
     */
    private int CHAT_USER_TYPE_ADMIN = 0;
    private int CHAT_USER_TYPE_USER = 1;
    private int CHAT_SMART_BUTTON = 2;
    private Context mContext;


    public ChatAdapter(Context context, ChatModel model,OnSmartButtonClick onSmartButtonClick) {
        mContext = context;
        this.onSmartButtonClick=onSmartButtonClick;
        // Each level of the chain is checked, so a missing model, user request or message list
        // leaves the empty default in place.
        if (model != null && model.getUserRequest() != null && model.getUserRequest().getMessages() != null){
            messageList = model.getUserRequest().getMessages();

        }
    }


    //  insert a placeholder message that shows the progress indicator
    private void addProgressObject() {
        ChatModel.Message model = new ChatModel.Message();
        model.setShowProgress(true);
        messageList.add(0, model);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // Any type other than admin or smart button gets the user layout.
        if (viewType == CHAT_USER_TYPE_ADMIN)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_chat_admin, parent, false);
        else if (viewType == CHAT_SMART_BUTTON){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_chat_smartbutton, parent, false);
        }
        else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_chat_user, parent, false);
        }
        return new MyViewHolder(itemView,viewType);
    }

    @Override
    public void onBindViewHolder( MyViewHolder holder, int position) {
        final ChatModel.Message messageModel = messageList.get(position);
        // Smart-button rows only have txtTitle, so this branch touches no other holder field,
        // while the other branch works only with the message layouts' views.
        if (messageModel !=null && messageModel.getSmartButton() != null){
            holder.txtTitle.setText(messageModel.getSmartButton().getTitle());
            // Both rules are written, the opposite one cleared with 0, because a recycled holder
            // may keep the alignment of an earlier message; a user's button sits on the right and
            // any other sender's on the left.
            if (messageModel.getSender().equalsIgnoreCase("user")){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.txtTitle.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                holder.txtTitle.setLayoutParams(params);
            }else{
                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.txtTitle.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                holder.txtTitle.setLayoutParams(params);
            }

            holder.txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleOnclick(messageModel);
                }
            });
        }else {
            // Content kinds are tried in priority order: coordinates, then upload, then non-empty
            // text, then processing. Visibility is reset in each branch because holders are
            // recycled across messages.
            if (messageModel != null && messageModel.getCoords() != null) {
                holder.chatMessage.setVisibility(View.VISIBLE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.chatMessage.setText(Html.fromHtml("<b>Location</b> shared"));
                if (holder.loadingDots != null) {
                    holder.loadingDots.setVisibility(View.GONE);
                }
            } else if (messageModel != null && messageModel.getUpload() != null) {
                holder.chatMessage.setVisibility(View.GONE);
                holder.imgUpload.setVisibility(View.VISIBLE);
                // The image loads only when a preview URL exists, else the placeholder shows.
                // Picasso shrinks it to fit 1024x720 but never enlarges it.
                if (!TextUtils.isEmpty(messageModel.getUpload().getPreviewurl()))
                    Picasso.with(mContext).load(messageModel.getUpload().getPreviewurl()).resize(1024, 720).onlyScaleDown().placeholder(R.drawable.placeholder).into(holder.imgUpload);
                else {
                    // Cancelling keeps an earlier load for this recycled view from landing on top
                    // of the placeholder.
                    Picasso.with(mContext).cancelRequest(holder.imgUpload);
                    holder.imgUpload.setImageResource(R.drawable.placeholder);
                }
                if (holder.loadingDots != null) {
                    holder.loadingDots.setVisibility(View.GONE);
                }
            }
            else if(messageModel != null && !TextUtils.isEmpty(messageModel.getText())){
                holder.chatMessage.setVisibility(View.VISIBLE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.chatMessage.setText(messageModel.getText());
                if (holder.loadingDots != null) {
                    holder.loadingDots.setVisibility(View.GONE);
                }
            }
            else if (messageModel != null && messageModel.isProcessing()) {
                // A message still being processed shows the loading dots in place of text.
                holder.chatMessage.setVisibility(View.GONE);
                holder.loadingDots.setVisibility(View.VISIBLE);
            } else {
                holder.chatMessage.setVisibility(View.GONE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.loadingDots.setVisibility(View.GONE);
            }

            // Set on every bind, replacing the listener from the holder's previous message, so a
            // tap acts on the message now shown.
            holder.chatMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleOnclick(messageModel);
                }
            });
        }
    }
    /**
     * The action string is "location:share", "image:upload", or
     * SmartButtonEventHandler.TAG_SMART_BUTTON for a button that has a type but neither of those
     * actions.
     */
    public interface OnSmartButtonClick {
        public void onSmartButtonClick(String action, ChatModel.Message message);
    }

    /**
     * Coordinates outrank a smart button. The two button actions are matched case-insensitively
     * and forwarded as the fixed lowercase strings. A button with no matching action and no type
     * does nothing, and plain text is only logged.
     */
    private void handleOnclick(ChatModel.Message message) {
        if (message != null && message.getCoords() != null){
            openGoogleMap(message);
        }else if (message != null && message.getSmartButton() != null){
            if (message.getSmartButton().getAction() != null && message.getSmartButton().getAction().equalsIgnoreCase("location:share")){
               onSmartButtonClick.onSmartButtonClick("location:share",message);
            }else if (message.getSmartButton().getAction() !=null && message.getSmartButton().getAction().equalsIgnoreCase("image:upload")){
                onSmartButtonClick.onSmartButtonClick("image:upload",message);
            }else if (message.getSmartButton().getType() !=null){
                onSmartButtonClick.onSmartButtonClick(SmartButtonEventHandler.TAG_SMART_BUTTON,message);
            }
        }else if (!TextUtils.isEmpty(message.getText())){
            Log.i(TAG, "handleOnclick: textmessage");
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }


    /**
     * Only the fields for the holder's view type are looked up; the others stay null, which is why
     * onBindViewHolder splits on smart button before touching them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTitle;
        public TextView chatMessage;
        private ImageView imgUpload;
        private LoadingDots loadingDots;


        public MyViewHolder(View itemView,int viewType) {
            super(itemView);
            if (viewType == CHAT_SMART_BUTTON){
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            }else{
                chatMessage = (TextView) itemView.findViewById(R.id.txtChatMessage);
                imgUpload = (ImageView) itemView.findViewById(R.id.imgUpload);
                loadingDots = (LoadingDots) itemView.findViewById(R.id.loadingDots);
            }



        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in order, so a smart button outranks the progress flag and the sender. A
        // progress placeholder, an "admin" sender or any other sender all map to the admin type;
        // only "user", ignoring case, maps to the user type.
        ChatModel.Message msg = messageList.get(position);
        if (msg != null && msg.getSmartButton() !=null){
            return CHAT_SMART_BUTTON;

        }else  if (msg != null && msg.isShowProgress()) {
            return CHAT_USER_TYPE_ADMIN;
        }else if (msg != null && msg.getSender().equalsIgnoreCase("user")) {
            return CHAT_USER_TYPE_USER;
        } else if (msg != null && msg.getSender().equalsIgnoreCase("admin")) {
            return CHAT_USER_TYPE_ADMIN;
        }
        return CHAT_USER_TYPE_ADMIN;
    }

    public void openGoogleMap(ChatModel.Message message) {
        try {
            // Locale.US keeps the decimal separator a period, and %f prints six decimals; for
            // example lat 38.9 and lng -77.5 give q=38.900000,-77.500000.
            final String url = String.format(Locale.US, "https://www.google.com/maps/?q=%f,%f", message.getCoords().getLat(), message.getCoords().getLng());
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "No Application found to open direction", Toast.LENGTH_LONG).show();
        }
    }
}
