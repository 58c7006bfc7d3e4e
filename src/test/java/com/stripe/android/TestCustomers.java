/*
 * Each call overwrites the shared static CustomerSession.customer, so a test should run one before
 * the code it exercises reads it: withVisa4242 parses one card source (id src_1, Visa, last4 4242)
 * and passes its id first; unpaid passes null and an empty list.
 */
package com.stripe.android;

import com.stripe.android.model.Customer;
import com.stripe.android.model.CustomerSource;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/** Tests only: gives the billing stand-in's current customer a default Visa card, or none. */
public final class TestCustomers {

    private TestCustomers() {
    }

    public static void withVisa4242() throws Exception {
        CustomerSource card = CustomerSource.fromJson(new JSONObject("{\"id\":\"src_1\",\"card\":{\"brand\":\"Visa\",\"last4\":\"4242\"}}"));
        CustomerSession.customer = new Customer("src_1", Collections.singletonList(card));
    }

    public static void unpaid() {
        CustomerSession.customer = new Customer(null, new ArrayList<CustomerSource>());
    }
}
