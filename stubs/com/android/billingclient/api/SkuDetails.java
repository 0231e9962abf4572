package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's SkuDetails, which no registry here serves; billing is not rebuilt.
 * It only holds the price text that the store would send.
 */
public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String aPrice) {
        // Stores the text as the price itself, unlike Play Billing, whose constructor parses JSON.
        mPrice = aPrice;
    }

    public String getPrice() {
        return mPrice;
    }
}
