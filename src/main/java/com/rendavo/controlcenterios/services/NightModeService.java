package com.rendavo.controlcenterios.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.model.NightMode;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;

/**
 * Night filter: a full-screen, untouchable overlay in the night-mode colour with the intensity as
 * alpha. It listens on package_app+".ACTION_NIGHT_MODE": the int extra ".ACTION_NIGHT_MODE" is -1
 * to turn off, a positive value for a new intensity (-2 only announces "on"); the Serializable
 * extra "NIGHT_MODE_VALUE" re-tints. MainService.nightShiftOn is cleared here when the filter goes
 * off, since no turn-off path of the callers clears it.
 */
public class NightModeService extends Service {
    WindowManager windowManager;
    View overlayView;
    boolean overlayShown = false;
    NightMode nightMode;
    BroadcastReceiver nightModeReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        nightModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("NIGHT_MODE_VALUE")) {
                    nightMode = (NightMode) intent.getSerializableExtra("NIGHT_MODE_VALUE");
                    applyColor();
                }
                int value = intent.getIntExtra(".ACTION_NIGHT_MODE", 0);
                if (value == -1) {
                    turnOff();
                    stopSelf();
                } else if (value > 0 && nightMode != null) {
                    nightMode.setIntensity(value);
                    applyColor();
                }
            }
        };
        ContextCompat.registerReceiver(this, nightModeReceiver, new IntentFilter(getString(R.string.package_app) + ".ACTION_NIGHT_MODE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!overlayShown) {
            nightMode = PreferencesStore.loadSettings(this).getNightMode();
            showOverlay();
        }
        return START_NOT_STICKY;
    }

    /**
     * Without the overlay permission, or when the window is refused, NIGHT_MODE_NOT_START is sent
     * while nightShiftOn is still set: the services then take their off branch and send the -1
     * that stops this service.
     */
    private void showOverlay() {
        overlayView = new View(this);
        applyColor();
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // From API 31 touches only pass through another app's overlay whose window alpha is at most 0.8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.alpha = 0.8f;
        if (MainActivity.canDrawOverlays(this)) {
            try {
                windowManager.addView(overlayView, params);
                overlayShown = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (!overlayShown) {
            Intent notStarted = new Intent(getString(R.string.package_app) + ".ACTION");
            notStarted.putExtra(".ACTION", "NIGHT_MODE_NOT_START");
            sendBroadcast(notStarted);
        }
    }

    /**
     * The colour is a hex string without '#'; the intensity (0..220) becomes the alpha byte.
     */
    private void applyColor() {
        if (overlayView == null || nightMode == null) return;
        int color = Color.parseColor("#" + nightMode.getColor());
        overlayView.setBackgroundColor(Color.argb(nightMode.getIntensity(), Color.red(color), Color.green(color), Color.blue(color)));
    }

    private void turnOff() {
        if (overlayShown) {
            windowManager.removeView(overlayView);
            overlayShown = false;
        }
        MainService.nightShiftOn = false;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(nightModeReceiver);
        turnOff();
        super.onDestroy();
    }
}
