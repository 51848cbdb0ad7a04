/*
 * Handles the product lookup started by BillingStartListener and writes the outcome into the
 * owning PremiumActivity. Each returned entry is stored as the activity's skuDetails, so the last
 * one wins; its price goes on screen when its id equals the requested one, and the purchase flow
 * starts when the activity was opened with the purchase action. A failed code or null list changes
 * nothing.
 */
package com.rendavo.controlcenterios.activtities;

import android.text.TextUtils;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rendavo.controlcenterios.R;

import java.util.List;

class ProductQueryListener implements SkuDetailsResponseListener {
    final BillingStartListener parent;

    ProductQueryListener(BillingStartListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> productDetailsList) {
        if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.OK
                && productDetailsList != null) {
            for (SkuDetails skuDetails : productDetailsList) {
                String productId = skuDetails.c();
                String price = skuDetails.b();
                parent.activity.skuDetails = skuDetails;
                if (parent.productId.equals(productId)) {
                    ((TextView) parent.activity.findViewById(R.id.txt_price)).setText(price);
                }

                // isEmpty runs first, so a launch intent without an action never reaches equals.
                if (!TextUtils.isEmpty(parent.activity.getIntent().getAction())
                        && parent.activity.getIntent().getAction().equals("PURCHARSE")) {
                    parent.activity.launchPurchaseFlow();
                }
            }
        }
    }
}
