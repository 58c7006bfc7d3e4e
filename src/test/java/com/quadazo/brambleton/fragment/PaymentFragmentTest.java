/*
 * Exercises the payment dialog that a smart button or a paid event's Reserve button opens, once
 * with no card on file and once with a card. Each test signs in, starts the main activity and runs
 * the fee smart button through payHoaFee, then reads the dialog found by tag through payment. The
 * @After hook puts the billing test customers back to unpaid, so a card set up in one test does
 * not carry into the next.
 */
package com.quadazo.brambleton.fragment;

import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.tap;
import static com.quadazo.brambleton.fragment.EventDetailFragmentTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;
import com.stripe.android.TestCustomers;

import org.junit.After;
import org.junit.Test;

public class PaymentFragmentTest extends AppTestSupport {

    /**
     * Looks the dialog up by its tag on the activity's own fragment manager, so it returns null
     * once the dialog is dismissed; the tests rely on that to check it closed.
     * RecurringSearchFragmentTest also uses it for the dialog that opens from event details.
     */
    static PaymentFragment payment(MainActivity main) {
        return (PaymentFragment) main.getSupportFragmentManager().findFragmentByTag("PaymentFragment");
    }

    /** Runs the feed's smart button 123, "Pay HOA fee" (1250 cents). */
    private static void payHoaFee(MainActivity main) throws Exception {
        // Reads the signed-in user's smart buttons from the server and handles only the one with
        // id 123. If no button matches, nothing opens and payment later returns null.
        for (JsonElement b : api("GET", "smart_buttons", ALICE, null).getAsJsonArray("smart_buttons"))
            if (b.getAsJsonObject().get("id").getAsInt() == 123)
                new SmartButtonEventHandler("test", main, new Gson().fromJson(b, SmartButtonModel.SmartButton.class), null).handleEvents();
        // Settling before returning lets callers read the dialog's view right away.
        settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @After
    public void noCard() {
        TestCustomers.unpaid();
    }

    @Test
    public void unpaidOffersSetupWhichOpensSettings() throws Exception {
        signInAlice();
        MainActivity main = startMain();
        payHoaFee(main);
        View dialog = payment(main).getView();
        // With no card, the main button offers setup, the no-payment note is shown and the amount
        // row is hidden.
        assertEquals("Setup Payment Method", text(dialog, R.id.fragment_payment_btn_reserve));
        assertTrue(dialog.findViewById(R.id.fragment_payment_tv_no_payment).isShown());
        assertFalse(dialog.findViewById(R.id.fragment_payment_ll_amount).isShown());

        // Setup dismisses the dialog and opens the settings screen without any toast.
        tap(dialog, "Setup Payment Method");
        assertNull(payment(main));
        assertTrue(top(main) instanceof SettingFragment);
        assertNull(toast());
    }

    @Test
    public void withCardShowsAmountAndCardAndPays() throws Exception {
        signInAlice();
        // The card is added both to the server profile and to the billing test customers, so the
        // dialog has a source to show.
        api("POST", "profiles/add_payment_method", ALICE, "{\"source\":\"src_1\"}");
        TestCustomers.withVisa4242();
        MainActivity main = startMain();
        payHoaFee(main);
        View dialog = payment(main).getView();
        // The button's 1250 cents are shown as dollars, 1250 / 100 = $12.50.
        assertEquals("$12.50", text(dialog, R.id.fragment_payment_tv_amount));
        assertEquals("Visa 4242", text(dialog, R.id.fragment_payment_tv_source));
        assertFalse(dialog.findViewById(R.id.fragment_payment_tv_no_payment).isShown());

        // Paying closes the dialog and reports success in a toast.
        tap(dialog, "Pay");
        assertNull(payment(main));
        assertEquals("Payment is succeeded", toast());

        // Event 3 also opens the dialog, at $25.00, but its Reserve button moves on to the guest
        // search screen instead of paying.
        show(main, EventDetailFragment.newInstance(3));
        tap(main, "Reserve");
        dialog = payment(main).getView();
        assertEquals("$25.00", text(dialog, R.id.fragment_payment_tv_amount));
        tap(dialog, "Reserve");
        assertTrue(top(main) instanceof RecurringSearchFragment);
    }
}
