// Stand-in for Google Play Billing's BillingClient (members as the app calls them). There is no Play Store
// here: by default setup, purchase history, product queries and the purchase flow all answer
// BILLING_UNAVAILABLE, so the user stays unpaid. Only a test's own call to setTestStore makes it answer as a
// store selling one product. Answers are posted to the main thread, as the real client delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private static String testSku;
    private static String testPrice;
    private static boolean testOwned;

    /**
     * Test hook, called only by tests: sell sku at price (owned: already bought), or with a null sku go
     * back to no store. In the test store a launched purchase flow buys the product.
     */
    public static void setTestStore(String sku, String price, boolean owned) {
        testSku = sku;
        testPrice = price;
        testOwned = owned;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(boolean ok) {
        return new BillingResult(ok ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void startConnection(BillingClientStateListener listener) {
        BillingResult result = result(testSku != null);
        handler.post(() -> listener.onBillingSetupFinished(result));
    }

    /**
     * skuType is ignored; the test store answers for its one product whatever the type.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = testSku == null ? null : new ArrayList<>();
        if (testSku != null && testOwned) {
            records.add(new PurchaseHistoryRecord(testSku));
        }
        handler.post(() -> listener.onPurchaseHistoryResponse(result(records != null), records));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = testSku == null ? null : new ArrayList<>();
        if (testSku != null && params.skus.contains(testSku)) {
            details.add(new SkuDetails(testSku, testPrice));
        }
        handler.post(() -> listener.onSkuDetailsResponse(result(details != null), details));
    }

    /**
     * activity is ignored; no purchase screen opens, and the outcome comes only through the
     * listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (testSku == null) {
            BillingResult unavailable = result(false);
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(unavailable, null));
            return unavailable;
        }
        if (testOwned) {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null));
        } else {
            testOwned = true;
            List<Purchase> purchases = Collections.singletonList(
                    new Purchase(Purchase.PurchaseState.PURCHASED, "token-" + params.skuDetails.c(), false));
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(true), purchases));
        }
        return result(true);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = result(testSku != null);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; the library's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
