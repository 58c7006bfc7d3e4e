// Stand-in for Stripe's PaymentMethodsActivity (a billing service), written from the app's
// callers. Billing answers unpaid: the screen adds no card and finishes at once with RESULT_CANCELED.
package com.stripe.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PaymentMethodsActivity extends Activity {

    public static Intent newIntent(Context context) {
        return new Intent(context, PaymentMethodsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
