/*
 * Sells the premium upgrade through the Play Billing client. onCreate builds the client with this
 * activity as purchase listener and connects it through BillingStartListener, whose product query
 * fills skuDetails and shows the price; the buy button then runs launchPurchaseFlow. Results
 * return to onPurchasesUpdated, where a completed or already-owned purchase saves the flag in
 * ControlCenterSettings and shows a thank-you dialog whose button closes the screen.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.OneButtonDialog;
import com.rendavo.controlcenterios.model.ControlCenterSettings;

import java.util.List;

public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    BillingClient billingClient;
    SkuDetails skuDetails;
    /**
     * Acknowledgement responses are ignored; the purchase flag is already saved by the time one
     * arrives.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    private void showThankYouDialog() {
        ControlCenterSettings controlCenterSettings = ControlCenterSettings.load();
        // The flag is saved before the dialog, so it persists even when the activity is finishing
        // and the dialog is skipped.
        controlCenterSettings.setPurchase(true);
        controlCenterSettings.save();
        OneButtonDialog dialog = new OneButtonDialog(this, getString(R.string.premium), "Have good experience with our application");
        dialog.setListener(() -> finish());
        if (!isFinishing()) {
            dialog.show();
        }
    }

    final void launchPurchaseFlow() {
        // Until the product query has stored skuDetails, a tap on the buy button does nothing.
        if (skuDetails != null) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails(skuDetails);
            BillingFlowParams params = builder.build();
            billingClient.launchBillingFlow(PremiumActivity.this, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.textView31).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPurchaseFlow();
            }
        });

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The billing library requires enablePendingPurchases before build; without it building
        // the client fails.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        // The single product id queried once the connection is up.
        BillingStartListener billingStartListener = new BillingStartListener(this, "upgrade_premium_1");

        billingClient.startConnection(billingStartListener);
    }

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, PremiumActivity.class);
        return i;
    }

    public static Intent createPurchaseIntent(Context context) {
        Intent i = new Intent(context, PremiumActivity.class);
        // This action makes ProductQueryListener start the purchase flow as soon as product
        // details arrive, with no tap needed.
        i.setAction("PURCHARSE");
        return i;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code with a null list is skipped, a cancel does nothing, and ITEM_ALREADY_OWNED is
        // handled like a completed purchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancelled by the user: nothing to do.
        } else if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            showThankYouDialog();

        }
    }

    void handlePurchase(Purchase purchase) {
        // Purchases in any other state are left alone here.
        if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
            showThankYouDialog();

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.e()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.a(purchase.c());
                AcknowledgePurchaseParams params = builder.build();
                billingClient.acknowledgePurchase(params, acknowledgeListener);
            }
        }
    }
}
