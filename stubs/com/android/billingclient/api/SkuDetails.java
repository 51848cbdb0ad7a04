// Stand-in for Google Play Billing's SkuDetails (obfuscated member names as the app calls them).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /** Formatted price. */
    public String b() {
        return price;
    }

    /** SKU. */
    public String c() {
        return sku;
    }
}
