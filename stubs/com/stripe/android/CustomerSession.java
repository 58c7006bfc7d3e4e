// Stand-in for Stripe's CustomerSession (a billing service), written from the app's callers. It
// answers unpaid: the current customer has no payment sources and no default source.
package com.stripe.android;

import com.stripe.android.model.Customer;

import java.util.ArrayList;

public class CustomerSession {

    private static final CustomerSession INSTANCE = new CustomerSession();

    /** The current customer. Only a test in this package may replace it (no public setter). */
    static Customer customer = new Customer(null, new ArrayList<com.stripe.android.model.CustomerSource>());

    private CustomerSession() {
    }

    public static CustomerSession getInstance() {
        return INSTANCE;
    }

    /** Reports the current customer to the listener at once. */
    public void retrieveCurrentCustomer(CustomerRetrievalListener listener) {
        listener.onCustomerRetrieved(customer);
    }

    public interface CustomerRetrievalListener {
        void onCustomerRetrieved(Customer customer);

        void onError(int errorCode, String errorMessage);
    }
}
