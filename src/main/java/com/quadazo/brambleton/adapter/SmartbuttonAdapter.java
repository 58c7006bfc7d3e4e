/*
 * Shows SmartButtonModel.SmartButton titles in a RecyclerView and forwards taps to a
 * SmartButtonClickHandler. One of two row layouts is chosen once, at construction. Callers build
 * the adapter, attach it to a RecyclerView, then call fillList whenever buttons arrive. The
 * adapter keeps its own list, so adding to or removing from the caller's list has no effect until
 * the next fillList.
 */
package com.quadazo.brambleton.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.interfaces.SmartButtonClickHandler;
import com.quadazo.brambleton.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Smart buttons as a full-width vertical list or as a compact horizontal row. A tap hands the
 * button to the SmartButtonClickHandler.
 */
public class SmartbuttonAdapter extends RecyclerView.Adapter<SmartbuttonAdapter.ViewHolder> {

    private final SmartButtonClickHandler clickHandler;
    /**
     * Fixed at construction. It chooses both the row layout in onCreateViewHolder and the
     * orientation in onAttachedToRecyclerView, so the two always match: full-width rows stack
     * vertically, compact rows run horizontally.
     */
    private final boolean isFullWidth;
    /**
     * Owned by the adapter and changed only in fillList. Being final, getItemCount and
     * onBindViewHolder always read the same list instance.
     */
    private final List<SmartButtonModel.SmartButton> smartButtons = new ArrayList<>();

    public SmartbuttonAdapter(SmartButtonClickHandler clickHandler, boolean isFullWidth) {
        this.clickHandler = clickHandler;
        this.isFullWidth = isFullWidth;
    }

    /**
     * Copies the list; null shows no buttons.
     */
    public void fillList(List<SmartButtonModel.SmartButton> list) {
        smartButtons.clear();
        if (list != null)
            smartButtons.addAll(list);
        // A full refresh is used because the old and new lists are not compared, so no ranged
        // change can be reported.
        notifyDataSetChanged();
    }

    /**
     * A RecyclerView left without a layout manager (the compact row in ChatFragment) gets one here:
     * vertical for the full-width list, horizontal for the compact row.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A layout manager the caller has already set is left untouched.
        if (recyclerView.getLayoutManager() == null)
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                    isFullWidth ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(isFullWidth ? R.layout.row_smart_button : R.layout.row_smart_button_compact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The button is captured at bind time, so the listener reports the item shown in this row.
        // Rebinding a recycled holder replaces the listener, so a stale button is never reported.
        final SmartButtonModel.SmartButton smartButton = smartButtons.get(position);
        holder.txtTitle.setText(smartButton.getTitle());
        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandler.onSmartButtonClick(smartButton);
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
            // Both row layouts must contain a TextView with this id. The tap target is this title
            // view, not the whole row.
            txtTitle = (TextView) itemView.findViewById(R.id.row_smart_button_tv_title);
        }
    }
}
