// Stand-in for Google Play Billing's AcknowledgePurchaseParams (obfuscated member name as the app calls it).
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        /** Sets the purchase token. */
        public Builder a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // No token check here; the library's builder throws without one.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
