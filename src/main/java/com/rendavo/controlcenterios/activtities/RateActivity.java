/*
 * Transparent host for the rating dialog, opened through createIntent's OPEN_RATE_ME action; an
 * intent without an action goes to MainActivity instead. Each real opening bumps a stored counter,
 * and isForeground tells whether the screen is between onStart and onStop.
 */
package com.rendavo.controlcenterios.activtities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.rendavo.controlcenterios.dialog.RateDialog;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;

public class RateActivity extends Activity {
    public static boolean isForeground = false;

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, RateActivity.class);
        i.setAction("OPEN_RATE_ME");
        return i;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(getIntent().getAction())) {
            startActivity(MainActivity.createIntent(this));
            finish();
            return;
        }
        // The counter starts from a default of 1, so the first opening stores 2 and a stored 4
        // becomes 5; the int cast expects an Integer under this key.
        PreferencesStore.putValue("OPEN_RATE_ME_COUNT", (int) PreferencesStore.getValue("OPEN_RATE_ME_COUNT", 1) + 1);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (TextUtils.isEmpty(getIntent().getAction())) {
            startActivity(MainActivity.createIntent(this));
            finish();
            return;
        }
        RateDialog rateDialog = new RateDialog(this);
        rateDialog.show();
    }

    @Override
    protected void onStart() {
        isForeground = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }
}
