// Stand-in for Stripe's SourceCardData model (a billing service), written from the app's callers.
package com.stripe.android.model;

public class SourceCardData {

    private final String brand;
    private final String last4;

    public SourceCardData(String brand, String last4) {
        this.brand = brand;
        this.last4 = last4;
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }
}
