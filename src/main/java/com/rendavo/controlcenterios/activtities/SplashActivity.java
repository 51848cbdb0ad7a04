/*
 * Shows an animated logo, copies Firebase Remote Config values into PreferencesStore and, for
 * users who are not premium, tries to show an interstitial ad before opening MainActivity. Three
 * paths can end the splash: the ad closing, the ad failing to load, or the delayed runnable.
 * Setting adStartTime to 0 marks the ad as shown, so the runnable stands down and onAdClosed does
 * the navigation. Premium users get a shorter animation and delay and no ad. Values fetched here
 * serve later launches, because this launch reads TIME_HANDLE_SPLASH and ID_SPLASH_ADS before the
 * fetch even starts.
 */
package com.rendavo.controlcenterios.activtities;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

public class SplashActivity extends AppCompatActivity {
    /**
     * Stays null for premium users; the delayed runnable relies on that to skip ad handling.
     */
    InterstitialAd interstitialAd;
    /**
     * Time the ad request began; it is set to 0 once the ad is shown, which the splash runnable
     * treats as ad in progress.
     */
    long adStartTime;


    private void loadRemoteConfig() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // The listener runs whether or not the fetch succeeded and copies whatever values are
        // active into PreferencesStore.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            PreferencesStore.putValue("TIME_HANDLE_SPLASH", mFirebaseRemoteConfig.getLong("time_handle_splash"));
            PreferencesStore.putValue("INTERVAL_SHOW_ADS", mFirebaseRemoteConfig.getLong("interval_show_ads"));
            PreferencesStore.putValue("ID_SPLASH_ADS", mFirebaseRemoteConfig.getString("id_splash_ads"));
            PreferencesStore.putValue("ID_MAIN_ADS", mFirebaseRemoteConfig.getString("id_main_ads"));
            PreferencesStore.putValue("ID_LIST_VIDEO_ADS", mFirebaseRemoteConfig.getString("id_list_video_ads"));
            PreferencesStore.putValue("ID_NATIVE_ADS", mFirebaseRemoteConfig.getString("id_native_ads"));
            PreferencesStore.putValue("PERCENT_SHOW_NATIVE_ADS", mFirebaseRemoteConfig.getLong("percent_show_native_ads"));
            PreferencesStore.putValue("MORE_THAN_COUNT", mFirebaseRemoteConfig.getLong("more_than_count"));
            PreferencesStore.putValue("MORE_THAN_RANDOM_NUMBER", mFirebaseRemoteConfig.getLong("more_than_random_number"));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Defaults for users who are not premium: 2.2 s logo movement and 4.5 s before the ad
        // decision; the premium branch overrides them with 1.2 s and 2.2 s.
        long timeMove = 2200;
        long splashDelay = 4500;

        ControlCenterSettings settings = ControlCenterSettings.loadOrCreate(SplashActivity.this);

        // A null settings object is treated like a user who has not purchased, so an ad is
        // attempted.
        if (settings == null || (!settings.isPurchase() && !QuickToggles.isPremiumActive())) {

            adStartTime = System.currentTimeMillis();
            interstitialAd = new InterstitialAd(SplashActivity.this);
            // Uses the ad unit ID stored by an earlier remote-config fetch and falls back to the
            // built-in ID.
            String splashAdsId = (String) PreferencesStore.getValue("ID_SPLASH_ADS", "ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdUnitId(splashAdsId);
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Stores the close time in MainActivity's static lastAdShownTime before
                    // opening it.
                    MainActivity.lastAdShownTime = System.currentTimeMillis();
                    startActivity(MainActivity.createIntent(SplashActivity.this));
                    finish();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Ignores a late load after the splash has already moved on.
                    if (isFinishing()) return;

                    long loadedTime = System.currentTimeMillis();

                    // A load within 3 s of the request is not shown here; the splash runnable
                    // shows it at the delay instead. For example, a load at 1.2 s waits for the
                    // runnable, while a load at 3.5 s is shown at once.
                    if (loadedTime - adStartTime > 3000) {
                        interstitialAd.show();
                        // reset the ad start time
                        adStartTime = 0;
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // A late failure after the splash has finished must not start MainActivity a
                    // second time.
                    if (isFinishing()) return;

                    startActivity(MainActivity.createIntent(SplashActivity.this));
                    finish();
                }
            });
            // The cast expects the stored value to be a Long; the 4500L default keeps that type
            // when nothing has been stored.
            splashDelay = (long) PreferencesStore.getValue("TIME_HANDLE_SPLASH", 4500L);
        } else {
            timeMove = 1200;
            splashDelay = 2200;
        }


        // The screen height in pixels sets how far the logo travels.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        loadRemoteConfig();

        ImageView logoView = findViewById(R.id.imageView);
        logoView.setVisibility(View.INVISIBLE);
        // Moves the logo from 500 px below its place up by half the screen height, e.g. to -1170
        // on a 2340 px screen. It starts after an 800 ms offset, and fillAfter keeps it at the end
        // point.
        Animation animation = new TranslateAnimation(0.0f, 0.0f, 500.0f, -(height / 2));
        animation.setDuration(timeMove);

        animation.setStartOffset(800);

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        logoView.startAnimation(animation);

        final long finalSplashDelay = splashDelay;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Covers the case where an ad callback has already finished the activity.
                if (isFinishing()) return;

                if (interstitialAd != null) {
                    // adStartTime of 0 means the ad is already on screen and onAdClosed will open
                    // MainActivity.
                    if (adStartTime == 0) return;
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        // reset the ad start time
                        adStartTime = 0;
                    } else {
                        // If the ad is still loading at the deadline, it is skipped; a later
                        // onAdLoaded then returns early because isFinishing() is true.
                        startActivity(MainActivity.createIntent(SplashActivity.this));
                        finish();
                    }
                } else {
                    startActivity(MainActivity.createIntent(SplashActivity.this));
                    finish();
                }

            }
        }, finalSplashDelay);

    }

}
