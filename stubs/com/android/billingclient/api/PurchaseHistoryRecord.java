// Stand-in for Google Play Billing's PurchaseHistoryRecord (obfuscated member name as the app calls it).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;

    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    /** The SKU bought. */
    public String d() {
        return sku;
    }
}
