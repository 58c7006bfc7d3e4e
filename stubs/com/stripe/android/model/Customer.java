// Stand-in for Stripe's Customer model (a billing service), written from the app's callers.
package com.stripe.android.model;

import java.util.List;

public class Customer {

    private final String defaultSource;
    private final List<CustomerSource> sources;

    public Customer(String defaultSource, List<CustomerSource> sources) {
        this.defaultSource = defaultSource;
        this.sources = sources;
    }

    public String getDefaultSource() {
        return defaultSource;
    }

    public List<CustomerSource> getSources() {
        return sources;
    }

    @Override
    public String toString() {
        return "Customer{defaultSource=" + defaultSource + ", sources=" + sources + "}";
    }
}
