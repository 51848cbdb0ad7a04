/*
 * Shows a full-screen upgrade offer with the price taken from the given SkuDetails, or hides the
 * price when none was given. Close dismisses the offer, and Upgrade opens the purchase screen and
 * then dismisses. The static isShowing flag is set in onCreate and cleared in onDismiss. While it
 * is set, showPremium returns without showing a second copy.
 */
package com.rendavo.controlcenterios.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.SkuDetails;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.activtities.PremiumActivity;

public class PremiumDialogFragment extends DialogFragment {

    private SkuDetails premiumInfo;
    private TextView priceText;
    public static boolean isShowing;

    public static void showPremium(FragmentManager manager, SkuDetails premiumInfo) {
        if (isShowing) {
            return;
        }
        PremiumDialogFragment premiumDialogFragment = new PremiumDialogFragment();
        // premiumInfo is set on the instance, not through fragment arguments. A fragment the
        // system recreates therefore has it null and shows no price.
        premiumDialogFragment.premiumInfo = premiumInfo;
        premiumDialogFragment.show(manager, PremiumDialogFragment.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
        isShowing = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_premium, container, false);
        priceText = view.findViewById(R.id.txt_money);
        if (this.premiumInfo != null) {
            priceText.setText(premiumInfo.b());
        } else {
            // INVISIBLE rather than GONE keeps the price's space in the layout.
            priceText.setVisibility(View.INVISIBLE);
        }
        view.findViewById(R.id.img_close).setOnClickListener(v -> {
            dismiss();
        });

        view.findViewById(R.id.txt_upgrade).setOnClickListener(v -> {
            startActivity(PremiumActivity.createPurchaseIntent(getActivity()));
            dismiss();
        });
        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isShowing = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // MATCH_PARENT in both directions, applied in onStart once the dialog window exists,
            // stretches the window to the full screen.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // A plain commit throws IllegalStateException after the host has saved its state.
            // Catching it means the dialog is simply not shown then.
            transaction.commit();
        } catch (IllegalStateException e) {

        }

    }

}
