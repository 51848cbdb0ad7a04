/*
 * Wraps the Android system services and settings that a control-center panel drives: audio stream
 * volumes and ringer mode, screen brightness and auto-rotation, screen-off timeout, Wi-Fi,
 * Bluetooth, hotspot, torch and airplane mode. It also holds static helpers for preference flags,
 * time formatting, store links and building the panel's drawables. Each instance keeps the Context
 * it was built with and reuses the audio, Wi-Fi and Bluetooth handles fetched once in the
 * constructor. Setting writes on API 23 and above need the write-settings grant. When that grant
 * is missing, the methods open the grant screen, and most of them also send an in-app broadcast
 * carrying ACTION_SWIPE_DOWN.
 */
package com.rendavo.controlcenterios.screencapture;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.model.BackgroundStyle;
import com.rendavo.controlcenterios.model.ControlCenterSettings;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class QuickToggles {
    /**
     * Static caches shared by every instance, indexed by background number 0 to 6: one holds the
     * upright blur images and the other holds copies rotated by -90 degrees.
     */
    private static BitmapDrawable[] blurCache = new BitmapDrawable[7];
    private static BitmapDrawable[] rotatedBlurCache = new BitmapDrawable[7];
    /**
     * Held only by the pre-API-23 torch path, so the same Camera stays open while the torch is
     * lit.
     */
    private Camera camera;
    private AudioManager audioManager;
    /**
     * BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth, so the
     * Bluetooth methods check this field first.
     */
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private WifiManager wifiManager;

    public QuickToggles(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Draws 0 to 99 and returns true when the draw is at or above the stored percentage, so a
     * stored 30 gives true for 70 of the 100 draws. A stored 0 always gives true, and 100 or more
     * never does.
     */
    public static boolean shouldShowNativeAds() {
        int rand = new Random().nextInt(100);
        long percent_ads = (Long) PreferencesStore.getValue("PERCENT_SHOW_NATIVE_ADS", 0L);
        return rand >=percent_ads;
    }

    public static boolean hasNewScreenRecordingVideo() {
        return (boolean) PreferencesStore.getValue("HAS_NEW_SCREEN_RECORDING_VIDEO", false);
    }

    /**
     * A stored expiry more than three days (259,200,000 ms) ahead of now is cleared to 0, saved,
     * and reported as inactive. For example, an expiry five days ahead is wiped, while one two
     * days ahead returns true. A past expiry returns false but is left stored.
     */
    public static boolean isPremiumActive() {
        Calendar c = Calendar.getInstance();
        ControlCenterSettings controlCenterSettings = ControlCenterSettings.load();
        if (controlCenterSettings.getAdsRemoveTo() > 0 && controlCenterSettings.getAdsRemoveTo() - c.getTime().getTime() > 3 * 24 * 60 * 60 * 1000) {
            controlCenterSettings.setAdsRemoveTo(0);
            controlCenterSettings.save();
            return false;
        }
        return controlCenterSettings.getAdsRemoveTo() > 0 && controlCenterSettings.getAdsRemoveTo() > c.getTime().getTime();
    }

    public static void clearNewScreenRecordingVideo() {
        PreferencesStore.putValue("HAS_NEW_SCREEN_RECORDING_VIDEO", false);
    }

    /**
     * Tri-state result: true means the mode is now automatic and false means it is now manual. Any
     * mode other than manual flips to manual. null means the mode setting could not be read and
     * nothing was written.
     */
    private Boolean switchBrightnessMode() {
        ContentResolver cResolver = context.getContentResolver();
        try {
            int brightnessMode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);

            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                return true;
            } else {
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void markNewScreenRecordingVideo() {
        PreferencesStore.putValue("HAS_NEW_SCREEN_RECORDING_VIDEO", true);
    }

    /**
     * Truncates to whole seconds and then splits them. For example, 3,725,000 ms gives 3725 s,
     * which becomes {1, 2, 5}. Hours are not wrapped at 24.
     */
    public static int[] splitDuration(long durationMillis) {
        int totalSeconds = (int) (durationMillis / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 3600) / 60;
        int seconds = totalSeconds - hours * 3600 - minutes * 60;
        return new int[]{hours, minutes, seconds};
    }

    public static String getFileExtension(String filename) {
        // Only the last dot counts, so "clip.tar.gz" gives "gz". A name without a dot or ending in
        // a dot gives an empty string, and a null name throws.
        int pos = filename.lastIndexOf('.');
        return pos == -1 ? "" : filename.substring(pos + 1);
    }

    /**
     * Minutes are not folded into hours. For example, 125 becomes "2:05" and then "02:05" after
     * padding, while 3725 becomes "62:05".
     */
    public static String formatTime(int secOfDay) {
        int sec = secOfDay % 60;
        int min = secOfDay / 60;

        String rs = min + ":" + (sec < 10 ? "0" + sec : sec);
        if (min < 10)
            rs = "0" + rs;
        return rs;
    }

    public static GradientDrawable createStrokedDrawable(int fillColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        shape.setColor(fillColor);
        // The stroke is 4 pixels wide, not density-scaled.
        shape.setStroke(4, Color.GRAY);

        return shape;
    }

    private void setBrightnessLevel(int level) {
        // Values outside 0 to 255 are dropped silently, with no write and no error.
        if (level >= 0 && level <= 255) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
        }
    }

    public void openMainActivity() {
        context.startActivity(MainActivity.createMusicIntent(context));
    }

    /**
     * Returns the same tri-state as switchBrightnessMode, plus null when the write-settings grant
     * is missing on API 23 and above. In that case nothing is toggled, and only the grant screen
     * and the swipe-down broadcast are sent.
     */
    public Boolean toggleAutoBrightness() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(context);
            if (!canWrite) {
                // The package URI makes the system settings screen open on this app's own grant
                // entry.
                Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                in.setData(Uri.parse("package:" + context.getPackageName()));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
                // Asks the app's own receiver to act on ACTION_SWIPE_DOWN, after the grant screen
                // has been started.
                sendAppBroadcast("ACTION_SWIPE_DOWN");
                return null;
            } else {
                ContentResolver cResolver = context.getContentResolver();
                try {
                    int brightnessMode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);

                    if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                        return true;
                    } else {
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        return false;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                return null;
            }
        } else {
            // Below API 23 no runtime grant exists for system settings, so the toggle writes
            // directly.
            return switchBrightnessMode();
        }
    }

    public void vibrate() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 50 ms one-shot at the default strength. The API 26 effect form and the older
            // duration form give the same pulse.
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(50);
        }
    }

    public int getMaxMusicVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public boolean setMusicVolume(int volume) {
        try {
            // Flag 0 changes the level without showing the system volume UI or playing a sound.
            // The value should lie within 0 and getMaxMusicVolume().
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            return true;
        } catch (SecurityException ignored) {
        }
        return false;
    }

    public int getMaxCallVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    public boolean setCallVolume(int volume) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
            return true;
        } catch (SecurityException ignored) {
        }
        return false;
    }

    public boolean setSystemVolume(int volume) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volume, 0);
            return true;
        } catch (SecurityException ignored) {
        }
        return false;
    }

    public int getMusicVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getNotificationVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public int getCallVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    public int getSystemVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    }

    public void openQrCodeStore() {
        // Both store shortcuts read the target package name from string resources and pass it to
        // openMarketPage.
        openMarketPage(context.getString(R.string.package_qr_code));
    }

    public void openTurnOffScreenStore() {
        openMarketPage(context.getString(R.string.package_turn_off_screen));
    }

    public boolean isAirplaneModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String airplaneMode = Settings.System.getString(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
            // Only a stored value of exactly "1" counts as on. Below API 17 this always reports
            // off.
            return !TextUtils.isEmpty(airplaneMode) && airplaneMode.equals("1");
        }
        return false;
    }

    public boolean isAutoRotationOn() {
        boolean autoRotate = false;
        try {
            // The value 1 means rotation follows the accelerometer. A missing setting is reported
            // as off.
            int autoRotationMode = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            if (autoRotationMode == 1) {
                autoRotate = true;
            }
            return autoRotate;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isAutoBrightnessOn() {
        ContentResolver cResolver = context.getContentResolver();
        try {
            int brightnessMode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            return brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With no adapter this reports true, whereas setBluetoothEnabled returns false for the same
     * device.
     */
    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            return true;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }

    public boolean isHotspotEnabled() {
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // isWifiApEnabled is not part of the public WifiManager API, so it is looked up by
            // reflection. Any lookup, access or invoke failure falls through to false.
            Method method = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifi);
        } catch (final Throwable ignored) {
        }
        return false;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * A launch failure returns false, as a missing app does.
     */
    public boolean launchTurnOffScreenApp() {
        // The installed check uses the package name from resources, but the launch below names a
        // fixed component. Both must refer to the same package for the launch to succeed.
        if (isPackageInstalled(context.getString(R.string.package_turn_off_screen), context.getPackageManager())) {
            try {
                Intent turnOffScreenIntent = new Intent(Intent.ACTION_MAIN);
                turnOffScreenIntent.setClassName("com.rendavo.turnoffscreen", "com.rendavo.turnoffscreen.LockScreenActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(turnOffScreenIntent);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public void openAirplaneSettings() {
        // Open airplane mode settings
        try {
            // If no activity handles the airplane-mode screen, the general settings screen is
            // opened instead.
            Intent settingsIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        }
    }

    public boolean launchQrCodeApp() {
        try {
            // Returns false without a fallback when the package is absent. The catch below covers
            // only failures thrown while the app is believed installed.
            if (isPackageInstalled(context.getString(R.string.package_qr_code), context.getPackageManager())) {
                Intent qrCodeIntent = new Intent(Intent.ACTION_MAIN);
                qrCodeIntent.setClassName(context.getString(R.string.package_qr_code), "com.rendavo.qrcode.MainActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(qrCodeIntent);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            try {
                // Second attempt: the package's own launcher intent, which does not depend on the
                // hard-coded activity class. A null intent or another exception ends in false.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getString(R.string.package_qr_code));
                if (intent != null) {
                    // We found the activity now start the activity
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                }
            } catch (Exception e1) {/*NO-OP*/}

        }
        return false;
    }

    public void openNotificationAccessSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Does nothing below API 21.
            context.startActivity(MainActivity.createNotificationPermissionIntent(context));
        }
    }

    public boolean setAlarmVolume(int volume) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
            return true;
        } catch (SecurityException ignored) {
        }
        return false;
    }

    public int getMaxNotificationVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public boolean setNotificationVolume(int volume) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
            return true;
        } catch (SecurityException ignored) {
        }
        return false;
    }

    public int getMaxSystemVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }

    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    public static String formatDuration(long durationMillis) {
        // Reuses splitDuration, so the same truncation to whole seconds applies.
        int[] rs = splitDuration(durationMillis);
        int h = rs[0];
        int m = rs[1];
        int s = rs[2];

        // Hours are shown only when non-zero. For example, 125,000 ms gives "02:05" and 3,725,000
        // ms gives "1:02:05".
        return h == 0 ? String.format("%02d:%02d", m, s) : String.format("%d:%02d:%02d", h, m, s);
    }

    private boolean setAutoRotation(boolean enabled) {
        // Reports success unconditionally, because putInt's own result is not checked.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        return true;
    }

    /**
     * The Camera object is kept open between calls while the torch is on, and is released and
     * cleared on switch-off. A failed open or parameter change releases it and returns false.
     */
    private boolean setFlashLegacy(boolean enabled) {
        try {
            // Camera.open opens the first back-facing camera and throws a RuntimeException when it
            // is busy or missing. That exception lands in the catch below.
            if (camera == null) {
                camera = Camera.open();
            }

            Camera.Parameters parameters = camera.getParameters();
            if (enabled) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                // The torch mode on this legacy API only lights while a preview is running, so the
                // preview is started after the parameters are set.
                camera.startPreview();
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                // Releasing here and nulling the field lets the next switch-on open a fresh
                // camera.
                camera.release();
                camera = null;
            }

            return true;
        } catch (RuntimeException ex) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        return false;
    }

    public boolean setTorch(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                // Uses the first listed camera id. An empty list throws and is caught, which
                // yields false, as any other failure does.
                String cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, enabled);
                return true;
            } catch (Exception e) {
            }
        } else {
            return setFlashLegacy(enabled);
        }
        return false;
    }

    public boolean setHotspot(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the request goes out as a broadcast to receivers of the
            // resource-named action. It returns true whether or not any receiver exists.
            sendExplicitBroadcast(enabled ? new Intent(context.getString(R.string.intent_action_turnon)) : new Intent(context.getString(R.string.intent_action_turnoff)));
            return true;
        } else {
            final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            try {
                // Wi-Fi is switched off first on the reflective path, so the access point and
                // station mode are not both requested at once.
                if (isWifiEnabled()) {
                    setWifiEnabled(false);
                }

                // setWifiApEnabled is also reached through reflection, and a null configuration is
                // passed. Any failure is logged and reported as false.
                Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method.invoke(wifi, null, enabled);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void setWifiEnabled(final boolean enabled) {
        wifiManager.setWifiEnabled(enabled);
    }

    public void setBrightness(final int level) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                ContentResolver contentResolver = context.getContentResolver();
                // Manual mode is written before the level, because the stored level does not set
                // the screen while automatic brightness is active. On this path the level is
                // passed through without a range check.
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, level);
            } else {
                try {
                    Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    in.setData(Uri.parse("package:" + context.getPackageName()));
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(in);
                    sendAppBroadcast("ACTION_SWIPE_DOWN");
                } catch (Exception ex) {
                    // Shown only when the grant screen itself cannot be opened.
                    Toast.makeText(context, R.string.device_not_supported, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            setBrightnessLevel(level);
        }
    }

    public int getAlarmVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    }


    public int getScreenOffTimeout() {
        // Returns the timeout in milliseconds, or 0 when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    public int getMaxAlarmVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    private void sendAppBroadcast(String action) {
        Intent intent = new Intent();
        // The action is the resource package name plus ".ACTION", and the real command travels as
        // an extra under the key ".ACTION".
        intent.setAction(context.getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", action);
        context.sendBroadcast(intent);
    }

    public boolean setBluetoothEnabled(boolean enabled) {
        if (bluetoothAdapter == null) {
            return false;
        }
        // Only a real state change calls enable or disable and returns its result. Asking for the
        // state already in place returns true without touching the adapter.
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enabled && !isEnabled) {
            return bluetoothAdapter.enable();
        } else if (!enabled && isEnabled) {
            return bluetoothAdapter.disable();
        } else {
            return true;
        }
    }

    public int getBrightness() {
        // Returns the stored 0 to 255 level, or 0 when the setting is absent. In automatic mode
        // this is the last stored value, not the live one.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public static void openAppStore(Context context) {
        // Tries the store app's market URI first, and falls back to the web listing when no
        // activity handles that scheme.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Returns false when the API 23 grant is missing; in that case the grant screen is opened, but
     * no swipe-down broadcast is sent. The value is written as milliseconds without validation.
     */
    public boolean setScreenOffTimeout(int timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT,
                        timeout);
                return true;
            } else {
                Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                in.setData(Uri.parse("package:" + context.getPackageName()));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
                return false;
            }
        } else {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    timeout);
            return true;
        }
    }

    public static String capitalize(String str) {
        if (str == null || str.equals("")) {
            return "";
        }
        // Only the first character is upper-cased, using the default locale, and the rest is kept
        // as is.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public void cycleRingerMode() {
        try {
            // Relies on the AudioManager constants silent 0, vibrate 1 and normal 2, so the cycle
            // runs normal to silent to vibrate to normal. A SecurityException leaves the mode
            // unchanged with no signal to the caller.
            audioManager.setRingerMode((audioManager.getRingerMode() + 1) % 3);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Writes manual brightness mode and then applies the flag to auto-rotation. Below API 23 only the rotation is written.
     */
    public boolean changeAutoRotation(boolean autoRotationEnabled) {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(context);
            // Without the grant nothing is written and false is returned, after the grant screen
            // and the swipe-down broadcast are started.
            if (!canWrite) {
                Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                in.setData(Uri.parse("package:" + context.getPackageName()));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
                sendAppBroadcast("ACTION_SWIPE_DOWN");
                return false;
            } else {
                ContentResolver cResolver = context.getContentResolver();
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotationEnabled ? 1 : 0);
                return true;
            }
        } else {
            return setAutoRotation(autoRotationEnabled);
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        try {
            String pkgName = context.getPackageName();
            // This secure setting holds the enabled listeners as flattened component names joined
            // by ':'. A match needs only the package name, not a particular service class.
            final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (String name : names) {
                    final ComponentName cn = ComponentName.unflattenFromString(name);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        if (TextUtils.isEmpty(packagename)) {
            return false;
        }
        try {
            // Flags 0 ask for basic package info only. The lookup's success alone means the
            // package is installed, and the returned info is discarded.
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void openMarketPage(String packagename) {
        Uri uri = Uri.parse("market://details?id=" + packagename);
        Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required because the context may be a service. The other flags open the
        // store as a separate, history-free document task.
        gotoMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(gotoMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packagename)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void sendExplicitBroadcast(Intent intent) {
        // From API 26 implicit broadcasts no longer reach manifest-declared receivers. So each
        // receiver that resolves the intent gets its own copy addressed to its component. With no
        // matches nothing is sent.
        List<ResolveInfo> matches = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Send an explicit copy of the intent to every matching receiver
        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(intent);
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicit.setComponent(cn);
            context.sendBroadcast(explicit);
        }
    }

    public static StateListDrawable createSelectorDrawable(int normalColor, int selectedColor, int radius) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable shapeNormal = new GradientDrawable();
        shapeNormal.setShape(GradientDrawable.RECTANGLE);
        shapeNormal.setColor(normalColor);
        shapeNormal.setCornerRadius(radius);

        GradientDrawable shapeSelected = new GradientDrawable();
        shapeSelected.setShape(GradientDrawable.RECTANGLE);
        shapeSelected.setColor(selectedColor);
        shapeSelected.setCornerRadius(radius);

        // StateListDrawable picks the first matching state set. The empty set matches everything,
        // so the selected entry must be added before it.
        drawable.addState(new int[]{android.R.attr.state_selected}, shapeSelected);
        drawable.addState(new int[]{}, shapeNormal);
        return drawable;
    }

    public static GradientDrawable createGradientDrawable(BackgroundStyle backgroundStyle) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int[] gradientColors = {backgroundStyle.getStartColor(), backgroundStyle.getCenterColor(), backgroundStyle.getEndColor()};
        // Uses GradientDrawable's default top-to-bottom orientation, running from the start color
        // through the center color to the end color.
        gradientDrawable.setColors(gradientColors);
        return gradientDrawable;
    }

    public static BitmapDrawable getRandomBlurBackground(Context context, boolean isBrightness) {
        // nextInt(6) yields 0 to 5, so cache slot 6 is never picked here.
        int background = new Random().nextInt(6);
        return getBlurBackground(context, background, isBrightness);
    }

    public static BitmapDrawable getBlurBackground(Context context, int background, boolean isBrightness) {
        // Decodes at most once per slot and orientation for the life of the process. Index 0, 6
        // and any value above 5 map to blur_1. A negative index or one of 7 or more throws before
        // the switch is reached.
        if ((!isBrightness && blurCache[background] == null) || (isBrightness && rotatedBlurCache[background] == null) ) {
            int resBackground;
            switch (background) {
                case 1:
                    resBackground = R.drawable.blur_2;
                    break;
                case 2:
                    resBackground = R.drawable.blur_3;
                    break;
                case 3:
                    resBackground = R.drawable.blur_4;
                    break;
                case 4:
                    resBackground = R.drawable.blur_5;
                    break;
                case 5:
                    resBackground = R.drawable.blur_6;
                    break;
                default:
                    resBackground = R.drawable.blur_1;
                    break;
            }
            Bitmap backgroundBlur = BitmapFactory.decodeResource(context.getResources(), resBackground);
            if(isBrightness){
                Matrix matrix = new Matrix();
                // The brightness variant is rotated a quarter turn so the image runs along the
                // vertical slider. createBitmap with a matrix returns a new bitmap, and that
                // bitmap is the one stored in the rotated cache.
                matrix.postRotate(-90);
                backgroundBlur = Bitmap.createBitmap(backgroundBlur, 0, 0, backgroundBlur.getWidth(), backgroundBlur.getHeight(), matrix, true);
                rotatedBlurCache[background] = new BitmapDrawable(context.getResources(), backgroundBlur);
            }else{
                blurCache[background] = new BitmapDrawable(context.getResources(), backgroundBlur);
            }
        }
        if(isBrightness){
            return rotatedBlurCache[background];
        }else{
            return blurCache[background];
        }

    }

    public static LayerDrawable createSeekBarDrawable(Context context, int backgroundColor, int cornerRadius) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(backgroundColor);

        // A width of -1 leaves no intrinsic width, while the height fixes an intrinsic 500 pixels.
        backgroundDrawable.setSize(-1, 500);
        backgroundDrawable.setCornerRadius(cornerRadius);

        // Wrapping in a ClipDrawable clipped from the start edge lets the drawable's level (0 to
        // 10000) set how much of the width is drawn.
        ClipDrawable backgroundDockDrawable = new ClipDrawable(backgroundDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        GradientDrawable progressDrawable = new GradientDrawable();
        progressDrawable.setShape(GradientDrawable.RECTANGLE);
        progressDrawable.setSize(-1, 500);
        progressDrawable.setColor(ContextCompat.getColor(context, R.color.value_seek_bar_white));
        progressDrawable.setCornerRadius(cornerRadius);
        ClipDrawable progressDockDrawable = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        Drawable[] drawArray = new Drawable[2];
        drawArray[0] = backgroundDockDrawable;
        drawArray[1] = progressDockDrawable;

        LayerDrawable mProgressDrawable = new LayerDrawable(drawArray);
        // The background and progress ids let a ProgressBar or SeekBar find the layer whose level
        // follows the current progress.
        mProgressDrawable.setId(0, android.R.id.background);
        mProgressDrawable.setId(1, android.R.id.progress);

        return mProgressDrawable;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The result is truncated, not rounded. For example, 35 dp at density 2.0 gives 70 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimension by name and returns 0 when the platform does not
        // define it.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getIconSizeForType(Context context, String keyType) {
        // A key type of "NOTE" gets 38 dp and every other type gets 35 dp. A null key type throws.
        int dpValue = keyType.equals("NOTE") ? 38 : 35;
        return dpToPx(context, dpValue);
    }

    public static int getLevelLabelRes(float level) {
        // Uses exact float comparison, so only 0.25, 0.5 and 0.75 map to distinct labels. Every
        // other value falls back to medium.
        if (level == 0.25f) {
            return R.string.low;
        } else if (level == 0.5f) {
            return R.string.medium;
        } else if (level == 0.75f) {
            return R.string.high;
        }
        return R.string.medium;
    }

    public static int computeOffset(int sizeThumb, int sizeSeekBar) {
        // Subtracts 1.4 thumb widths from the bar size and truncates the result. For example, a 50
        // px thumb on a 100 px bar gives 100 - 70 = 30, while an 80 px thumb gives -12, which is
        // clamped to 0.
        sizeThumb = (int) (sizeSeekBar - sizeThumb * 1.4);
        if (sizeThumb < 0) {
            return 0;
        }
        return sizeThumb;
    }
}
