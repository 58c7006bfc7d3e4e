/*
 * Checks that CardsAdapter rows read "<brand> Ending In <last four>", with one card from addCard
 * and more from addCards added after it. It also checks that a recycled row view is reused and
 * shows the card at its new position.
 */
package com.quadazo.brambleton.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.stripe.android.model.SourceCardData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CardsAdapterTest extends AppTestSupport {

    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.row_card_list_adapter_tv_number)).getText().toString();
    }

    @Test
    public void rowsReadBrandEndingInLastFourInTheOrderAdded() {
        CardsAdapter adapter = new CardsAdapter(app);
        ListView parent = new ListView(app);
        adapter.addCard(new SourceCardData("Visa", "4242"));
        // addCards appends after the card already added, so MasterCard is at position 1 and
        // American Express at 2.
        adapter.addCards(new ArrayList<>(List.of(new SourceCardData("MasterCard", "4444"), new SourceCardData("American Express", "0005"))));
        assertEquals(3, adapter.getCount());

        View first = adapter.getView(0, null, parent);
        assertEquals("Visa Ending In 4242", row(first));
        assertEquals("American Express Ending In 0005", row(adapter.getView(2, null, parent)));
        // a recycled row shows the card of its new position
        View recycled = adapter.getView(1, first, parent);
        // The adapter returns the same view it was given, without inflating a new one, and only
        // changes its text.
        assertSame(first, recycled);
        assertEquals("MasterCard Ending In 4444", row(recycled));
    }
}
