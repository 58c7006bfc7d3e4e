/*
 * Lists smart buttons inside an existing Dialog using a single row layout. A tap closes that
 * dialog and then forwards the button to a SmartButtonDialogClickHandler. Like the screen adapter,
 * it copies whatever fillList receives into its own list, and a null list shows nothing.
 */
package com.quadazo.brambleton.adapter;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.interfaces.SmartButtonDialogClickHandler;
import com.quadazo.brambleton.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Smart buttons inside a dialog. A tap dismisses the dialog, then hands the button on.
 */
public class SmartbuttonDialogAdapter extends RecyclerView.Adapter<SmartbuttonDialogAdapter.ViewHolder> {

    private final SmartButtonDialogClickHandler clickHandler;
    private final Dialog dialog;
    /**
     * Owned by the adapter and replaced as a whole by each fillList call.
     */
    private final List<SmartButtonModel.SmartButton> smartButtons = new ArrayList<>();

    public SmartbuttonDialogAdapter(SmartButtonDialogClickHandler clickHandler, Dialog dialog) {
        this.clickHandler = clickHandler;
        this.dialog = dialog;
    }

    public void fillList(List<SmartButtonModel.SmartButton> list) {
        smartButtons.clear();
        if (list != null)
            smartButtons.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_smart_button_dialog, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured final so the listener refers to the button bound at this position, even after
        // the holder is reused.
        final SmartButtonModel.SmartButton smartButton = smartButtons.get(position);
        holder.txtTitle.setText(smartButton.getTitle());
        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the handler runs. If the handler throws, the dialog
                // is already closed.
                dialog.dismiss();
                clickHandler.SmartButtonDialogClick(smartButton);
            }
        });
    }

    @Override
    public int getItemCount() {
        return smartButtons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtTitle;

        ViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.row_smart_button_tv_title);
        }
    }
}
