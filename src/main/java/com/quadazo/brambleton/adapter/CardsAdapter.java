/*
 * Backs a list view of payment card sources. Cards are appended through addCard or addCards, and
 * each call refreshes the list. getView renders each row as the brand followed by "Ending In" and
 * the last four digits. Row views are recycled through a Holder stored as the view tag, so child
 * views are looked up only once per inflated row.
 */
package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.stripe.android.model.SourceCardData;

import java.util.ArrayList;
import java.util.Locale;

public class CardsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Only grows by appending, since nothing in this class removes entries, so a position keeps
     * pointing at the same card.
     */
    private ArrayList<SourceCardData> cards;

    public CardsAdapter(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(this.context);

        cards = new ArrayList<>();
    }

    public void addCard(SourceCardData sourceCardData) {
        cards.add(sourceCardData);
        cards.trimToSize();

        notifyDataSetChanged();
    }

    public void addCards(ArrayList<SourceCardData> cardsData) {
        cards.addAll(cardsData);
        cards.trimToSize();

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public SourceCardData getItem(int i) {
        return cards.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, which holds up because the list is append-only.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View view;

        // A null convertView means there is no row to recycle, so one is inflated and its children
        // are cached in a Holder tag; a recycled row reuses its cached Holder.
        if (convertView == null) {
            holder = new Holder();

            view = inflater.inflate(R.layout.row_card_list_adapter, parent, false);

            holder.cardNumberTextView = (TextView) view.findViewById(R.id.row_card_list_adapter_tv_number);
            holder.iconImageView = (ImageView) view.findViewById(R.id.row_card_list_adapter_iv_icon);

            view.setTag(holder);
        } else {
            view = convertView;

            holder = (Holder) view.getTag();
        }

        SourceCardData sourceCardData = getItem(position);

        // Example: brand "Visa" with last4 "4242" gives "Visa Ending In 4242".
        holder.cardNumberTextView.setText(String.format(Locale.getDefault(), "%s Ending In %s", sourceCardData.getBrand(), sourceCardData.getLast4()));

        return view;
    }

    private class Holder {
        private TextView cardNumberTextView;
        private ImageView iconImageView;
    }
}
