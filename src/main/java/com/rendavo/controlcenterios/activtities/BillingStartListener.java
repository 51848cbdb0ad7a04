/*
 * Starts the product lookup once the billing connection is up: on a successful setup it asks the
 * activity's billing client for details of the single product id it was given, as an in-app item,
 * and hands this listener to ProductQueryListener, which reaches the activity and the id through
 * these two fields. Any other setup result leaves the query unsent.
 */
package com.rendavo.controlcenterios.activtities;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

class BillingStartListener implements BillingClientStateListener {
    final PremiumActivity activity;
    final String productId;

    BillingStartListener(PremiumActivity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready. You can query product details here.

            List<String> skuList = new ArrayList<> ();
            skuList.add(productId);
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList);
            builder.setType("inapp");

            activity.billingClient.querySkuDetailsAsync(builder.build(), new ProductQueryListener(this));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
