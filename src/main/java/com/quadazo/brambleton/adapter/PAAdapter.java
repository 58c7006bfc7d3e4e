package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.OPA;

import java.util.ArrayList;

/**
 * ListView adapter for parks & amenities or clubs. The list given to setPAs is held, not copied.
 * Tapping a row or its More button reports the item through Listener.onBtnMoreClicked.
 */
public class PAAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<OPA> listPA = new ArrayList<>();
    private Listener listener;

    public PAAdapter(Context context, Listener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setPAs(ArrayList<OPA> listPA) {
        this.listPA = listPA != null ? listPA : new ArrayList<OPA>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listPA.size();
    }

    @Override
    public OPA getItem(int position) {
        return listPA.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_pa, parent, false);
        final OPA opa = getItem(position);
        ((TextView) convertView.findViewById(R.id.row_pa_tv_name)).setText(opa.name);
        convertView.findViewById(R.id.row_pa_tv_reservable).setVisibility(isReservable(opa) ? View.VISIBLE : View.GONE);

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onBtnMoreClicked(opa);
            }
        };
        convertView.setOnClickListener(onClick);
        convertView.findViewById(R.id.row_pa_btn_more).setOnClickListener(onClick);
        return convertView;
    }

    /**
     * Same rule as PAFragment's search filter: an item is reservable when one of its events is.
     */
    private boolean isReservable(OPA opa) {
        if (opa.events != null) {
            for (int i = 0; i < opa.events.size(); i++) {
                if (opa.events.get(i).isReservation)
                    return true;
            }
        }
        return false;
    }

    public interface Listener {
        void onBtnMoreClicked(OPA opa);
    }
}
