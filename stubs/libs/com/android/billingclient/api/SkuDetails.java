/*
 * Stand-in for Google Play Billing's SkuDetails: one product (its sku) as the stand-in
 * BillingClient lists it.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
