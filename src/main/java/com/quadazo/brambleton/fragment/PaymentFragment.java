/*
 * Shows a full-width dialog with the amount due and the customer's default Stripe payment source.
 * The dialog cannot be cancelled. The pay/reserve button then either passes the action to a
 * listener or opens the settings screen so a card can be added. The amount, label mode and
 * listener are read in onViewCreated, the retrieval callback and onClick, so set them before the
 * dialog is shown. On view creation the fragment resets to a no-card state and asks
 * CustomerSession for the current customer. The callback switches the layouts and isCardAdded once
 * the default source is found, and onClick reads that flag to choose its branch.
 */
package com.quadazo.brambleton.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.stripe.android.CustomerSession;
import com.stripe.android.model.Customer;
import com.stripe.android.model.CustomerSource;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "PaymentFragment";

    /**
     * Invoked from onClick only when a default source was found. The dialog has already been
     * dismissed at that point.
     */
    public interface OnReserveClick {
        void onClick();
    }

    private TextView amountTextView, sourceTextView, noCardTextView;
    private Button reserveButton;
    private LinearLayout amountLayout, sourceLayout;
    /**
     * Becomes true only when the customer's default source is found among its sources. onClick
     * uses it to choose between the listener and the settings screen.
     */
    private boolean isCardAdded = false;
    /**
     * Amount in cents. For example, 1250 is shown as "$12.50" after dividing by 100.
     */
    private int amount = 0;
    /**
     * When true, the button reads "Pay" instead of "Reserve" once a default card is present.
     */
    private boolean smartbuttondialog = false;
    private OnReserveClick onReserveClick;

    public PaymentFragment() {
    }

    public void setAmount(int amount){
        this.amount = amount;
    }

    public void setOnReserveClick(OnReserveClick onReserveClick){
        this.onReserveClick = onReserveClick;
    }

    public void setSmartbuttondialog(boolean smartbuttondialog) {
        this.smartbuttondialog = smartbuttondialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requesting the window feature here comes before any content is attached to the dialog,
        // which Android requires. This removes the title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a touch outside closes the dialog, so it closes only through
        // the close icon or the button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        // The window exists by resume time, so its attributes can be changed here. The dialog
        // spans the screen width and sizes its height to the content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment, container, false);
    }

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView closeImageView = view.findViewById(R.id.fragment_payment_iv_close);
        reserveButton = view.findViewById(R.id.fragment_payment_btn_reserve);
        noCardTextView = view.findViewById(R.id.fragment_payment_tv_no_payment);

        amountTextView = view.findViewById(R.id.fragment_payment_tv_amount);
        sourceTextView = view.findViewById(R.id.fragment_payment_tv_source);
        amountLayout = view.findViewById(R.id.fragment_payment_ll_amount);
        sourceLayout = view.findViewById(R.id.fragment_payment_ll_source);

        if (!smartbuttondialog){
            reserveButton.setText("Reserve");
        }else {
            reserveButton.setText("Pay");
        }

        reserveButton.setOnClickListener(this);
        closeImageView.setOnClickListener(this);

        retrieveCards();
    }


    private void retrieveCards() {
        // The cast requires the host to be MainActivity, which supplies the loading indicator
        // shown during the customer request.
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();

        // Resets to the no-card state before the asynchronous request. Until a default source
        // arrives, the button leads to settings.
        isCardAdded = false;

        noCardTextView.setVisibility(View.VISIBLE);
        amountLayout.setVisibility(View.GONE);
        sourceLayout.setVisibility(View.GONE);
        reserveButton.setText("Setup Payment Method");

        CustomerSession.getInstance().retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {
            @Override
            public void onCustomerRetrieved(@NonNull Customer customer) {
                parentActivity.stopIndicator();
                Log.e(TAG, "onCustomerRetrieved: " + customer);

                List<CustomerSource> customerSources = customer.getSources();
                // With no sources at all, the no-card state is applied again.
                if (customerSources == null || customerSources.isEmpty()) {
                    isCardAdded = false;
                    noCardTextView.setVisibility(View.VISIBLE);
                    amountLayout.setVisibility(View.GONE);
                    sourceLayout.setVisibility(View.GONE);
                    reserveButton.setText("Setup Payment Method");
                } else {
                    // Only a source whose id equals the customer's default source is shown. The
                    // loop stops at the first match. If nothing matches, the no-card state set
                    // earlier stays in place.
                    for (int i = 0; i < customerSources.size(); i++) {
                        CustomerSource customerSource = customerSources.get(i);
                        if (customerSource.getId().equals(customer.getDefaultSource())) {
                            isCardAdded = true;
                            noCardTextView.setVisibility(View.GONE);
                            amountLayout.setVisibility(View.VISIBLE);
                            sourceLayout.setVisibility(View.VISIBLE);
                            // Converts cents to dollars with two decimals, so an amount of 999
                            // becomes "$9.99".
                            amountTextView.setText(String.format(Locale.getDefault(), "$%.2f", amount / 100.0f));
                            setPaymentMethod(customerSource);
                            if (!smartbuttondialog){
                                reserveButton.setText("Reserve");
                            }else {
                                reserveButton.setText("Pay");
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, @Nullable String errorMessage) {
                // On failure only the indicator stops. The view keeps its no-card state, so the
                // button opens settings.
                parentActivity.stopIndicator();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_payment_iv_close:
                dismiss();
                break;
            case R.id.fragment_payment_btn_reserve:
                // Both branches first close the dialog, then either notify the listener or
                // navigate.
                dismiss();

                if (isCardAdded) {
                    if (onReserveClick != null) {
                        onReserveClick.onClick();
                    }
                } else {
                    // SettingFragment replaces the host's full container, tagged with its class
                    // name. This cast requires the host to be a FragmentActivity.
                    SettingFragment settingFragment = SettingFragment.newInstance();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(((FragmentActivity) getActivity()).getFullContainerId(),
                            settingFragment, settingFragment.getClass().getSimpleName());
                    transaction.commit();
                }

                break;
        }
    }

    private void setPaymentMethod(CustomerSource customerSource) {
        // A null source leaves the source text unchanged.
        if (customerSource != null) {
            Map customerSourceMap = customerSource.toMap();
            // The brand and last four digits are read from a nested "card" map when present.
            // Otherwise they are read from the top-level map. Either way they are shown as brand,
            // a space, then the last four digits.
            if (customerSourceMap.containsKey("card")) {
                Map card = (Map) customerSourceMap.get("card");
                if (card != null)
                    sourceTextView.setText(String.format(Locale.getDefault(), "%s %s", card.get("brand"), card.get("last4")));
            } else
                sourceTextView.setText(String.format(Locale.getDefault(), "%s %s", customerSourceMap.get("brand"),
                        customerSourceMap.get("last4")));
        }
    }

}
