/*
 * Drives MainService the way the app starts and uses it. The start helper schedules job 1, builds
 * the service by hand and takes the last view added to the shadow window manager as root; the
 * layout params of root stand for the overlay window. Tests act on root with synthesized touches,
 * clicks and key events, and on the service with broadcasts to the app's .ACTION receiver, whose
 * ".ACTION" extra names a command. Time moves only through idle, which runs the paused main looper
 * for simulated milliseconds. Results are read back from Robolectric shadows: started activities
 * and services, broadcasts, notifications, system settings, and audio, camera and vibrator state.
 */
package com.rendavo.controlcenterios.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.activtities.PermissionActivity;
import com.rendavo.controlcenterios.activtities.RateActivity;
import com.rendavo.controlcenterios.activtities.RecordingScreenActivity;
import com.rendavo.controlcenterios.activtities.ScreenShotActivity;
import com.rendavo.controlcenterios.activtities.SplashActivity;
import com.rendavo.controlcenterios.customviews.BrightnessLayout;
import com.rendavo.controlcenterios.customviews.PillView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * MainService, the bottom control center: started as the app starts it (MainService.scheduleJob,
 * then the job's service), driven through its window, its command broadcasts and its tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainServiceTest {
    /**
     * app is set in setUp; svc, root and height are set only by start, so helpers that touch them
     * need start to have run first.
     */
    Application app;
    MainService svc;
    View root;
    /**
     * Pixel screen height reported by the service; the bottom strip window and the open and closed
     * checks are measured against it.
     */
    int height;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted before any service is built, because each service is
        // created after setUp.
        ShadowSettings.setCanDrawOverlays(true);
        // These are statics on MainService and outlive each test's service, so a night-mode flag
        // or recorder left by one test would leak into the next without this reset.
        MainService.nightShiftOn = false;
        MainService.screenRecorder = null;
    }

    // Job 1: the job starts the foreground overlay, with the home-bar pill and a working notification.
    @Test
    public void scheduledJobStartsForegroundOverlayWithPillAndNotification() throws Exception {
        ControlCenterSettings s = settings(true, false);
        s.setHomeBarWidth(120);
        s.setHomeBarColor(Color.RED);
        s.save();
        start();

        // The service must be in the foreground under notification id 2; its first action is
        // labelled close while the overlay is shown.
        assertEquals(2, shadowOf(svc).getLastForegroundNotificationId());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(app.getString(R.string.close), n.actions[0].title.toString());
        PillView pill = child(PillView.class);
        assertEquals(120, pill.getLayoutParams().width);
        // The pill is drawn at its own 120 px width and the home-bar height; pixel (60, 1) is the
        // horizontal middle, one row down, where the fill colour must show.
        Bitmap b = Bitmap.createBitmap(120, s.getHomeBarHeight(), Bitmap.Config.ARGB_8888);
        pill.draw(new Canvas(b));
        assertEquals(Color.RED, b.getPixel(60, 1));
        // The window is the touch strip at the bottom edge, as high as the home bar.
        assertEquals(s.getHomeBarHeight(), window().height);
        assertEquals(height - s.getHomeBarHeight(), window().y);

        // Sending the first action hides the overlay: the window width drops to 0, and the
        // notification is reposted with an open action in the first place.
        n.actions[0].actionIntent.send();
        idle(100);
        assertEquals(0, window().width);
        Notification hidden = shadowOf(svc).getLastForegroundNotification();
        assertEquals(app.getString(R.string.open), hidden.actions[0].title.toString());
        hidden.actions[0].actionIntent.send();
        // A full second lets the reopen finish before width and root visibility are checked.
        idle(1000);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window().width);
        assertEquals(View.VISIBLE, root.getVisibility());

        // n is still the first notification; its second action opens the app at the splash screen.
        n.actions[1].actionIntent.send();
        idle(100);
        assertEquals(SplashActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    // Job 1, its guard and the Android 8.0 channel: nothing when off or top-right; API 26 has its channel.
    @Test
    public void addsNothingWhenOffOrTopRightAndCreatesTheChannelOnAndroid8() {
        // A service created with the switch off, or with it on but set to the top-right corner,
        // posts no foreground notification, and neither adds a window.
        settings(false, false);
        MainService off = Robolectric.buildService(MainService.class).create().get();
        settings(true, true);
        MainService topRight = Robolectric.buildService(MainService.class).create().get();
        assertNull(shadowOf(off).getLastForegroundNotification());
        assertNull(shadowOf(topRight).getLastForegroundNotification());
        assertTrue(windowManager().getViews().isEmpty());

        settings(true, false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 26 (O) only around start; the finally block restores it even if
        // start throws, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        // The app's own signature permission, declared in the manifest: granted on a device.
        String own = app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        shadowOf(app).grantPermissions(own);
        try {
            start();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Notification n = shadowOf(svc).getLastForegroundNotification();
        // On API 26 the notification's channel id must name a channel that exists in the
        // notification manager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        // Below API 33 the command receiver is closed to other apps by that permission.
        List<String> permissions = new ArrayList<>();
        // Collects the broadcast permission of each registered receiver whose filter has the
        // command action; comparing with List.of(own) requires exactly one such receiver, guarded
        // by the app's own permission.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(app.getString(R.string.package_app) + ".ACTION")) permissions.add(w.broadcastPermission);
        }
        assertEquals(List.of(own), permissions);
    }

    // Job 2: pull-up opens the panel, every tile on the screen with a used slot 5-8; back, screen
    // off and ACTION_SWIPE_DOWN close it; UPDATE_VIBRATION.
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pullUpOpensPanelAndBackScreenOffSwipeDownCloseIt() {
        new ControlCenterSettings().resetToDefaults(app);   // slots 1-4 at their defaults
        ControlCenterSettings s = settings(true, false);
        // A used slot 5 is what makes the fifth tile take part in the panel.
        s.getAppFavorite().add(new AppSlot(app.getPackageName(), R.id.rl_slot_5, "me"));
        Point size = new Point();
        // The display size from the qualifiers (360x640 dp at xhdpi, a factor of 2) goes to
        // arrangeButtons, so the tiles are laid out for the screen the service runs on.
        app.getSystemService(WindowManager.class).getDefaultDisplay().getSize(size);
        s.arrangeButtons(app, false, size.x, size.y);   // as MainActivity.loadSettings does
        start();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        ShadowVibrator shadowVibrator = shadowOf(vibrator);

        pullUp();
        // No vibration yet: vibration on home-button tap is only switched on near the end of this
        // test.
        assertEquals(0, shadowVibrator.getMilliseconds());
        assertOpen();
        assertTrue(root.findViewById(R.id.rl_slot_5).isShown());
        PanelTiles.assertInsideWindow(root);
        PanelTiles.assertSlotWords(root, "QR code", "Calculator", "Camera", "Note", "Control Center");
        // Back arrives as a key event dispatched to the overlay root.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertClosed();

        pullUp();
        assertOpen();
        // Screen-off is the real system broadcast, so the service must have a receiver registered
        // for it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(1000);
        assertClosed();

        pullUp();
        assertOpen();
        send("ACTION_SWIPE_DOWN");
        assertClosed();

        s = ControlCenterSettings.load();
        s.setVibrationWhenClickHomeButton(true);
        s.save();
        send("UPDATE_VIBRATION");
        // Once UPDATE_VIBRATION has reloaded the setting, a touch-down 2 px above the bottom edge
        // vibrates for 50 ms.
        touch(MotionEvent.ACTION_DOWN, height - 2);
        assertEquals(50, shadowVibrator.getMilliseconds());
    }

    // Job 3: the command receiver acts on the commands the app sends it.
    @Test
    public void commandReceiverActsOnEveryCommand() throws Exception {
        settings(true, false);
        start();

        // ACTION_SHOW and ACTION_SWIPE_DOWN open and close the panel with no touch at all.
        send("ACTION_SHOW");
        assertOpen();
        send("ACTION_SWIPE_DOWN");
        assertClosed();

        ControlCenterSettings s = ControlCenterSettings.load();
        s.setHomeBarHeight(20);
        s.save();
        // UPDATE_HOME_BAR applies the saved 20 px height to the pill and to the bottom strip
        // window.
        send("UPDATE_HOME_BAR");
        assertEquals(20, child(PillView.class).getLayoutParams().height);
        assertEquals(20, window().height);

        s.setHomeBarWidth(200);
        s.save();
        // UPDATE_NEW_DATA also rereads the stored settings, seen here through the pill's new 200
        // px width.
        send("UPDATE_NEW_DATA");
        assertEquals(200, child(PillView.class).getLayoutParams().width);

        List<AppSlot> slots = s.getAppFavorite();
        slots.add(new AppSlot(app.getPackageName(), R.id.rl_slot_5, "app"));
        s.setAppFavorite(slots);
        s.save();
        // Saving alone changes nothing on screen: slot 5 stays invisible until UPDATE_FAVORITE is
        // received.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.rl_slot_5).getVisibility());
        send("UPDATE_FAVORITE");
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_slot_5).getVisibility());

        s.setMediaApplication("com.example.player");
        s.save();
        // After DEFAULT_APPLICATION picks up the media app, tapping the music card without
        // notification-listener access shows the message asking to enable it.
        send("DEFAULT_APPLICATION");
        root.findViewById(R.id.ct_music_player).performClick();
        assertEquals(app.getString(R.string.enable_notification_access),
                ((TextView) root.findViewById(R.id.txt_message)).getText().toString());

        // The night value is shown on the slider but never written as the system brightness.
        canWriteSettings();
        // Brightness 200 is written first, so the last assertion below can show UPDATE_NIGHT_MODE
        // left it unchanged.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        MainService.nightShiftOn = true;
        send("UPDATE_NIGHT_MODE");
        assertEquals(s.getNightMode().getIntensity(), ((SeekBar) root.findViewById(R.id.seekbar_brightness)).getProgress());
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // The night-mode tile is selected beforehand; NIGHT_MODE_NOT_START must clear it and
        // broadcast ACTION_NIGHT_MODE carrying -1 in the extra of the same name.
        root.findViewById(R.id.rl_night_mode).setSelected(true);
        send("NIGHT_MODE_NOT_START");
        assertFalse(root.findViewById(R.id.rl_night_mode).isSelected());
        Intent off = lastBroadcast(app.getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        assertEquals(-1, off.getIntExtra(".ACTION_NIGHT_MODE", 0));

        // The two varargs become one extra; STOP_SCREEN_SHOT hands the path to the static
        // ScreenShotService.imagePath and starts that service.
        send("STOP_SCREEN_SHOT", "SCREEN_SHOT_PATH", "/sdcard/shot.png");
        assertEquals("/sdcard/shot.png", ScreenShotService.imagePath);
        assertEquals(ScreenShotService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // onStartJob is called directly with an empty JobParameters parcel so a job is running;
        // ACTION_STOP_JOB_SEVICE must then finish it.
        assertTrue(svc.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain())));
        send("ACTION_STOP_JOB_SEVICE");
        assertTrue(((org.robolectric.shadows.ShadowJobService) Shadow.extract(svc)).getIsJobFinished());

        // With the switch saved as off, SWITCH_TURN_ON_OFF removes the pill and shrinks the window
        // to zero height.
        s.setTurnOn(false);
        s.save();
        send("SWITCH_TURN_ON_OFF");
        assertNull(child(PillView.class));
        assertEquals(0, window().height);
    }

    // Job 4: the tiles, with their permission callbacks, and the eight favourite slots.
    @Test
    public void tilesActAfterTheirPermissions() throws Exception {
        settings(true, false);
        start();
        canWriteSettings();

        // Short taps on wifi and airplane mode, and a long press on bluetooth, open the matching
        // system settings screens.
        click(R.id.rl_wifi);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
        root.findViewById(R.id.rl_bluetooth).performLongClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
        click(R.id.rl_airmode);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextActivity().getAction());

        // With the adapter off, tapping bluetooth asks PermissionActivity for each permission in
        // turn; only after both grants is the adapter on and the tile selected.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.rl_bluetooth);
        grant(Manifest.permission.BLUETOOTH);
        grant(Manifest.permission.BLUETOOTH_ADMIN);
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(root.findViewById(R.id.rl_bluetooth).isSelected());

        click(R.id.rl_look); // the companion app is not installed yet
        // OK in the dialog that follows opens the store URI for the companion's package.
        click(R.id.txt_ok);
        assertEquals("market://details?id=" + app.getString(R.string.package_turn_off_screen), nextActivity().getDataString());

        // The hotspot is switched through the turn-off-screen companion's receiver.
        ActivityInfo receiver = new ActivityInfo();
        // Registers a receiver for the turn-on action under the companion's package, so an intent
        // for that action resolves to it.
        receiver.name = "com.rendavo.turnoffscreen.HotspotReceiver";
        receiver.packageName = "com.rendavo.turnoffscreen";
        receiver.applicationInfo = new ApplicationInfo();
        receiver.applicationInfo.packageName = receiver.packageName;
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(receiver.packageName, receiver.name),
                new android.content.IntentFilter(app.getString(R.string.intent_action_turnon)));
        // With wifi off, the hotspot tile first asks for coarse location, then broadcasts the
        // turn-on action.
        app.getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(false);
        click(R.id.rl_mobile_hotspot);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNotNull(lastBroadcast(app.getString(R.string.intent_action_turnon)));

        // The rotation tile writes accelerometer rotation 1, which relies on the write-settings op
        // allowed at the start of this test.
        click(R.id.rl_rotation);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));

        // With policy access granted, the vibration tile cycles the interruption filter: the first
        // tap gives priority, the second gives alarms.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        click(R.id.rl_vibration);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
        click(R.id.rl_vibration);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());

        // Slot 1 holds the QR code app, which is not installed here, so its dialog leads to the
        // store page for that package.
        click(R.id.rl_slot_1);
        click(R.id.txt_ok);
        assertEquals("market://details?id=" + app.getString(R.string.package_qr_code), nextActivity().getDataString());

        CameraManager cameras = app.getSystemService(CameraManager.class);
        // One camera, id "0", is added with empty characteristics; after the camera grant, the
        // flashlight tile must turn its torch on.
        shadowOf(cameras).addCamera("0", ReflectionHelpers.callConstructor(CameraCharacteristics.class,
                ReflectionHelpers.ClassParameter.from(android.hardware.camera2.impl.CameraMetadataNative.class,
                        new android.hardware.camera2.impl.CameraMetadataNative())));
        click(R.id.rl_flashlight);
        grant(Manifest.permission.CAMERA);
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // Eight favourite apps: each slot shows up and launches its app.
        ControlCenterSettings s = ControlCenterSettings.load();
        // Every slot gets a fake installed package with a launcher activity; after
        // UPDATE_FAVORITE, each slot must be visible, and clicking it starts that slot's package.
        List<AppSlot> slots = new ArrayList<>();
        int[] ids = {R.id.rl_slot_1, R.id.rl_slot_2, R.id.rl_slot_3, R.id.rl_slot_4,
                R.id.rl_slot_5, R.id.rl_slot_6, R.id.rl_slot_7, R.id.rl_slot_8};
        for (int i = 0; i < 8; i++) {
            installApp("com.example.app" + i);
            slots.add(new AppSlot("com.example.app" + i, ids[i], "App " + i));
        }
        s.setAppFavorite(slots);
        s.save();
        send("UPDATE_FAVORITE");
        for (int i = 0; i < 8; i++) {
            assertEquals(View.VISIBLE, root.findViewById(ids[i]).getVisibility());
            click(ids[i]);
            assertEquals("com.example.app" + i, nextActivity().getComponent().getPackageName());
        }
    }

    // Job 5: record tile with the 3-2-1 countdown, the elapsed time, stop and "saved"; screenshot tile.
    @Test
    public void recordTileCountsDownRecordsShowsTimeAndSaves() throws Exception {
        settings(true, false);
        // The encoder settings are saved with setTestPending(false) before start, so the service
        // finds them when it loads.
        VideoEncoder encoder = VideoEncoder.load();
        encoder.setTestPending(false);
        encoder.save();
        start();
        send("ACTION_SHOW");

        TextView countdown = root.findViewById(R.id.txt_timeout_screen_recorder);
        // The countdown reads "3" at the tap and "2" after one second; after three seconds in all,
        // the consent activity is started with START_RECORD_SCREEN_BOTTOM.
        click(R.id.rl_record_screen);
        assertEquals("3", countdown.getText().toString());
        idle(1000);
        assertEquals("2", countdown.getText().toString());
        idle(2000);
        Intent consent = nextActivity();
        assertEquals(RecordingScreenActivity.class.getName(), consent.getComponent().getClassName());
        assertEquals("START_RECORD_SCREEN_BOTTOM", consent.getStringExtra(".ACTION"));

        // RecordingScreenActivity sends the consent result with the action it was started for.
        Intent result = consent().putExtra(".ACTION", "START_RECORD_SCREEN_BOTTOM").putExtra("RESULT_CODE", Activity.RESULT_OK);
        app.sendBroadcast(result.setAction(app.getString(R.string.package_app) + ".ACTION"));
        // 65 simulated seconds of recording give "Recording 01:05", one minute and five seconds,
        // each padded to two digits.
        idle(65_000);
        assertNotNull(MainService.screenRecorder);
        assertEquals("Recording 01:05", svc.recordingTimeText.getText().toString());

        send("ACTION_SHOW");
        // Tapping the record tile while recording stops it: the static recorder is cleared, a new
        // video is flagged, and a notification about it is posted.
        click(R.id.rl_record_screen);
        assertNull(MainService.screenRecorder);
        assertTrue(QuickToggles.hasNewScreenRecordingVideo());
        boolean saved = false;
        // Any posted notification whose text matches counts; the or-assignment keeps saved true
        // once it is set.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            saved |= app.getString(R.string.tap_to_open_your_video_recorder).equals(n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(saved);

        // The screenshot tile starts ScreenShotActivity within 300 ms of the tap.
        click(R.id.rl_screen_shot);
        idle(300);
        assertEquals(ScreenShotActivity.class.getName(), nextActivity().getComponent().getClassName());
        // ScreenShotActivity sends the consent result: the old shot's service is stopped, then the capture.
        Intent shot = consent().putExtra(".ACTION", "START_SCREEN_SHOT").putExtra("RESULT_CODE", Activity.RESULT_OK);
        app.sendBroadcast(shot.setAction(app.getString(R.string.package_app) + ".ACTION"));
        idle(300);
        assertEquals(ScreenShotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A 50 ms vibration is expected once the shot result has been handled.
        assertEquals(50, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    // Job 6: brightness and volume sliders with their panels, and the screen-timeout panel.
    @Test
    public void slidersAndTheirPanelsWriteTheSystemValues() {
        settings(true, false);
        start();
        canWriteSettings();
        // Opening sets the sliders from code: adaptive brightness stays on.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        send("ACTION_SHOW");
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        SeekBar brightness = root.findViewById(R.id.seekbar_brightness);
        // A progress set from code still writes the system brightness, 120 here.
        brightness.setProgress(120);
        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        // A touch-down held for 400 ms, past the 300 ms hold, adds the brightness panel as a child
        // of root.
        brightness.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(400);
        BrightnessLayout panel = child(BrightnessLayout.class);
        assertNotNull(panel);
        // After the panel's auto-brightness button is clicked, the mode must still read automatic.
        panel.getImgAutoBrightness().performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        idle(1000);

        AudioManager audio = app.getSystemService(AudioManager.class);
        SeekBar volume = root.findViewById(R.id.seekbar_volumn);
        // The slider max is matched to the music stream's max, so progress maps one to one to
        // volume; half of it is written, and the message text ends in a percent sign.
        volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(volume.getMax() / 2);
        assertEquals(volume.getMax() / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(svc.messageText.getText().toString().endsWith("%"));
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(400);
        // The call and alarm sliders, in the panel opened by the held touch, set the ring and
        // alarm streams directly.
        SeekBar call = root.findViewById(R.id.seekbar_volumn_call);
        call.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        ((SeekBar) root.findViewById(R.id.seekbar_volumn_alarm)).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        idle(1000);

        // Picking one minute writes 60000 ms and removes the chooser, so txt_1m is gone from the
        // tree; 600 ms later, the tile label is its title, a newline and "1 minute".
        click(R.id.rl_screen_timeout);
        click(R.id.txt_1m);
        assertEquals(60_000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertNull(root.findViewById(R.id.txt_1m));
        idle(600);
        assertEquals(app.getString(R.string.screen_timeout) + "\n1 minute",
                ((TextView) root.findViewById(R.id.txt_screen_timeout)).getText().toString());
    }

    // Job 6: a plain tap on the brightness slider, lifted well before 300 ms, opens no panel.
    @Test
    public void tapOnTheBrightnessSliderOpensNoPanel() {
        settings(true, false);
        start();
        send("ACTION_SHOW");
        SeekBar brightness = root.findViewById(R.id.seekbar_brightness);
        // A positive height shows the opened panel was laid out, so the touch at (5, 5) lands on
        // the slider.
        assertTrue(brightness.getHeight() > 0);
        brightness.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(50);
        // The up event 50 ms after the down ends the touch; without it, the 400 ms idle would pass
        // the hold and open the panel.
        brightness.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(400);
        assertNull(child(BrightnessLayout.class));
    }

    // Job 7: the music card follows the active media session found through NotificationListener.
    @Test
    public void musicCardFollowsTheActiveMediaSession() {
        chooseMediaAppWithListenerAccess();
        // A real MediaSession controller gets the chosen package and a playing state at 65000 ms,
        // and is added to the session manager so the service can find it.
        MediaController controller = new MediaSession(app, "player").getController();
        shadowOf(controller).setPackageName("com.example.player");
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 65_000, 1).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        start();

        // A playing session without metadata yet: the card still hears of the song once it comes.
        assertEquals(1, shadowOf(controller).getCallbacks().size());
        // The metadata reaches the card through the one callback the service registered; the
        // duration label then shows the 65000 ms position as " 1:05", not the 180000 ms duration.
        shadowOf(controller).executeOnMetadataChanged(metadata("Second song", "Band"));
        idle(500);
        assertEquals("Second song", ((TextView) root.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("Band", ((TextView) root.findViewById(R.id.txt_artist)).getText().toString());

        send("ACTION_SHOW");
        click(R.id.ct_music_player);
        assertEquals("Second song", ((TextView) root.findViewById(R.id.txt_music_controller_name)).getText().toString());
        assertEquals(" 1:05", ((TextView) root.findViewById(R.id.txt_music_controller_duration)).getText().toString());
    }

    // With nothing playing each opening looks for sessions again, keeping one listener until destroy.
    @Test
    public void sessionsListenerStaysSingleAcrossOpeningsAndGoesOnDestroy() {
        chooseMediaAppWithListenerAccess();
        start();
        // Three open-close rounds with nothing playing; the static set of session listeners on the
        // shadow manager, read by reflection, must still hold one entry, and onDestroy must empty
        // it.
        for (int i = 0; i < 3; i++) {
            send("ACTION_SHOW");
            idle(1500);
            send("ACTION_SWIPE_DOWN");
        }
        Set<?> listeners = ReflectionHelpers.getStaticField(ShadowMediaSessionManager.class, "listeners");
        assertEquals(1, listeners.size());
        svc.onDestroy();
        assertTrue(listeners.isEmpty());
    }

    // Job 8: the rate prompt opens once the panel has been opened MORE_THAN_COUNT times.
    @Test
    public void ratePromptOpensAfterEnoughOpenings() {
        settings(true, false);
        start();
        // RateActivity's static isForeground is cleared first, because it is shared across tests.
        RateActivity.isForeground = false;
        // Four openings start no activity; the fifth starts RateActivity.
        for (int i = 0; i < 4; i++) {
            send("ACTION_SHOW");
            idle(1500);
            send("ACTION_SWIPE_DOWN");
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        send("ACTION_SHOW");
        idle(1500);
        assertEquals(RateActivity.class.getName(), nextActivity().getComponent().getClassName());

        // With OPEN_RATE_ME stored as false, a further opening starts nothing.
        PreferencesStore.putValue("OPEN_RATE_ME", false);
        send("ACTION_SWIPE_DOWN");
        send("ACTION_SHOW");
        idle(1500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers ----

    private ControlCenterSettings settings(boolean on, boolean topRight) {
        // Loads the stored settings or creates them, sets the on switch and corner, always shows
        // the home bar, and saves, so a later ControlCenterSettings.load sees the same values.
        ControlCenterSettings s = ControlCenterSettings.loadOrCreate(app);
        s.setTurnOn(on);
        s.setTopRight(topRight);
        s.setShowHomeBar(true);
        s.save();
        return s;
    }

    /** Picks com.example.player as the media app and grants the listener access its sessions need. */
    private void chooseMediaAppWithListenerAccess() {
        ControlCenterSettings s = settings(true, false);
        s.setMediaApplication("com.example.player");
        s.save();
        // Lists NotificationListener's flattened component name in the secure
        // enabled_notification_listeners setting, which is where listener access is recorded.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
    }

    /** As MainActivity does: schedule the job; the system then creates the job's service. */
    private void start() {
        // Robolectric's scheduler only keeps the job pending, so job 1 is checked to name
        // MainService, and the service is then built and created by hand.
        MainService.scheduleJob(app);
        JobInfo job = ((org.robolectric.shadows.ShadowJobScheduler) Shadow.extract(app.getSystemService(JobScheduler.class))).getPendingJob(1);
        assertEquals(MainService.class.getName(), job.getService().getClassName());
        svc = Robolectric.buildService(MainService.class).create().get();
        idle(1000);
        List<View> views = windowManager().getViews();
        // The last view added to the window manager is taken as the overlay root.
        root = views.get(views.size() - 1);
        height = svc.screenHeight;
    }

    private void pullUp() {
        // Drags from 2 px above the bottom edge up through 38, 148 and 298 px above it to y = 40,
        // then lifts; two seconds let the opening finish.
        touch(MotionEvent.ACTION_DOWN, height - 2);
        touch(MotionEvent.ACTION_MOVE, height - 40);
        touch(MotionEvent.ACTION_MOVE, height - 150);
        touch(MotionEvent.ACTION_MOVE, height - 300);
        touch(MotionEvent.ACTION_MOVE, 40);
        touch(MotionEvent.ACTION_UP, 40);
        idle(2000);
    }

    private void touch(int action, float y) {
        // Each event uses down time 0 and x = 100; idling after each one runs posted work before
        // the next event.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpen() {
        // Open means a full-height window with the panel moved into the upper half of the screen.
        assertEquals(height, window().height);
        assertTrue(svc.mainLayout.getY() < height / 2f);
    }

    private void assertClosed() {
        // Closed means the window is back to the home-bar height and the panel rests at y =
        // height, just below the screen, within half a pixel.
        assertEquals(ControlCenterSettings.load().getHomeBarHeight(), window().height);
        assertEquals(height, svc.mainLayout.getY(), 0.5f);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        // A 50 ms idle lets handlers posted by the click run.
        idle(50);
    }

    /** The user grants the permission PermissionActivity asked for; it reports PERMISSON_GRANTED. */
    private void grant(String permission) {
        // The next started activity must be PermissionActivity asking for exactly this permission;
        // the grant is then reported back as PERMISSON_GRANTED.
        Intent asked = nextActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(permission, asked.getStringExtra("PERMISSION"));
        shadowOf(app).grantPermissions(permission);
        send("PERMISSON_GRANTED");
    }

    private void send(String action, String... extra) {
        Intent i = new Intent(app.getString(R.string.package_app) + ".ACTION").putExtra(".ACTION", action);
        // Only a two-item array is used, as name and value; any other count adds no extra.
        if (extra.length == 2) i.putExtra(extra[0], extra[1]);
        app.sendBroadcast(i);
        // Each command is followed by one simulated second, so its effects are in place before the
        // caller checks them.
        idle(1000);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private WindowManager.LayoutParams window() {
        // The layout params of root are the ones passed to the window manager, so width, height
        // and y describe the overlay window.
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    private static ShadowWindowManagerImpl windowManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
    }

    /**
     * Searches only the direct children of root and returns the first of the type, or null when
     * none is attached.
     */
    private <T extends View> T child(Class<T> type) {
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        return null;
    }

    private Intent nextActivity() {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the newest, so the latest broadcast with the action is returned; null if
        // there is none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private void canWriteSettings() {
        // Allows the write-settings app op for this app's uid, before steps that expect system
        // settings to be written.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Installs a bare package and resolves its launcher intent to an activity named after the
     * package plus ".Main", so a slot's launch can be resolved.
     */
    private void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = activity;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
    }

    private static MediaMetadata metadata(String title, String artist) {
        // Title and artist vary by call; the duration is always 180000 ms.
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000).build();
    }

    /** The consent result the system gives: RESULT_OK data carrying a projection token. */
    private static Intent consent() {
        // The proxy answers boolean methods with true, int methods with 0 and all others with
        // null; attaching it to a fresh Binder lets the token resolve locally to that proxy.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? (Object) true
                        : m.getReturnType() == int.class ? (Object) 0 : null);
        Binder token = new Binder();
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }
}
