/*
 * Robolectric tests drive TopMainService the way the app starts it: scheduleJob, then onStartJob
 * with hand-built JobParameters. They then act through touches on its root view, clicks on panel
 * tiles, the app's command broadcast and system broadcasts. They check window parameters, system
 * settings, notifications and started activities or services. Static service fields and
 * PreferencesStore persist between tests, so setUp resets them first. The media projection and
 * media session binders are dynamic proxies that record calls. Steps advance the paused main
 * looper by fixed virtual delays so that animations and posted work finish before each assertion.
 */
package com.rendavo.controlcenterios.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaCommunicationManager;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.activtities.PermissionActivity;
import com.rendavo.controlcenterios.activtities.RateActivity;
import com.rendavo.controlcenterios.activtities.RecordingScreenActivity;
import com.rendavo.controlcenterios.activtities.ScreenShotActivity;
import com.rendavo.controlcenterios.activtities.ShowActivity;
import com.rendavo.controlcenterios.activtities.SplashActivity;
import com.rendavo.controlcenterios.customviews.BrightnessLayout;
import com.rendavo.controlcenterios.model.AppSlot;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.VideoEncoder;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * TopMainService, the top-right overlay, started as the app starts it (scheduleJob, then the job
 * runs) and driven through its real views, its command broadcast and the system broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class TopMainServiceTest {
    /**
     * The Robolectric application, fetched again for each test in setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // PreferencesStore is static and outlives a test: start each test from the defaults.
        PreferencesStore.putValue("SAVED_DATA", "");
        // The rate-prompt tests depend on these starting values: not rated yet, a count of 0, and
        // no pending recording video.
        PreferencesStore.putValue("VIDEO_ENCODER", "");
        PreferencesStore.putValue("OPEN_RATE_ME", true);
        PreferencesStore.putValue("OPEN_RATE_ME_COUNT", 0);
        PreferencesStore.putValue("MORE_THAN_COUNT", 5L);
        PreferencesStore.putValue("HAS_NEW_SCREEN_RECORDING_VIDEO", false);
        // Static fields on the services and RateActivity outlive a test. Without clearing them, a
        // recorder or running flag from an earlier test would leak in.
        TopMainService.serviceRunning = false;
        TopMainService.screenRecorder = null;
        MainService.nightShiftOn = false;
        RateActivity.isForeground = false;
        // Overlay drawing and WRITE_SETTINGS are granted for every test. Tests that need other
        // permissions grant or deny those themselves.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
    }

    private static void idle(long ms) {
        // Runs everything due on the main looper within the given virtual time, including
        // animation frames and delayed runnables, without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ControlCenterSettings settings() {
        // Loads the persisted settings anew on each call, so a test's edits must be saved before
        // the service is started or told to reload.
        return ControlCenterSettings.loadOrCreate(app);
    }

    /** Runs the job that scheduleJob put in the JobScheduler, as the system does. */
    private TopMainService runScheduledJob() throws Exception {
        // Id 1 is the job that scheduleJob leaves pending. It is only inspected here, and the
        // service is then built directly.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertNotNull(job);
        assertEquals(TopMainService.class.getName(), job.getService().getClassName());
        TopMainService service = Robolectric.buildService(TopMainService.class).create().get();
        // JobParameters has no public constructor. The declared constructor with the most
        // parameters is chosen.
        Constructor<?> c = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) {
            if (k.getParameterCount() > c.getParameterCount()) c = k;
        }
        Object[] args = new Object[c.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = c.getParameterTypes()[i];
            // Each parameter gets a neutral value: every int is 1, which covers the job id, plus
            // false, 0L, or null for any object.
            args[i] = t == int.class ? (Object) 1 : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : null;
        }
        c.setAccessible(true);
        service.onStartJob((JobParameters) c.newInstance(args));
        // Gives the service time to add its window and finish any setup it posted before the test
        // acts.
        idle(500);
        return service;
    }

    private TopMainService start() throws Exception {
        TopMainService.scheduleJob(app);
        return runScheduledJob();
    }

    private void send(String command) {
        // The command goes out on the app's package string plus ".ACTION", with the command itself
        // in the ".ACTION" extra. The 50 ms idle lets the registered receiver run.
        app.sendBroadcast(new Intent(app.getString(R.string.package_app) + ".ACTION").putExtra(".ACTION", command));
        idle(50);
    }

    private static void touch(View view, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // A single pointer at x 5, with down time equal to event time and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, y, 0));
    }

    /** Picks com.example.player as the media app and grants the listener access its sessions need. */
    private void chooseMediaAppWithListenerAccess() {
        // Enables NotificationListener as a notification listener in secure settings before the
        // media app is saved.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        ControlCenterSettings s = settings();
        s.setMediaApplication("com.example.player");
        s.save();
    }

    /** The pull-down gesture on the trigger strip (after any closing, which blocks drags for 700 ms). */
    private static void pullDown(TopMainService service) {
        // Waits out the 700 ms block and drags from y 5 to y 300, a 295 px pull. The final 500 ms
        // lets the opening animation finish.
        idle(700);
        touch(service.rootView, MotionEvent.ACTION_DOWN, 5);
        idle(20);
        touch(service.rootView, MotionEvent.ACTION_MOVE, 300);
        idle(20);
        touch(service.rootView, MotionEvent.ACTION_UP, 300);
        idle(500);
    }

    private static boolean isOpen(TopMainService service) {
        // Open means the window spans the full screen height and the controls are fully opaque.
        return service.windowParams.height == service.screenHeight && service.controlView.getAlpha() == 1f;
    }

    private static boolean isCollapsed(TopMainService service) {
        // Collapsed means the trigger strip is six status bars tall and the controls are
        // transparent. For example, a 24 px status bar gives a 144 px strip.
        return service.windowParams.height == 6 * QuickToggles.getStatusBarHeight(service)
                && service.controlView.getAlpha() == 0f;
    }

    private <T extends View> T view(TopMainService service, int id) {
        return service.rootView.findViewById(id);
    }

    private Intent nextActivity() {
        // Pops the next intent from the shadow's started-activity queue. Tests clear the queue
        // first so that older starts are not matched.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Plays the permission screen the tile opened: the user grants, it reports PERMISSON_GRANTED. */
    private void grantThroughPermissionActivity(String permission) {
        Intent started = nextActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(permission, started.getStringExtra("PERMISSION"));
        // The real PermissionActivity is built from the intent the tile started. The permission is
        // granted in the shadow before the result is reported, so later permission checks agree
        // with that result.
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, started).create().get();
        shadowOf(app).grantPermissions(permission);
        asking.onRequestPermissionsResult(10111, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
    }

    /** The MediaProjection consent result, as RecordingScreenActivity / ScreenShotActivity send it. */
    private Intent consent(String command, List<String> projectionCalls) throws Exception {
        // IMediaProjection is a hidden interface, so it is loaded by name and faked with a proxy
        // that logs each method it receives.
        Class<?> iface = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (p, m, a) -> {
            projectionCalls.add(m.getName());
            // asBinder returns the same Binder that carries the proxy, so the two point at each
            // other.
            if (m.getName().equals("asBinder")) return binder;
            Class<?> r = m.getReturnType();
            // Every other method returns true, 0 or null according to its return type.
            return r == boolean.class ? (Object) true : r == int.class ? (Object) 0 : null;
        });
        // Attaching the proxy lets queryLocalInterface on this binder return it within the same
        // process.
        binder.attachInterface((IInterface) projection, iface.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        // The consent reply goes out as the command broadcast, with the projection binder in the
        // extras and RESULT_OK as its result code.
        return new Intent(app.getString(R.string.package_app) + ".ACTION").putExtras(extras)
                .putExtra(".ACTION", command).putExtra("RESULT_CODE", Activity.RESULT_OK);
    }

    @Test
    public void showActivitySchedulesJobThatAddsTriggerStripAndNotification() throws Exception {
        // Only creating ShowActivity is needed: the job it leaves pending is what runScheduledJob
        // then runs.
        Robolectric.buildActivity(ShowActivity.class).create();
        TopMainService service = runScheduledJob();

        // The foreground notification uses id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) service.rootView.getLayoutParams();
        int bar = QuickToggles.getStatusBarHeight(app);
        assertEquals(6 * bar, lp.height);
        // The strip is half a status bar wide and sits at x = screenWidth - width, flush with the
        // right edge. For example, a 24 px bar gives 12 px at x = screenWidth - 12.
        assertEquals((int) (bar * 0.5f), lp.width);
        assertEquals(service.screenWidth - lp.width, lp.x);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // ShowActivity asks the new service to show itself a second after starting it.
        idle(600);
        assertTrue(isOpen(service));

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Close", n.actions[0].title.toString());
        // The first action, Close, hides the root view, zeroes its width and renames the action
        // Open. The second action starts SplashActivity.
        n.actions[0].actionIntent.send();
        idle(100);
        assertEquals(View.GONE, service.rootView.getVisibility());
        assertEquals(0, lp.width);
        assertEquals("Open", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
        n.actions[1].actionIntent.send();
        idle(100);
        assertEquals(SplashActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void controlCenterOffOrBottomStyleAddsNothingAndAndroid8HasItsChannel() throws Exception {
        // Covers two disabled setups: top-right off with the control center on, and top-right on
        // with it off. Neither may add a window, post a notification or mark itself running.
        for (boolean topRight : new boolean[]{false, true}) {
            ControlCenterSettings s = settings();
            s.setTopRight(topRight);
            s.setTurnOn(!topRight);
            s.save();
            TopMainService service = start();
            assertNull(service.rootView);
            assertNull(shadowOf(service).getLastForegroundNotification());
            assertFalse(TopMainService.serviceRunning);
        }

        ControlCenterSettings s = settings();
        s.setTopRight(true);
        s.setTurnOn(true);
        s.save();
        // The app's own signature permission that keeps its receivers private below API 33.
        shadowOf(app).grantPermissions(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        app.getSystemService(MediaCommunicationManager.class);   // made while the SDK is 35: it refuses older ones
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to O for this start and restored in finally, so later code sees the real
        // level again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        TopMainService service;
        try {
            service = start();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The channel is looked up by the id the foreground notification names.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pullDownOpensPanelAndBackScreenOffSwipeDownCloseIt() throws Exception {
        new ControlCenterSettings().resetToDefaults(app);   // slots 1-4 at their defaults
        ControlCenterSettings s = settings();
        // An extra AppSlot for this app is added in slot 5, so five slots show.
        s.getAppFavorite().add(new AppSlot(app.getPackageName(), R.id.rl_slot_5, "me"));
        s.save();
        TopMainService service = start();
        assertTrue(isCollapsed(service));

        pullDown(service);
        assertTrue(isOpen(service));
        assertTrue(view(service, R.id.rl_slot_5).isShown());
        // The qualifiers give a 720 x 1280 px screen (360 x 640 dp at 2 px per dp), and every
        // shown tile must fit within that window.
        PanelTiles.assertInsideWindow(service.rootView);
        PanelTiles.assertSlotWords(service.rootView, "QR code", "Calculator", "Camera", "Note", "Control Center");
        // Back key, screen-off broadcast and the ACTION_SWIPE_DOWN command are three separate ways
        // to close the panel, and each must leave it collapsed.
        service.rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(500);
        assertTrue(isCollapsed(service));

        pullDown(service);
        assertTrue(isOpen(service));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(500);
        assertTrue(isCollapsed(service));

        pullDown(service);
        send("ACTION_SWIPE_DOWN");
        idle(500);
        assertTrue(isCollapsed(service));
    }

    @Test
    public void shortPullOnStripDoesNotOpenPanel() throws Exception {
        TopMainService service = start();
        // The drag goes from y 5 to 20, only 15 px, against 295 px in pullDown, and must leave the
        // panel collapsed.
        touch(service.rootView, MotionEvent.ACTION_DOWN, 5);
        idle(20);
        touch(service.rootView, MotionEvent.ACTION_MOVE, 20);
        idle(20);
        touch(service.rootView, MotionEvent.ACTION_UP, 20);
        idle(500);
        assertTrue(isCollapsed(service));
    }

    @Test
    public void commandReceiverActsOnEveryCommand() throws Exception {
        TopMainService service = start();

        send("ACTION_SHOW");
        idle(500);
        assertTrue(isOpen(service));

        // The first SHOW_OR_HIDE hides the whole root view. The second shows it again as the
        // collapsed strip, not as the open panel.
        send("SHOW_OR_HIDE");
        assertEquals(View.GONE, service.rootView.getVisibility());
        send("SHOW_OR_HIDE");
        idle(500);
        assertEquals(View.VISIBLE, service.rootView.getVisibility());
        assertTrue(isCollapsed(service));

        send("SETTING");
        assertEquals(SplashActivity.class.getName(), nextActivity().getComponent().getClassName());

        ControlCenterSettings s = settings();
        // The favorites are replaced by a list holding only slot 5, so after UPDATE_FAVORITE slot
        // 1 turns invisible.
        s.setAppFavorite(new ArrayList<>(Collections.singletonList(new AppSlot(app.getPackageName(), R.id.rl_slot_5, "me"))));
        s.getBackground().setImageIos(false);
        s.getBackground().setUseBackgroundColor(true);
        s.getBackground().setGradient(false);
        s.getBackground().setBackgroundColor(Color.RED);
        s.setMediaApplication("com.example.player");
        s.save();
        send("UPDATE_FAVORITE");
        assertEquals(View.INVISIBLE, view(service, R.id.rl_slot_1).getVisibility());
        assertEquals(View.VISIBLE, view(service, R.id.rl_slot_5).getVisibility());
        send("UPDATE_NEW_DATA");
        // UPDATE_NEW_DATA applies the saved plain red background without gradient or image.
        assertEquals(Color.RED, ((ColorDrawable) service.backgroundView.getBackground()).getColor());
        for (String reload : new String[]{"UPDATE_HOME_BAR", "UPDATE_VIBRATION", "DEFAULT_APPLICATION", "UPDATE_NIGHT_MODE"}) {
            ControlCenterSettings before = service.settingsStore;
            send(reload);
            // Each of these commands must replace settingsStore with a new object that carries the
            // saved media app. The command name serves as the failure message.
            assertNotSame(reload, before, service.settingsStore);
            assertEquals("com.example.player", service.settingsStore.getMediaApplication());
        }

        // The night mode tile selects itself and starts NightModeService. NIGHT_MODE_NOT_START
        // must then unselect it.
        view(service, R.id.rl_night_mode).performClick();
        assertTrue(view(service, R.id.rl_night_mode).isSelected());
        assertEquals(NightModeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        send("NIGHT_MODE_NOT_START");
        assertFalse(view(service, R.id.rl_night_mode).isSelected());

        List<String> projectionCalls = new ArrayList<>();
        // A consent reply for START_SCREEN_SHOT must call start on the projection and vibrate for
        // 50 ms.
        app.sendBroadcast(consent("START_SCREEN_SHOT", projectionCalls));
        idle(300);
        assertTrue(projectionCalls.contains("start"));
        assertEquals(50, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // STOP_SCREEN_SHOT hands the saved path to ScreenShotService through its static imagePath
        // and starts that service.
        app.sendBroadcast(new Intent(app.getString(R.string.package_app) + ".ACTION")
                .putExtra(".ACTION", "STOP_SCREEN_SHOT").putExtra("SCREEN_SHOT_PATH", "/sdcard/shot.png"));
        idle(50);
        assertEquals("/sdcard/shot.png", ScreenShotService.imagePath);
        assertEquals(ScreenShotService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // ACTION_STOP_JOB_SEVICE, spelled as the service expects it, finishes the job.
        send("ACTION_STOP_JOB_SEVICE");
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void commandsAreIgnoredOnceTopRightIsTurnedOff() throws Exception {
        TopMainService service = start();
        ControlCenterSettings s = settings();
        s.setTopRight(false);
        s.save();
        // Once top-right is saved off, neither UPDATE_NEW_DATA nor ACTION_SHOW may open the panel.
        send("UPDATE_NEW_DATA");
        send("ACTION_SHOW");
        idle(500);
        assertTrue(isCollapsed(service));
    }

    @Test
    public void tilesChangeDeviceStateAndShowIt() throws Exception {
        TopMainService service = start();
        pullDown(service);

        view(service, R.id.rl_rotation).performClick();
        // The rotation tile writes ACCELEROMETER_ROTATION 1 and shows itself selected.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertTrue(view(service, R.id.rl_rotation).isSelected());

        // Notification policy access is granted first. The vibration tile then sets the priority
        // interruption filter.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        view(service, R.id.rl_vibration).performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
        assertTrue(view(service, R.id.rl_vibration).isSelected());

        // Wi-Fi and airplane mode taps, and a long press on Bluetooth, each open the matching
        // system settings screen.
        shadowOf(app).clearNextStartedActivities();
        view(service, R.id.rl_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
        view(service, R.id.rl_airmode).performClick();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextActivity().getAction());
        view(service, R.id.rl_bluetooth).performLongClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void permissionTilesFinishTheTapOnceGranted() throws Exception {
        TopMainService service = start();
        // The legacy Bluetooth, location and camera permissions are denied so that each tile must
        // ask for them. BLUETOOTH_CONNECT stays granted.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).clearNextStartedActivities();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The prior adapter state is recorded so the toggle can be checked whatever state it
        // started in.
        boolean bluetoothWasOn = adapter.isEnabled();
        view(service, R.id.rl_bluetooth).performClick();
        // Bluetooth asks for BLUETOOTH, then BLUETOOTH_ADMIN, on two permission screens in that
        // order. Only after both does the tap toggle the adapter.
        grantThroughPermissionActivity(Manifest.permission.BLUETOOTH);
        grantThroughPermissionActivity(Manifest.permission.BLUETOOTH_ADMIN);
        assertEquals(!bluetoothWasOn, adapter.isEnabled());
        assertEquals(!bluetoothWasOn, view(service, R.id.rl_bluetooth).isSelected());

        // The hotspot is switched by the companion app's receiver, which gets an explicit broadcast.
        ComponentName companion = new ComponentName("com.rendavo.turnoffscreen", "com.rendavo.turnoffscreen.Hotspot");
        // Registering the receiver and its filter lets the explicit broadcast resolve to it.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(companion);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(companion, new IntentFilter(app.getString(R.string.intent_action_turnon)));
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        view(service, R.id.rl_mobile_hotspot).performClick();
        grantThroughPermissionActivity(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean sent = false;
        // Scans every broadcast sent for one addressed to the companion receiver with the turn-on
        // action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent |= companion.equals(i.getComponent()) && app.getString(R.string.intent_action_turnon).equals(i.getAction());
        }
        assertTrue(sent);

        // Camera "0" must exist before the flashlight tap can turn on its torch.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        view(service, R.id.rl_flashlight).performClick();
        grantThroughPermissionActivity(Manifest.permission.CAMERA);
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        assertTrue(view(service, R.id.rl_flashlight).isSelected());
    }

    @Test
    public void lockScreenAndQrCodeOpenCompanionAppOrItsStorePage() throws Exception {
        TopMainService service = start();
        pullDown(service);
        shadowOf(app).clearNextStartedActivities();

        view(service, R.id.rl_look).performClick();
        // With the companion app absent, the lock tile shows a dialog whose OK button opens the
        // store page.
        view(service, R.id.txt_ok).performClick();
        assertEquals("market://details?id=" + app.getString(R.string.package_turn_off_screen), nextActivity().getDataString());

        pullDown(service);
        view(service, R.id.rl_slot_1).performClick();   // the default QR_CODE slot
        view(service, R.id.txt_ok).performClick();
        assertEquals("market://details?id=" + app.getString(R.string.package_qr_code), nextActivity().getDataString());

        PackageInfo companion = new PackageInfo();
        companion.packageName = app.getString(R.string.package_turn_off_screen);
        // Once the companion package is installed, the same tile launches its main activity
        // instead of the dialog.
        shadowOf(app.getPackageManager()).installPackage(companion);
        pullDown(service);
        view(service, R.id.rl_look).performClick();
        Intent launch = nextActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(companion.packageName, launch.getComponent().getPackageName());
    }

    @Test
    public void favouriteSlotsOpenTheChosenAppOrAction() throws Exception {
        ControlCenterSettings s = settings();
        List<AppSlot> slots = s.getAppFavorite();
        // Slot 8 holds this app's own package. Tapping it starts SplashActivity.
        slots.add(new AppSlot(app.getPackageName(), R.id.rl_slot_8, "me"));
        s.setAppFavorite(slots);
        s.save();
        TopMainService service = start();
        pullDown(service);
        shadowOf(app).clearNextStartedActivities();

        view(service, R.id.rl_slot_2).performClick();   // the default CALCULATOR slot
        Intent calculator = nextActivity();
        assertEquals(MainActivity.class.getName(), calculator.getComponent().getClassName());
        // The calculator slot opens MainActivity with the action CALCULATOR.
        assertEquals("CALCULATOR", calculator.getAction());
        view(service, R.id.rl_slot_8).performClick();
        assertEquals(SplashActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void recordTileCountsDownThenRecordsUntilSecondTap() throws Exception {
        VideoEncoder encoder = VideoEncoder.load();
        // The encoder's test-pending flag is cleared and saved before the service starts.
        encoder.setTestPending(false);
        encoder.save();
        ControlCenterSettings s = settings();
        s.getVideoSettings().setEnableCountdown(true);
        s.save();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        TopMainService service = start();
        pullDown(service);
        shadowOf(app).clearNextStartedActivities();

        View tile = view(service, R.id.rl_record_screen);
        TextView count = view(service, R.id.txt_timeout_screen_recorder);
        // With the countdown on, the tap shows 3, then 2, then 1, one second apart. The consent
        // screen starts only after the third second, with the START_RECORD_SCREEN_TOP_RIGHT
        // command.
        tile.performClick();
        assertEquals("3", count.getText().toString());
        idle(1000);
        assertEquals("2", count.getText().toString());
        idle(1000);
        assertEquals("1", count.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1000);
        Intent consentScreen = nextActivity();
        assertEquals(RecordingScreenActivity.class.getName(), consentScreen.getComponent().getClassName());
        assertEquals("START_RECORD_SCREEN_TOP_RIGHT", consentScreen.getStringExtra(".ACTION"));

        // The consent reply carrying that command creates the static screenRecorder.
        app.sendBroadcast(consent("START_RECORD_SCREEN_TOP_RIGHT", new ArrayList<>()));
        idle(100);
        assertNotNull(TopMainService.screenRecorder);
        pullDown(service);
        assertTrue(tile.isSelected());
        // A second tap stops recording: the recorder is cleared, the tile unselects, the new-video
        // flag is set and a notification titled screen_recorder is posted.
        tile.performClick();
        assertNull(TopMainService.screenRecorder);
        assertFalse(tile.isSelected());
        assertTrue(QuickToggles.hasNewScreenRecordingVideo());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> app.getString(R.string.screen_recorder).equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void recordWithoutCountdownAndScreenshotOpenTheirConsentAtOnce() throws Exception {
        VideoEncoder encoder = VideoEncoder.load();
        encoder.setTestPending(false);
        encoder.save();
        ControlCenterSettings s = settings();
        s.getVideoSettings().setEnableCountdown(false);
        s.save();
        TopMainService service = start();
        pullDown(service);
        shadowOf(app).clearNextStartedActivities();

        view(service, R.id.rl_record_screen).performClick();
        assertEquals(RecordingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        pullDown(service);
        view(service, R.id.rl_screen_shot).performClick();
        idle(400);
        assertEquals(ScreenShotActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void slidersAndTheirPanelsSetSystemValues() throws Exception {
        TopMainService service = start();
        // Opening sets the sliders from code: adaptive brightness stays on.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // A manual brightness of 77 is stored before opening.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        pullDown(service);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        AudioManager audio = app.getSystemService(AudioManager.class);

        ((SeekBar) view(service, R.id.seekbar_brightness)).setProgress(200);
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        ((SeekBar) view(service, R.id.seekbar_volumn)).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Holding a slider for 350 ms adds a BrightnessLayout panel as a direct child of the root,
        // found by scanning the root's children.
        touch(view(service, R.id.seekbar_brightness), MotionEvent.ACTION_DOWN, 50);
        idle(350);
        BrightnessLayout panel = null;
        for (int i = 0; i < ((android.view.ViewGroup) service.rootView).getChildCount(); i++) {
            View child = ((android.view.ViewGroup) service.rootView).getChildAt(i);
            if (child instanceof BrightnessLayout) panel = (BrightnessLayout) child;
        }
        assertNotNull(panel);
        // Brightness mode is set to manual so that imageView4 must switch it to automatic and
        // select the auto icon.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        panel.findViewById(R.id.imageView4).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(panel.getImgAutoBrightness().isSelected());
        // imageView3 sets MainService.nightShiftOn and starts NightModeService.
        panel.findViewById(R.id.imageView3).performClick();
        assertTrue(MainService.nightShiftOn);
        assertEquals(NightModeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        panel.findViewById(R.id.layout_main).performClick();

        // Holding the volume slider shows separate ring and alarm sliders, each writing its own
        // stream.
        touch(view(service, R.id.seekbar_volumn), MotionEvent.ACTION_DOWN, 50);
        idle(350);
        ((SeekBar) view(service, R.id.seekbar_volumn_call)).setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        ((SeekBar) view(service, R.id.seekbar_volumn_alarm)).setProgress(4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        pullDown(service);
        view(service, R.id.rl_screen_timeout).performClick();
        // Choosing 1m writes 60000 ms, removes the chooser so txt_1m is gone, and relabels the
        // tile with "1" and the minute string.
        view(service, R.id.txt_1m).performClick();
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertNull(view(service, R.id.txt_1m));
        assertEquals(app.getString(R.string.screen_timeout) + "\n1 " + app.getString(R.string.str_minute),
                ((TextView) view(service, R.id.txt_screen_timeout)).getText().toString());
    }

    /** The player app's side of its media session: records the media keys it gets. */
    private static MediaSession.Token playerSession(List<Integer> keys) {
        // Fakes the player app's session controller with a proxy bound to its own Binder.
        Binder binder = new Binder();
        ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (p, m, a) -> {
                    if (m.getName().equals("asBinder")) return binder;
                    // Only ACTION_DOWN events are recorded, so a down-and-up press counts once.
                    if (m.getName().equals("sendMediaButton") && ((KeyEvent) a[1]).getAction() == KeyEvent.ACTION_DOWN) {
                        keys.add(((KeyEvent) a[1]).getKeyCode());
                    }
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) true : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                });
        // The token carries this process's uid.
        return new MediaSession.Token(Process.myUid(), session);
    }

    @Test
    public void musicCardFollowsTheActiveSessionThroughNotificationListener() throws Exception {
        chooseMediaAppWithListenerAccess();
        List<Integer> keys = new ArrayList<>();
        MediaController player = new MediaController(app, playerSession(keys));
        shadowOf(player).setPackageName("com.example.player");
        // Position 65000 ms is 65 s, that is 1 min 5 s, which the card shows as " 1:05" after it
        // is tapped.
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 65_000, 1f).build());
        shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song A").build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);

        TopMainService service = start();
        pullDown(service);
        assertEquals("Song A", ((TextView) view(service, R.id.txt_name)).getText().toString());
        view(service, R.id.ct_music_player).performClick();
        assertEquals(" 1:05", ((TextView) view(service, R.id.txt_music_controller_duration)).getText().toString());
        view(service, R.id.img_pause).performClick();
        view(service, R.id.img_next).performClick();
        view(service, R.id.img_previous).performClick();
        // Pause, next and previous must arrive as these three key codes, in this order.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), keys);

        // A metadata-change callback from the session must update the title shown on the card.
        shadowOf(player).executeOnMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song B").build());
        idle(100);
        assertEquals("Song B", ((TextView) view(service, R.id.txt_name)).getText().toString());
    }

    // A media app chosen but nothing playing: each opening looks for sessions again, with one listener kept.
    @Test
    public void sessionsListenerStaysSingleAcrossOpeningsAndGoesOnDestroy() throws Exception {
        chooseMediaAppWithListenerAccess();
        TopMainService service = start();
        // Three open-and-close cycles, each waiting 1100 ms open.
        for (int i = 0; i < 3; i++) {
            send("ACTION_SHOW");
            idle(1100);
            send("ACTION_SWIPE_DOWN");
            idle(500);
        }
        Set<?> listeners = ReflectionHelpers.getStaticField(ShadowMediaSessionManager.class, "listeners");
        // The shadow's static set holds active-session listeners. It must hold one after three
        // openings and none after onDestroy.
        assertEquals(1, listeners.size());
        service.onDestroy();
        assertTrue(listeners.isEmpty());
    }

    @Test
    public void ratePromptOpensOnTheFifthOpening() throws Exception {
        TopMainService service = start();
        shadowOf(app).clearNextStartedActivities();
        // No activity may start before any of the five openings. After the fifth, RateActivity
        // starts with the action OPEN_RATE_ME.
        for (int i = 1; i <= 5; i++) {
            assertNull(shadowOf(app).getNextStartedActivity());
            send("ACTION_SHOW");
            idle(1100);
            send("ACTION_SWIPE_DOWN");
            idle(500);
        }
        Intent rate = nextActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("OPEN_RATE_ME", rate.getAction());
    }

    @Test
    public void ratePromptStaysAwayWhenRatedOrShownOften() throws Exception {
        TopMainService service = start();
        shadowOf(app).clearNextStartedActivities();
        // Six openings run with the prompt marked off. Then six more run with it back on but the
        // count at 15. Neither round may start RateActivity.
        PreferencesStore.putValue("OPEN_RATE_ME", false);
        for (int i = 0; i < 6; i++) {
            send("ACTION_SHOW");
            idle(1100);
        }
        PreferencesStore.putValue("OPEN_RATE_ME", true);
        PreferencesStore.putValue("OPEN_RATE_ME_COUNT", 15);
        for (int i = 0; i < 6; i++) {
            send("ACTION_SHOW");
            idle(1100);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        // refreshCount of at least 12 confirms that all twelve openings ran.
        assertTrue(service.refreshCount >= 12);
    }
}
