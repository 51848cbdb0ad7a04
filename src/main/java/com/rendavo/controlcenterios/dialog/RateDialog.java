/*
 * A non-cancelable rating prompt. OK with no stars shows a toast and keeps the prompt open. Any
 * rating clears the OPEN_RATE_ME preference; five or more stars then opens the app store, and
 * fewer shows a thank-you toast. OK with a rating and Cancel both dismiss the dialog and finish
 * the host activity.
 */
package com.rendavo.controlcenterios.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

public class RateDialog extends Dialog {
    private Activity activity;
    public RateDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rate);
        RatingBar ratingBar = findViewById(R.id.ratingBar3);
        TextView txtCancel = findViewById(R.id.txt_cancel);
        TextView txtOk = findViewById(R.id.txt_ok);
        txtOk.setOnClickListener(v -> {
            if (ratingBar.getRating() == 0) {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.please_give_5_star), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            } else {
                // Only a submitted rating clears this flag; Cancel leaves it as it is.
                PreferencesStore.putValue("OPEN_RATE_ME", false);
                // Only a rating of 5 or more reaches the store; 4 stars, for example, takes the
                // thank-you path.
                if (ratingBar.getRating() >= 5) {
                    QuickToggles.openAppStore(activity);
                }
                else {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.thanks_for_your_feed_back), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                }
                this.dismiss();
                activity.finish();
            }
        });

        txtCancel.setOnClickListener(v -> {
            this.dismiss();
            activity.finish();
        });
    }
}
