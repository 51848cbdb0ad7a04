/*
 * Serves as the settings screen of a control-center overlay app. On creation it records the screen
 * size, loads ControlCenterSettings from PreferencesStore, binds the switches and row handlers,
 * checks the draw-overlay permission, and starts MainService or TopMainService depending on the
 * top-right style. Rows that open another screen of this app store the navigation in pendingAction
 * and go through showAdIfDue, so an interstitial can show first; the action then runs when the ad
 * closes. Billing connects after launch to record the premium purchase and keep its SkuDetails for
 * the premium dialog. The static lastAdShownTime and navigatingToSetting are shared by every
 * instance.
 */
package com.rendavo.controlcenterios.activtities;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.gson.Gson;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.ConfirmDialog;
import com.rendavo.controlcenterios.dialog.PremiumDialogFragment;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.VideoEncoder;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.TopMainService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult when the overlay permission screen opens;
     * onActivityResult does not branch on it.
     */
    public static int OVERLAY_REQUEST_CODE = 5469;

    /**
     * Each row that opens another screen of this app sets this before trying an ad, and
     * showInterstitialIfReady shows nothing while it is false. onResume clears it, so ads appear
     * only around such navigation.
     */
    public static boolean navigatingToSetting = false;
    /**
     * Time in milliseconds of the last interstitial shown. The value 0 means none has shown yet,
     * and showAdIfDue treats that as due at once.
     */
    static long lastAdShownTime = 0;
    ControlCenterSettings settings;
    Switch switchTurnOn;
    Switch switchNewStyle;
    Switch switchVibration;
    ImageView imgHand;
    Button btnHint;
    TextView txtDesSensitive;
    TextView txtDesLanguage;
    View rlSensitive;
    View rlHomeIndicator;
    /**
     * Filled from the default display in onCreate before loadSettings runs, because loadSettings
     * passes both values to arrangeButtons.
     */
    int screenWidth;
    int screenHeight;
    private BillingClient billingClient;

    SkuDetails premiumDetails;
    AlertDialog languageDialog;
    CharSequence[] languageNames;
    /**
     * Stops handleOverlayToggle from opening a second permission dialog while one is up; both
     * dialog buttons clear it.
     */
    boolean overlayDialogShowing = false;
    AdLoader nativeAdLoader;
    /**
     * True between onResume and onStop; an interstitial is shown only while this holds.
     */
    boolean resumed = false;
    /**
     * A field rather than a local so the dialog's item lambda can write it; each time the
     * sensitivity dialog opens it is reset to 0 and then matched to the saved value.
     */
    int sensitivityIndex = 0;
    InterstitialAd interstitialAd;
    /**
     * Set in onCreate from QuickToggles.shouldShowNativeAds. When true, the interstitial is
     * loaded; when false, a native ad is requested instead, and a failed native load sets this
     * back to true.
     */
    boolean adsEnabled = true;
    /**
     * Navigation queued behind an interstitial; onAdClosed runs it and then clears it, and the
     * click handlers run and clear it themselves when no ad shows.
     */
    PendingAction pendingAction;

    /**
     * Runs only while IS_FIRST is unset (it defaults to true): builds default settings, saves them
     * and sets the flag to false, so later launches skip it. loadSettings runs right after and
     * reads the stored JSON under SAVED_DATA.
     */
    private void initSettings() {
        boolean isFirst = (Boolean) PreferencesStore.getValue("IS_FIRST", true);
        if (isFirst) {
            settings = new ControlCenterSettings();
            settings.resetToDefaults(this);
            PreferencesStore.putValue("IS_FIRST", false);
            settings.save();
        }
    }

    /**
     * Incoming purchase updates are ignored; premium is recorded only through the purchase history
     * query once the connection is set up. Disconnection is not handled, so no reconnect is
     * attempted.
     */
    private void setupBilling() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            }
        });
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Issued before the setup response code is checked; the history callback tests its
                // own code (0 means OK) and a null list. Any record whose d() equals
                // "upgrade_premium_1" marks settings as purchased and saves them.
                billingClient.queryPurchaseHistoryAsync("inapp", ((historyResult, list) -> {
                    if (historyResult.getResponseCode() == 0 && list != null) {
                        for (PurchaseHistoryRecord purchase : list) {
                            if (purchase.d().equals("upgrade_premium_1")) {
                                settings.setPurchase(true);
                                settings.save();
                            }
                        }
                    }
                }));
                // Only after a successful setup (response code 0) are the details of the single
                // premium product requested.
                if (billingResult.getResponseCode() == 0) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("upgrade_premium_1");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList);
                    params.setType("inapp");
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == 0) {
                                if (skuDetailsList != null) {
                                    for (SkuDetails details : skuDetailsList) {
                                        // Overwritten for each entry, so the last one returned is
                                        // kept. onAdClosed needs it to be non-null before it
                                        // offers the premium dialog.
                                        premiumDetails = details;
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Replaces the settings field with the JSON stored under SAVED_DATA, then recomputes layout
     * values and saves. onResume calls it again, so changes made on other screens are picked up.
     */
    private void loadSettings() {
        String rawJsonData = (String) PreferencesStore.getValue("SAVED_DATA", "");
        this.settings = new Gson().fromJson(rawJsonData, ControlCenterSettings.class);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer division of the current display width: a 1080 px wide display gives 270.
        settings.setIgnoredValue(size.x / 4);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Takes the tablet flag from resources together with the screen size recorded in onCreate.
        settings.arrangeButtons(this, isTablet, screenWidth, screenHeight);
        settings.save();
    }

    private void openQrCodeMarket() {
        // Goes through openMarketUri, which falls back to the web store page if no market app
        // handles the URI.
        openMarketUri("market://details?id=" + getString(R.string.package_qr_code));
    }

    private void bindViews() {
        switchTurnOn = findViewById(R.id.switch_turn_on);
        switchNewStyle = findViewById(R.id.switch_new_style);
        switchVibration = findViewById(R.id.switch_vibration);
        imgHand = findViewById(R.id.img_hand);
        btnHint = findViewById(R.id.btn_hint);
        txtDesSensitive = findViewById(R.id.txt_des_sensitive);
        rlSensitive = findViewById(R.id.rl_sensitive);
        rlHomeIndicator = findViewById(R.id.rl_home_indicator);
        txtDesLanguage = findViewById(R.id.txt_des_language);
    }

    /**
     * Requests an ad only when ads are enabled and the user is not premium. Because && binds
     * tighter than ||, missing stored settings also allow a load; otherwise both isPurchase() and
     * QuickToggles.isPremiumActive() must be false.
     */
    private void loadInterstitialAd() {
        if (adsEnabled && (ControlCenterSettings.load() == null || !ControlCenterSettings.load().isPurchase() && !QuickToggles.isPremiumActive())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Same broadcast format as sendBroadcastAction: action is the package_app string plus
     * ".ACTION", and the command goes in the ".ACTION" extra.
     */
    private void stopJobService() {
        Intent resultIntent = new Intent();
        resultIntent.setAction(getString(R.string.package_app) + ".ACTION");
        resultIntent.putExtra(".ACTION", "ACTION_STOP_JOB_SEVICE");
        sendBroadcast(resultIntent);
    }

    /**
     * Always stores the shorter side as width and the longer side as height, so the values are
     * portrait whatever the current orientation. For example, a landscape 2340x1080 reading stores
     * width 1080 and height 2340.
     */
    private void saveScreenSize() {
        if (screenHeight > screenWidth) {
            PreferencesStore.putValue("SCREEN_WIDTH", screenWidth);
            PreferencesStore.putValue("SCREEN_HEIGHT", screenHeight);
        } else {
            PreferencesStore.putValue("SCREEN_WIDTH", screenHeight);
            PreferencesStore.putValue("SCREEN_HEIGHT", screenWidth);
        }
    }

    private void setupSwitches() {
        // Initial states are set before the listeners are attached, so restoring them here does
        // not fire save or service logic.
        switchTurnOn.setChecked(settings.isTurnOn());
        switchNewStyle.setChecked(settings.isTopRight());
        switchVibration.setChecked(settings.isVibrationWhenClickHomeButton());

        // The top-right style uses the sensitivity row and the other style uses the home indicator
        // row; only one of the two is visible at a time.
        if (settings.isTopRight()) {
            rlSensitive.setVisibility(View.VISIBLE);
            rlHomeIndicator.setVisibility(View.GONE);
        } else {
            rlSensitive.setVisibility(View.GONE);
            rlHomeIndicator.setVisibility(View.VISIBLE);
        }

        // Turning on saves first, then asks handleOverlayToggle to start the service. A false
        // return means no permission dialog was opened, so the hint is forced. Turning off stops
        // the job and both services.
        switchTurnOn.setOnCheckedChangeListener((compoundButton, b) -> {
            settings.setTurnOn(b);
            settings.save();

            if (b) {
                if (!MainActivity.this.handleOverlayToggle(true))
                    showHint(true);
            } else {
                stopServices();
            }
        });
        // Services are stopped before the restart so that only the service matching the new style
        // runs afterwards.
        switchNewStyle.setOnCheckedChangeListener((compoundButton, b) -> {
            settings.setTopRight(b);
            settings.save();
            stopServices();

            if (!MainActivity.this.handleOverlayToggle(true))
                showHint(true);

            if (b) {
                rlSensitive.setVisibility(View.VISIBLE);
                rlHomeIndicator.setVisibility(View.GONE);
            } else {
                rlSensitive.setVisibility(View.GONE);
                rlHomeIndicator.setVisibility(View.VISIBLE);
            }
        });
        switchVibration.setOnCheckedChangeListener((compoundButton, b) -> {
            settings.setVibrationWhenClickHomeButton(b);
            settings.save();
            // Tells the running service through a broadcast to pick up the new vibration setting.
            sendBroadcastAction("UPDATE_VIBRATION");
        });
        txtDesSensitive.setText(QuickToggles.getLevelLabelRes(settings.getSensitive()));
        // The language label is the current locale's name written in that same language,
        // capitalized by QuickToggles.
        Locale locale = getResources().getConfiguration().locale;
        String selectedLanguage = locale.getDisplayLanguage(locale);
        txtDesLanguage.setText(QuickToggles.capitalize(selectedLanguage));
    }

    /**
     * Launches the app if it is installed and has a launch intent. If it is installed without one,
     * nothing happens; if it is not installed, its market page opens. openScreenRecorder,
     * openQrCode and openAssistiveTouch follow the same pattern.
     */
    private void openCtAssistiveTouch() {
        if (isPackageInstalled(getString(R.string.package_ct_a_a), getPackageManager())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.package_ct_a_a));
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            openCtAssistiveTouchMarket();
        }
    }

    /**
     * The current language goes first, and the selection defaults to it. A device language not in
     * the fixed list is inserted at index 0, which index 0 already points to. Languages the system
     * assets don't list are then removed, and the selected index moves back with each removal
     * before it, so it keeps pointing at the current language.
     */
    private void showLanguageDialog() {
        List<String> languages = new ArrayList<>();
        languages.add("en");
        languages.add("pt");
        languages.add("ar");
        languages.add("ru");
        languages.add("ja");
        languages.add("vi");
        Locale locale = getResources().getConfiguration().locale;
        String currentLanguage = locale.getLanguage();
        int index = 0;
        boolean existed = false;
        for (int i = 0; i < languages.size(); i++) {
            // Matches by substring rather than equality. With current language "pt", index becomes
            // 1. With "de", nothing matches, "de" is inserted at the front and index stays 0.
            if (currentLanguage.contains(languages.get(i))) {
                index = i;
                existed = true;
                break;
            }
        }
        if (!existed) {
            languages.add(0, locale.getLanguage());
        }

        for (int i = 0; i < languages.size(); i++) {
            if (!isLocaleSupported(languages.get(i))) {
                // A removal before the selected entry moves that entry, and the index with it.
                if (i < index) index--;
                languages.remove(i);
                i--;
            }
        }

        // Each name is shown in its own language, since the display locale passed is the entry's
        // own locale.
        languageNames = new CharSequence[languages.size()];
        for (int i = 0; i < languages.size(); i++) {
            Locale tempLocale = new Locale(languages.get(i));
            String name = tempLocale.getDisplayName(tempLocale);
            languageNames[i] = QuickToggles.capitalize(name);
        }

        // A one-element array lets the item lambda change the choice. It starts at index, so
        // pressing OK without picking keeps the current language, and changeLanguage then returns
        // early.
        final int[] selectedLanguage = new int[]{index};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.language);
        builder.setSingleChoiceItems(languageNames, index, (dialogInterface, i) -> selectedLanguage[0] = i);
        builder.setPositiveButton(R.string.str_ok, (dialogInterface, which) -> {
            if (!isFinishing()) {
                changeLanguage(languages.get(selectedLanguage[0]));
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {

        });
        languageDialog = builder.create();
        languageDialog.show();
    }

    private void openScreenRecorder() {
        if (isPackageInstalled(getString(R.string.package_fa_screen_recorder), getPackageManager())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.package_fa_screen_recorder));
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            openScreenRecorderMarket();
        }
    }

    private void openQrCode() {
        if (isPackageInstalled(getString(R.string.package_qr_code), getPackageManager())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.package_qr_code));
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            openQrCodeMarket();
        }
    }

    /**
     * Stops the job through a broadcast and stops both service classes whatever the current style,
     * so neither service is left running.
     */
    private void stopServices() {
        stopJobService();
        stopService(new Intent(this, MainService.class));
        stopService(new Intent(this, TopMainService.class));
    }

    /**
     * NEW_TASK lets these intents be started from a non-activity context. The
     * NOTIFICATION_PERMISSION and MUSIC actions set by the next two factories are dispatched at
     * the end of onCreate.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createNotificationPermissionIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("NOTIFICATION_PERMISSION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createMusicIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("MUSIC");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void uninstallApp() {
        // ACTION_DELETE with this app's package URI asks the system to uninstall this app.
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the overlay permission screen is not handled here; onResume rechecks the
        // permission after a one-second delay instead.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ads are set up before settings load. The ad unit id comes from PreferencesStore under
        // ID_MAIN_ADS.
        interstitialAd = new InterstitialAd(this);
        String adUnitId = (String) PreferencesStore.getValue("ID_MAIN_ADS", "YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Runs the queued navigation, clears it and preloads the next ad. Then, with a 50%
                // chance and only if billing has returned product details, it shows the premium
                // dialog.
                super.onAdClosed();
                if (pendingAction != null)
                    pendingAction.run();
                pendingAction = null;
                loadInterstitialAd();
                if (new Random().nextBoolean() && premiumDetails != null) {
                    PremiumDialogFragment.showPremium(getSupportFragmentManager(), premiumDetails);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // When the activity was started with the LOAD_ADS action, the ad is shown as soon
                // as it loads, still subject to the checks in showInterstitialIfReady.
                if (!TextUtils.isEmpty(getIntent().getAction()) && getIntent().getAction().equals("LOAD_ADS")) {
                    showInterstitialIfReady();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        adsEnabled = QuickToggles.shouldShowNativeAds();
        if (adsEnabled) {
            loadInterstitialAd();
        } else {
            String testId = (String) PreferencesStore.getValue("ID_NATIVE_ADS", "YOUR_NATIVE_AD_UNIT_ID");
            AdLoader.Builder adLoader = new AdLoader.Builder(this, testId);
            adLoader.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {

                    // Skips placing the ad while the loader still reports it is loading.
                    if (nativeAdLoader.isLoading()) {
                        return;
                    }

                    FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                            .inflate(R.layout.layout_native_ads, null);
                    populateNativeAd(nativeAd, adView);
                    // Clears the placeholder first, so a later ad replaces the earlier one rather
                    // than stacking beside it.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }

            });
            adLoader.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    // A failed native load switches this session to interstitials and starts
                    // loading one.
                    adsEnabled = true;
                    loadInterstitialAd();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
            NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().build();
            adLoader.withNativeAdOptions(nativeAdOptions);
            nativeAdLoader = adLoader.build();
            nativeAdLoader.loadAd(new AdRequest.Builder().build());
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Raw display size in the current orientation; saveScreenSize normalizes it to portrait
        // before storing it.
        screenWidth = size.x;
        screenHeight = size.y;
        saveScreenSize();

        // initSettings must run first so that first-launch defaults are saved before loadSettings
        // reads them.
        initSettings();
        loadSettings();

        View view = View.inflate(this, R.layout.activity_settings, null);
        setContentView(view);
        // Sets the flag, queues the navigation and tries an ad. If showAdIfDue shows one,
        // onAdClosed runs the action; otherwise it runs here and is cleared. The other rows that
        // open screens of this app repeat this pattern.
        view.findViewById(R.id.rl_recent).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(FavoriteApplicationActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };

            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        view.findViewById(R.id.rl_sensitive).setOnClickListener(view1 -> {
            sensitivityIndex = 0;
            CharSequence[] items = new CharSequence[]{
                    getString(R.string.low),
                    getString(R.string.medium),
                    getString(R.string.high),
            };
            // The Low, Medium and High levels map to 0.25, 0.5 and 0.75. The saved value is
            // matched by exact float equality, so a value not in this list leaves Low preselected.
            float[] sensitiveValues = new float[]{0.25f, 0.5f, 0.75f};
            for (int i = 0; i < sensitiveValues.length; i++) {
                float sensitive = sensitiveValues[i];
                if (sensitive == settings.getSensitive()) {
                    sensitivityIndex = i;
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setSingleChoiceItems(items, sensitivityIndex, (dialog, which) -> sensitivityIndex = which);
            builder.setNegativeButton(R.string.cancel, new NoOpClickListener(this));
            builder.setPositiveButton(R.string.str_ok, (dialog1, which) -> {
                float value = sensitiveValues[sensitivityIndex];
                txtDesSensitive.setText(QuickToggles.getLevelLabelRes(value));
                settings.setSensitive(value);
                settings.save();
                // With checkToClose true, running services are stopped and restarted when no
                // recording is active, so the new sensitivity takes effect.
                MainActivity.this.handleOverlayToggle(true);
            });
            builder.setTitle(R.string.sensitivity);
            builder.show();
        });
        view.findViewById(R.id.rl_custom).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(ApprearanceActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };
            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        view.findViewById(R.id.rl_night_mode).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(NightModeSettingsActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };
            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        // These rows open other apps or their market pages directly, without going through the ad
        // flow.
        view.findViewById(R.id.rl_assistive_touch).setOnClickListener(view1 -> openAssistiveTouch());
        view.findViewById(R.id.rl_ct_a_assistive_touch).setOnClickListener(view1 -> openCtAssistiveTouch());
        view.findViewById(R.id.rl_qr).setOnClickListener(view1 -> openQrCode());
        view.findViewById(R.id.rl_fa_screen_recorder).setOnClickListener(view1 -> openScreenRecorder());
        findViewById(R.id.rl_video).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(ListVideoActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };
            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        view.findViewById(R.id.rl_music_application).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(DefaultApplicationActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };
            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        view.findViewById(R.id.rl_home_indicator).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(HomebarActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };
            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        view.findViewById(R.id.rl_screen_recorded).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(ScreenRecordedSettingActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };
            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        // This row opens the store page through QuickToggles. onResume hides it when VideoEncoder
        // reports high quality as unsupported.
        view.findViewById(R.id.rl_rate).setOnClickListener(view1 -> QuickToggles.openAppStore(this));
        view.findViewById(R.id.rl_about).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(AuthorActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };

            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        view.findViewById(R.id.rl_language).setOnClickListener(view1 -> showLanguageDialog());
        view.findViewById(R.id.rl_uninstall).setOnClickListener(view1 -> uninstallApp());
        // The premium image and the premium text both open PremiumActivity; onResume hides both
        // once a purchase is recorded.
        view.findViewById(R.id.img_premium).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(PremiumActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };

            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });
        view.findViewById(R.id.txt_premium).setOnClickListener(view1 -> {
            navigatingToSetting = true;
            pendingAction = () -> {
                startActivity(PremiumActivity.createIntent(this));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };

            if (!showAdIfDue()) {
                pendingAction.run();
                pendingAction = null;
            }
        });

        // Views are looked up only after setContentView, and setupSwitches needs both these views
        // and the loaded settings.
        bindViews();
        setupSwitches();

        // Either starts the service for the current style or opens the overlay permission dialog.
        handleOverlayToggle(true);

        // These actions forward to another screen and return, so billing setup and the video-list
        // extra are skipped on those launches.
        if (getIntent().getAction() != null) {
            switch (getIntent().getAction()) {
                case "CAMERA":
                case "NOTE":
                case "MUSIC":
                case "CALCULATOR":
                    startActivity(DefaultApplicationActivity.createActionIntent(this, getIntent().getAction()));
                    return;
                case "NOTIFICATION_PERMISSION":
                    openNotificationListenerSettings();
                    return;

            }
        }
        setupBilling();

        // A boolean extra keyed by ListVideoActivity's simple class name opens the video list
        // straight away.
        if (getIntent().getBooleanExtra(ListVideoActivity.class.getSimpleName(), false)) {
            startActivity(ListVideoActivity.createIntent(this));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The settings field is null only if loading failed in onCreate; otherwise reloading picks
        // up changes saved by other screens.
        if (settings != null)
            loadSettings();
        // The navigation flag is still set here when returning from a screen opened by a row, so
        // an ad can show on return; the flag is cleared just after.
        showAdIfDue();
        // Rechecks the overlay permission one second after resuming, for example after returning
        // from the permission screen. Passing false means running services are not stopped first.
        new Handler().postDelayed(() -> handleOverlayToggle(false), 1000);
        navigatingToSetting = false;

        if (ControlCenterSettings.load() != null && ControlCenterSettings.load().isPurchase()) {
            findViewById(R.id.img_premium).setVisibility(View.GONE);
            findViewById(R.id.txt_premium).setVisibility(View.GONE);
        }
        if (!VideoEncoder.load().isHighQualitySupported()) {
            findViewById(R.id.rl_rate).setVisibility(View.GONE);
        }
        // Highlights the video row and shows its "new" labels while QuickToggles reports a new
        // screen recording.
        if (QuickToggles.hasNewScreenRecordingVideo()) {
            findViewById(R.id.rl_video).setSelected(true);
            findViewById(R.id.txt_des_video).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_item_new_video).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_video).setSelected(false);
            findViewById(R.id.txt_des_video).setVisibility(View.GONE);
            findViewById(R.id.txt_item_new_video).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Prevents showInterstitialIfReady from showing an ad while the activity is not visible.
        resumed = false;
    }

    /**
     * Returns true only when an ad was actually shown; callers then leave their queued action to
     * onAdClosed. When the ad is not loaded and not loading, it starts a load so the next attempt
     * can succeed, and returns false.
     */
    public boolean showInterstitialIfReady() {
        if (navigatingToSetting) {
            if (interstitialAd.isLoaded() && resumed && !isFinishing()) {
                interstitialAd.show();
                lastAdShownTime = System.currentTimeMillis();
                return true;
            } else {
                if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
                    loadInterstitialAd();
                }
            }
        }
        return false;
    }

    public void openAssistiveTouch() {
        if (isPackageInstalled(getString(R.string.package_assistive_touch), getPackageManager())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.package_assistive_touch));
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            openAssistiveTouchMarket();
        }
    }

    public void openAssistiveTouchMarket() {
        openMarketUri("market://details?id=" + getString(R.string.package_assistive_touch));
    }

    public void openScreenRecorderMarket() {
        openMarketUri("market://details?id=" + getString(R.string.package_fa_screen_recorder));
    }

    public void openNotificationListenerSettings() {
        // The notification listener settings screen is opened only on API 22 and above; on earlier
        // versions nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Does nothing while the control center is off. Otherwise it shows the guide for the current
     * style when that guide has not been shown before, or always when force is true, and records
     * that it was shown.
     */
    private void showHint(boolean force) {
        if (!settings.isTurnOn())
            return;
        if (settings.isTopRight() && (!settings.isShowHintTopRight() || force)) {
            imgHand.setVisibility(View.VISIBLE);
            btnHint.setVisibility(View.VISIBLE);
            View viewTopHint = findViewById(R.id.view_top_hint);
            viewTopHint.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams paramsTopHint = (ConstraintLayout.LayoutParams)
                    viewTopHint.getLayoutParams();
            // The status bar height in pixels sets the size of the top hint bar: at 24 px the bar
            // is 144 px tall and 18 px wide.
            float scale = QuickToggles.getStatusBarHeight(MainActivity.this);
            paramsTopHint.height = (int) (6 * scale);
            paramsTopHint.width = (int) (0.75f * scale);
            viewTopHint.setLayoutParams(paramsTopHint);
            findViewById(R.id.overlay).setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams paramsHand = (ConstraintLayout.LayoutParams) imgHand.getLayoutParams();
            paramsHand.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            paramsHand.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            paramsHand.startToStart = ConstraintLayout.LayoutParams.UNSET;
            paramsHand.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            paramsHand.topMargin = QuickToggles.getStatusBarHeight(this) * 2;
            imgHand.setLayoutParams(paramsHand);
            imgHand.setRotation(45);
            // Rotated 45 degrees, the hand moves 200 px left and 200 px down over 1200 ms and
            // restarts forever until the hint is dismissed.
            TranslateAnimation animation = new TranslateAnimation(0, -200, 0, 200);
            animation.setDuration(1200);
            animation.setFillAfter(true);
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
            imgHand.startAnimation(animation);
            ConstraintLayout.LayoutParams paramsHint = (ConstraintLayout.LayoutParams) btnHint.getLayoutParams();
            paramsHint.topToBottom = imgHand.getId();
            paramsHint.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            paramsHint.bottomMargin = 0;
            paramsHint.rightMargin = 24;
            paramsHint.topMargin = 150;
            settings.setShowHintTopRight(true);
            settings.save();
        } else if (!settings.isTopRight() && !settings.isShowHintBottom() || force) {
            imgHand.setVisibility(View.VISIBLE);
            btnHint.setVisibility(View.VISIBLE);
            findViewById(R.id.overlay).setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams paramsHand =
                    (ConstraintLayout.LayoutParams) imgHand.getLayoutParams();
            paramsHand.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            paramsHand.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            paramsHand.topToTop = ConstraintLayout.LayoutParams.UNSET;
            paramsHand.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            paramsHand.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            paramsHand.topMargin = QuickToggles.getStatusBarHeight(this) * 2;
            imgHand.setLayoutParams(paramsHand);
            imgHand.setRotation(180);
            // Rotated 180 degrees, the hand slides 200 px upward on the same 1200 ms repeating
            // cycle.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -200);
            animation.setDuration(1200);
            animation.setFillAfter(true);
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
            imgHand.startAnimation(animation);
            ConstraintLayout.LayoutParams paramsHint = (ConstraintLayout.LayoutParams) btnHint.getLayoutParams();
            paramsHint.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            paramsHint.bottomToTop = imgHand.getId();
            paramsHint.bottomMargin = 250;
            paramsHint.rightMargin = 0;
            paramsHint.topMargin = 0;
            settings.setShowHintBottom(true);
            settings.save();
        }

        // Attached on every call, even when no hint is shown. Dismissing stops the animation and
        // hides the hand, button, top bar and overlay; tapping the overlay does the same through
        // the button.
        btnHint.setOnClickListener(view -> {
            imgHand.clearAnimation();
            imgHand.setVisibility(View.GONE);
            btnHint.setVisibility(View.GONE);
            findViewById(R.id.view_top_hint).setVisibility(View.GONE);
            findViewById(R.id.overlay).setVisibility(View.GONE);
        });
        findViewById(R.id.overlay).setOnClickListener(view -> btnHint.performClick());
    }

    private void sendBroadcastAction(String action) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(getString(R.string.package_app) + ".ACTION");
        resultIntent.putExtra(".ACTION", action);
        sendBroadcast(resultIntent);
    }

    public void openCtAssistiveTouchMarket() {
        openMarketUri("market://details?id=" + getString(R.string.package_ct_a_a));
    }

    /**
     * The on/off flag is read from freshly loaded settings, while the style comes from the field.
     * If either service's screenRecorder is non-null, running services are left alone. Otherwise
     * checkToClose stops them before restarting. From API 23 the service is scheduled as a job;
     * before that it is started directly.
     */
    private void startServices(boolean checkToClose) {
        if (ControlCenterSettings.load().isTurnOn()) {
            showHint(false);
            if (checkToClose && MainService.screenRecorder == null && TopMainService.screenRecorder == null) {
                stopServices();
            }
            if (MainService.screenRecorder == null && TopMainService.screenRecorder == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (settings.isTopRight())
                        TopMainService.scheduleJob(this);
                    else
                        MainService.scheduleJob(this);
                } else {
                    if (settings.isTopRight()) {
                        startService(new Intent(this, TopMainService.class));
                    } else {
                        startService(new Intent(this, MainService.class));
                    }
                }
            }
        }
    }

    private void changeLanguage(String lang) {
        // Picking the current language does nothing, so the activity is not recreated needlessly.
        if (getResources().getConfiguration().locale.getLanguage().equals(lang)) {
            return;
        }

        if (!isFinishing()) {
            Locale locale = new Locale(lang);
            // Sets both the JVM default locale and the resources configuration before recreating,
            // so the rebuilt screen loads strings in the new language.
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            restartForLocale(locale);
        }
    }

    /**
     * Fills the ad layout and registers each view with the ad view before setNativeAd, which comes
     * last.
     */
    private void populateNativeAd(UnifiedNativeAd nativeAd,
                                  UnifiedNativeAdView adView) {
        TextView headlineView = adView.findViewById(R.id.primary);
        TextView secondaryView = adView.findViewById(R.id.secondary);
        RatingBar ratingBar = adView.findViewById(R.id.rating_bar);
        ratingBar.setEnabled(false);
        Button callToActionView = adView.findViewById(R.id.cta);
        ImageView iconView = adView.findViewById(R.id.icon);
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        NativeAd.Image icon = nativeAd.getIcon();
        adView.setCallToActionView(callToActionView);
        adView.setHeadlineView(headlineView);

        secondaryView.setVisibility(View.VISIBLE);
        // The secondary line shows the store for store ads, otherwise the advertiser, otherwise
        // empty text. A star rating above 0 then replaces that line with a rating bar of at most
        // 5.
        if (isStoreAd(nativeAd)) {
            adView.setStoreView(secondaryView);
        } else if (!TextUtils.isEmpty(advertiser)) {
            adView.setAdvertiserView(secondaryView);
            store = advertiser;
        } else {
            store = "";
        }

        headlineView.setText(headline);
        callToActionView.setText(cta);

        if (starRating != null && starRating > 0) {
            secondaryView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setMax(5);
            adView.setStarRatingView(ratingBar);
        } else {
            secondaryView.setText(store);
            secondaryView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        }

        if (icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            iconView.setVisibility(View.GONE);
        }
        adView.setNativeAd(nativeAd);

    }

    private boolean isLocaleSupported(String s) {
        // Requires an exact match against the locale strings listed in the system assets.
        return Arrays.asList(Resources.getSystem().getAssets().getLocales()).contains(s);
    }

    /**
     * An ad counts as a store ad only when it has a store name and no advertiser.
     */
    private boolean isStoreAd(UnifiedNativeAd nativeAd) {
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        //noinspection RedundantIfStatement
        if (!TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Flags 0 only asks whether the package exists; NameNotFoundException means it is not
     * installed.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true only when it has just opened the permission dialog. It returns false when
     * services were started or a dialog is already up, and setupSwitches then forces the hint.
     */
    public boolean handleOverlayToggle(boolean checkToClose) {
        if (canDrawOverlays(this)) {
            startServices(checkToClose);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!canDrawOverlays(this)) {
                    if (overlayDialogShowing)
                        return false;
                    ConfirmDialog dialog = new ConfirmDialog(this,
                            getString(R.string.turn_on_control_center),
                            getString(R.string.please_grant_draw_overlay_permission));
                    dialog.setListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onCancel() {
                            // Cancel unchecks the turn-on switch, whose listener saves the off
                            // state and stops the services.
                            overlayDialogShowing = false;
                            dialog.dismiss();
                            switchTurnOn.setChecked(false);
                        }

                        @Override
                        public void onConfirm() {
                            overlayDialogShowing = false;
                            dialog.dismiss();
                            // Confirm opens the overlay permission screen for this package. On
                            // return, onResume's delayed recheck starts the services if the
                            // permission was granted.
                            Intent myIntent =
                                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MainActivity.this.getPackageName()));
                            MainActivity.this.startActivityForResult(myIntent, OVERLAY_REQUEST_CODE);
                        }
                    });
                    if (!isFinishing())
                        dialog.show();
                    overlayDialogShowing = true;
                    return true;
                } else {
                    startServices(checkToClose);
                }
            } else {
                startServices(checkToClose);
            }
        }
        return false;
    }

    /**
     * From API 23, Settings.canDrawOverlays answers; below that it returns false. If that method
     * is missing at runtime, the reflective app-ops check is used instead.
     */
    public static boolean canDrawOverlays(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.canDrawOverlays(context);
            return false;
        } catch (NoSuchMethodError unused) {
            return checkOverlayAppOps(context);
        }
    }

    /**
     * The first ad is due at once. Later ones wait INTERVAL_SHOW_ADS, 20000 ms by default: 15 s
     * after the last ad it returns false, and 25 s after it tries to show one.
     */
    public boolean showAdIfDue() {
        if (lastAdShownTime == 0)
            return showInterstitialIfReady();
        if (System.currentTimeMillis() - lastAdShownTime > (Long) PreferencesStore.getValue("INTERVAL_SHOW_ADS", 20000L)) {
            return showInterstitialIfReady();
        }
        return false;
    }

    private void restartForLocale(Locale locale) {
        // Recreating rebuilds the activity with the updated configuration.
        recreate();
    }

    /**
     * If no app handles the market URI, the fallback opens the same page on the Play Store website
     * with only NEW_TASK.
     */
    public void openMarketUri(String marketUri) {
        Uri uri = Uri.parse(marketUri);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(marketUri.replace("market://", "https://play.google.com/store/apps/"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Calls AppOpsManager.checkOp(int, int, String) through reflection with op code 24, the
     * calling uid and this package. It returns true only for MODE_ALLOWED; any exception gives
     * false.
     */
    public static boolean checkOverlayAppOps(Context context) {
        try {
            AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;
            Method checkOp = AppOpsManager.class.getMethod("checkOp", parameterTypes);

            Object o = checkOp.invoke(appOpsMgr, new Object[]{Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()), context.getApplicationContext().getPackageName()});
            return ((Integer) o).intValue() == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A no-argument action that the navigation lambdas implement, so that a navigation can be
     * queued behind an interstitial.
     */
    interface PendingAction {
        public void run();
    }
}
