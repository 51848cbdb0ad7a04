/*
 * Robolectric tests cover the splash screen and the main settings screen: settings creation and
 * reset, the splash delay, overlay permission prompts, the turn-on, style, vibration, sensitivity
 * and language controls, navigation rows, promoted-app links, launch actions and the new-video
 * badge. Each test repoints PreferencesStore at its own application and grants overlay permission
 * before building activities. Static helpers shared with MainScreensEntryTest read outcomes: idle
 * advances the main looper clock, pendingService reads the first scheduled job, and lastAction
 * reads the last app broadcast. Checks on the started-activity queue consume intents in order, so
 * a later read sees the next started activity.
 */
package com.rendavo.controlcenterios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rendavo.controlcenterios.activtities.ApprearanceActivity;
import com.rendavo.controlcenterios.activtities.AuthorActivity;
import com.rendavo.controlcenterios.activtities.DefaultApplicationActivity;
import com.rendavo.controlcenterios.activtities.FavoriteApplicationActivity;
import com.rendavo.controlcenterios.activtities.HomebarActivity;
import com.rendavo.controlcenterios.activtities.ListVideoActivity;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.activtities.NightModeSettingsActivity;
import com.rendavo.controlcenterios.activtities.PremiumActivity;
import com.rendavo.controlcenterios.activtities.ScreenRecordedSettingActivity;
import com.rendavo.controlcenterios.activtities.SplashActivity;
import com.rendavo.controlcenterios.dialog.ConfirmDialog;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.TopMainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Splash and main settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * Action of the app's own broadcasts; lastAction ignores any last broadcast with a different
     * action.
     */
    static final String ACTION = "com.rendavo.controlcenterios.ACTION";
    Application app;

    /** PreferencesStore keeps its first SharedPreferences for the whole JVM: point it at this test's. */
    static void freshPreferences(Application app) {
        ReflectionHelpers.setStaticField(PreferencesStore.class, "preferencesFuture", null);
        PreferencesStore.init(app);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        freshPreferences(app);
        ShadowSettings.setCanDrawOverlays(true);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; idle(0)
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when no activity was started; each call removes the intent it returns, so
        // repeated calls walk through starts in order.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String pendingService(Application app) {
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Only the first pending job is read, so callers cancel or expect a single job; returns
        // null when none is scheduled.
        return jobs.isEmpty() ? null : jobs.get(0).getService().getClassName();
    }

    /** The value of the last app broadcast (".ACTION" extra of the package_app action). */
    static String lastAction(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast counts: if a different action was sent after the app
        // broadcast, the result is null.
        Intent last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
        return last == null || !ACTION.equals(last.getAction()) ? null : last.getStringExtra(".ACTION");
    }

    MainActivity main(Intent intent) {
        // setup runs create, start and resume, so MainActivity's startup effects such as dialogs
        // or job scheduling have happened on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity main() {
        return main(new Intent(app, MainActivity.class));
    }

    @Test
    public void splashCreatesSettingsAndOpensMainWhenTheAdNeverLoads() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splash creates settings on first run with the control center turned on.
        assertTrue(ControlCenterSettings.load().isTurnOn());
        // The ad never loads: nothing has started at 4400 ms, and MainActivity has started once
        // the clock reaches 4500 ms.
        idle(4400);
        assertNull(nextStarted());
        idle(100);
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(splash.isFinishing());
    }

    // Settings stored without a favourites list (an earlier version's) fall back to the defaults.
    @Test
    public void splashResetsStoredSettingsWithoutFavourites() {
        ControlCenterSettings stored = ControlCenterSettings.loadOrCreate(app);
        // A null favourites list is saved to stand for older settings.
        stored.setAppFavorite(null);
        stored.save();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Splash replaces such settings with defaults, which hold four favourite apps.
        assertEquals(4, ControlCenterSettings.load().getAppFavorite().size());
    }

    @Test
    public void splashOfABuyerWaitsOnlyTheShortTime() {
        ControlCenterSettings settings = ControlCenterSettings.loadOrCreate(app);
        settings.setPurchase(true);
        settings.save();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // For a buyer MainActivity has started within 2200 ms, well before the 4500 ms wait above.
        idle(2200);
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void withoutOverlayPermissionTurningOnAsksForItAndDecliningTurnsOff() {
        ShadowSettings.setCanDrawOverlays(false);
        // With the switch on and no overlay permission, MainActivity shows a ConfirmDialog during
        // setup.
        MainActivity activity = main();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        // OK opens the overlay permission settings for this package, and no service job is
        // scheduled.
        dialog.findViewById(R.id.txt_ok).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(pendingService(app));

        ((Switch) activity.findViewById(R.id.switch_turn_on)).setChecked(false);
        ((Switch) activity.findViewById(R.id.switch_turn_on)).setChecked(true);
        dialog = ShadowDialog.getLatestDialog();
        // Cancelling the prompt unchecks the switch and saves turnOn as false.
        dialog.findViewById(R.id.txt_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(((Switch) activity.findViewById(R.id.switch_turn_on)).isChecked());
        assertFalse(ControlCenterSettings.load().isTurnOn());
    }

    @Test
    public void turnOffStopsBothServicesAndTurnOnSchedulesTheChosenOneWithTheHint() {
        MainActivity activity = main();
        Switch turnOn = activity.findViewById(R.id.switch_turn_on);
        // The hint is opened before turning on, so its hand and top hint views are expected
        // visible after the switch is turned back on.
        activity.findViewById(R.id.btn_hint).performClick();
        // Cleared so that lastAction reflects only the turn-off broadcast.
        shadowOf(app).clearBroadcastIntents();
        turnOn.setChecked(false);
        assertFalse(ControlCenterSettings.load().isTurnOn());
        assertEquals("ACTION_STOP_JOB_SEVICE", lastAction(app));
        // Turning off stops MainService first and then TopMainService, the order the
        // stopped-service queue is read in.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TopMainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Jobs scheduled while opening the screen are cancelled so the pending job seen next comes
        // from turning on.
        app.getSystemService(JobScheduler.class).cancelAll();
        turnOn.setChecked(true);
        assertTrue(ControlCenterSettings.load().isTurnOn());
        assertEquals(TopMainService.class.getName(), pendingService(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_hand).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_top_hint).getVisibility());
    }

    @Test
    public void styleSwitchRestartsTheMatchingServiceAndSwapsTheRows() {
        MainActivity activity = main();
        // Opening the screen with default settings already schedules TopMainService, the top-right
        // style.
        assertEquals(TopMainService.class.getName(), pendingService(app));
        ((Switch) activity.findViewById(R.id.switch_new_style)).setChecked(false);
        assertFalse(ControlCenterSettings.load().isTopRight());
        // Old style schedules MainService, hides the sensitivity row and shows the home-indicator
        // row.
        assertEquals(MainService.class.getName(), pendingService(app));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_sensitive).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_home_indicator).getVisibility());

        ((Switch) activity.findViewById(R.id.switch_new_style)).setChecked(true);
        assertEquals(TopMainService.class.getName(), pendingService(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_sensitive).getVisibility());
    }

    @Test
    public void vibrationSwitchSavesAndTellsTheService() {
        Switch vibration = main().findViewById(R.id.switch_vibration);
        // Flips whatever the current state is, so the test holds for either default.
        boolean wanted = !vibration.isChecked();
        vibration.setChecked(wanted);
        assertEquals(wanted, ControlCenterSettings.load().isVibrationWhenClickHomeButton());
        assertEquals("UPDATE_VIBRATION", lastAction(app));
    }

    @Test
    public void sensitivityDialogSavesTheChosenLevel() {
        MainActivity activity = main();
        activity.findViewById(R.id.rl_sensitive).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 2 is saved as sensitivity 0.75f and labelled "High" once OK is tapped.
        shadowOf(dialog.getListView()).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work after OK before the saved value and label are read.
        idle(0);
        assertEquals(0.75f, ControlCenterSettings.load().getSensitive(), 0f);
        assertEquals("High", ((TextView) activity.findViewById(R.id.txt_des_sensitive)).getText().toString());
    }

    @Test
    public void languageDialogSwitchesTheLocale() {
        Locale before = Locale.getDefault();
        try {
            main().findViewById(R.id.rl_language).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The last listed language is picked so the locale is sure to change from the current
            // one.
            int last = dialog.getListView().getCount() - 1;
            String name = dialog.getListView().getItemAtPosition(last).toString();
            shadowOf(dialog.getListView()).performItemClick(last);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            Locale chosen = Locale.getDefault();
            assertFalse(chosen.getLanguage().equals(before.getLanguage()));
            // The chosen item's text must match the new default locale's own display name,
            // compared in lower case in that locale.
            assertEquals(name.toLowerCase(chosen), chosen.getDisplayName(chosen).toLowerCase(chosen));
        } finally {
            // Restores the JVM default locale so later tests are not run in the chosen language.
            Locale.setDefault(before);
        }
    }

    /** A device whose system assets have no Portuguese. */
    @Implements(AssetManager.class)
    public static class NoPortugueseAssets extends ShadowArscAssetManager14 {
        @Implementation(minSdk = 34)
        protected static String[] nativeGetLocales(long ptr, boolean excludeSystem) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
            // remove would throw.
            List<String> locales = new ArrayList<>(Arrays.asList(ShadowArscAssetManager14.nativeGetLocales(ptr, excludeSystem)));
            // Drops "pt" from the locales the system assets report, on SDK 34 and up only.
            locales.remove("pt");
            return locales.toArray(new String[0]);
        }
    }

    // A language dropped from before the current one leaves the current one selected, and OK keeps it.
    @Test
    @Config(qualifiers = "ja", shadows = NoPortugueseAssets.class)
    public void languageDialogKeepsTheCurrentLanguageWhenAnEarlierOneIsMissing() {
        Locale before = Locale.getDefault();
        try {
            main().findViewById(R.id.rl_language).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Running under the "ja" qualifier, the checked item must still be the Japanese entry
            // although "pt" was removed from the list.
            assertEquals("日本語", dialog.getListView().getItemAtPosition(dialog.getListView().getCheckedItemPosition()));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            assertEquals("ja", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void everyRowOpensItsScreen() {
        MainActivity activity = main();
        // rows and screens are parallel arrays: clicking rows[i] must start screens[i], and both
        // premium image and text lead to PremiumActivity.
        int[] rows = {R.id.rl_recent, R.id.rl_custom, R.id.rl_night_mode, R.id.rl_video, R.id.rl_music_application,
                R.id.rl_home_indicator, R.id.rl_screen_recorded, R.id.rl_about, R.id.img_premium, R.id.txt_premium};
        Class<?>[] screens = {FavoriteApplicationActivity.class, ApprearanceActivity.class,
                NightModeSettingsActivity.class, ListVideoActivity.class, DefaultApplicationActivity.class,
                HomebarActivity.class, ScreenRecordedSettingActivity.class, AuthorActivity.class,
                PremiumActivity.class, PremiumActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted());
        }
    }

    @Test
    public void promotedAppsOpenWhenInstalledElseTheirStorePage() {
        // Installs the QR code app with a launcher activity so its launch intent resolves and
        // rl_qr starts it directly.
        String qr = app.getString(R.string.package_qr_code);
        PackageInfo info = new PackageInfo();
        info.packageName = qr;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(qr, qr + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        MainActivity activity = main();
        activity.findViewById(R.id.rl_qr).performClick();
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        // These three packages are not installed, so each row opens its store page through a
        // market URI instead.
        int[] rows = {R.id.rl_assistive_touch, R.id.rl_ct_a_assistive_touch, R.id.rl_fa_screen_recorder};
        int[] packages = {R.string.package_assistive_touch, R.string.package_ct_a_a, R.string.package_fa_screen_recorder};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + app.getString(packages[i]), store.getDataString());
        }
    }

    // Without a store app the install row falls back to the store's web page in the browser.
    @Test
    public void withoutAStoreAppTheInstallRowOpensTheStoreWebsite() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // A browser activity for https VIEW intents is registered, with no activity for market
        // URIs.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // market link fails and the row falls back to the https store page.
        shadowOf(app).checkActivities(true);
        main().findViewById(R.id.rl_assistive_touch).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getString(R.string.package_assistive_touch),
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateOpensTheStoreAndUninstallAsksToDeleteTheApp() {
        MainActivity activity = main();
        activity.findViewById(R.id.rl_rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.rl_uninstall).performClick();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }

    @Test
    public void launchActionsHandOffToTheirScreens() {
        // A "CAMERA" launch action is passed on to DefaultApplicationActivity with the same
        // action.
        main(new Intent(app, MainActivity.class).setAction("CAMERA"));
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(DefaultApplicationActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("CAMERA", camera.getAction());
        // The notification-permission intent makes MainActivity open the notification listener
        // settings.
        main(MainActivity.createNotificationPermissionIntent(app));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        // The ListVideoActivity extra set to true hands off straight to ListVideoActivity.
        main(new Intent(app, MainActivity.class).putExtra("ListVideoActivity", true));
        assertEquals(ListVideoActivity.class.getName(), nextStarted());
    }

    @Test
    public void newVideoBadgeFollowsTheFlag() {
        // The flag is read when the activity is built, so each new main() shows the value stored
        // before it.
        PreferencesStore.putValue("HAS_NEW_SCREEN_RECORDING_VIDEO", true);
        MainActivity activity = main();
        // A set flag selects the video row and shows the new-video badge; a cleared flag unselects
        // the row and hides the badge.
        assertTrue(activity.findViewById(R.id.rl_video).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_item_new_video).getVisibility());
        PreferencesStore.putValue("HAS_NEW_SCREEN_RECORDING_VIDEO", false);
        activity = main();
        assertFalse(activity.findViewById(R.id.rl_video).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_item_new_video).getVisibility());
    }
}
