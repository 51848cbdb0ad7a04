/*
 * Runs a control-center overlay as a system window owned by a JobService. Normally the window is a
 * small strip at the top-right edge of the screen. A downward pull on it grows the window to full
 * screen, fades in the background and animates rows of toggle buttons and app slots into place.
 * panelTouchListener decides on release between showPanel and hidePanel, and hidePanelDelayed
 * closes any sub-panel before collapseToTrigger shrinks the window back to the strip. Device state
 * is read and changed through QuickToggles (deviceHelper) and settings come from
 * ControlCenterSettings (settingsStore). Broadcast receivers keep the Wi-Fi, Bluetooth, hotspot
 * and media controls current, and a private ".ACTION" broadcast carries commands from the ongoing
 * notification and other components. Much of the code tells the collapsed state from the expanded
 * one only by the current windowParams.height, so that value works as shared state across methods.
 */
package com.rendavo.controlcenterios.services;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.activtities.ListVideoActivity;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.activtities.NightModeSettingsActivity;
import com.rendavo.controlcenterios.activtities.PermissionActivity;
import com.rendavo.controlcenterios.activtities.RateActivity;
import com.rendavo.controlcenterios.activtities.RecordingScreenActivity;
import com.rendavo.controlcenterios.activtities.ScreenShotActivity;
import com.rendavo.controlcenterios.activtities.SplashActivity;
import com.rendavo.controlcenterios.activtities.VideoTestActivity;
import com.rendavo.controlcenterios.customviews.BrightnessLayout;
import com.rendavo.controlcenterios.customviews.MyScrollView;
import com.rendavo.controlcenterios.customviews.VerticalSeekBar;
import com.rendavo.controlcenterios.model.AppSlot;
import com.rendavo.controlcenterios.model.BackgroundStyle;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.VideoEncoder;
import com.rendavo.controlcenterios.screencapture.AppShortcuts;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;
import com.rendavo.controlcenterios.screencapture.ScreenCapture;
import com.rendavo.controlcenterios.screencapture.ScreenRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * JobService subclass, so the system can start it through scheduleJob as well as directly;
 * onCreate does all view setup and returns early when the control center is off or not set to the
 * top-right position.
 */
public class TopMainService extends JobService {
    /**
     * Static, so the value is shared by every instance; it is set to the wall-clock time whenever
     * a drag on the main volume slider begins.
     */
    static long lastVolumeTouchTime;
    /**
     * Non-null only while a recording is running. It is created by the
     * START_RECORD_SCREEN_TOP_RIGHT command and cleared when the record button stops it or the
     * service is destroyed; the record button, the screenshot button, the rating prompt and the
     * timer text all branch on it.
     */
    public static ScreenRecorder screenRecorder;
    private static final String TAG = TopMainService.class.getSimpleName();
    /**
     * Set true in onCreate once the on/top-right check passes, and false at the start of
     * onDestroy.
     */
    public static boolean serviceRunning = false;
    RelativeLayout.LayoutParams screenTimeoutParams;
    TextView txtScreenTimeout;
    float lastTouchRawY;
    RelativeLayout.LayoutParams tabletContentParams;
    VerticalSeekBar seekBarBrightness;
    /**
     * Milliseconds between ACTION_DOWN and ACTION_UP of the last pull, written on release.
     */
    long touchDuration;
    FrameLayout.LayoutParams rootContentParams;
    VerticalSeekBar seekBarVolume;
    BroadcastReceiver actionReceiver;
    BroadcastReceiver wifiReceiver;
    BroadcastReceiver hotspotReceiver;
    BroadcastReceiver bluetoothReceiver;
    BroadcastReceiver musicReceiver;
    BroadcastReceiver configReceiver;
    BroadcastReceiver screenReceiver;
    /**
     * Work to resume after PermissionActivity grants a permission; it is stored just before that
     * activity starts and is posted to rootView when the "PERMISSON_GRANTED" command arrives.
     */
    PermissionGrantedCallback permissionCallback;
    RelativeLayout slot1Layout;
    RelativeLayout slot2Layout;
    RelativeLayout slot3Layout;
    RelativeLayout slot4Layout;
    RelativeLayout slot5Layout;
    RelativeLayout slot6Layout;
    RelativeLayout slot7Layout;
    RelativeLayout slot8Layout;
    /**
     * Created in onCreate after registerReceivers; every toggle, slider and state read goes
     * through it, so views must not be bound or refreshed before it exists.
     */
    QuickToggles deviceHelper;
    TextView nameText;
    TextView artistText;
    ImageView previousButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ConstraintLayout musicPlayerLayout;
    View.OnClickListener slotClickListener;
    AppShortcuts shortcutLauncher;
    /**
     * Favorite slots from the settings; slotClickListener finds the clicked slot by matching the
     * view id against each item's resource id.
     */
    List<AppSlot> controlItems;
    ControlCenterSettings settingsStore;
    private MediaProjectionManager projectionManager;
    View.OnTouchListener panelTouchListener;
    SeekBar callVolumeSlider;
    SeekBar mediaVolumeSlider;
    SeekBar alarmVolumeSlider;
    SeekBar notificationVolumeSlider;
    SeekBar systemVolumeSlider;
    /**
     * Wall-clock time until which the current status message should stay visible; showStatus and
     * showTimedStatus push it forward, and a pending fade-out runs only if no later message has
     * pushed it past the check time.
     */
    long lastToastTime;
    /**
     * Kept from onStartJob so the ACTION_STOP_JOB_SEVICE command can hand it back to jobFinished.
     */
    JobParameters jobParams;
    ImageView callVolumeIcon;
    ImageView mediaVolumeIcon;
    ImageView alarmVolumeIcon;
    ImageView notificationVolumeIcon;
    ImageView systemVolumeIcon;
    private WindowManager windowManager;
    /**
     * Display size from measureScreen, used for the full-screen window and for the half-height
     * test that tells collapsed from expanded.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Y position of the main layout when the panel is open, set by computeExpandedPanelY from the
     * status bar height before each pull and each ACTION_SHOW.
     */
    int expandedPanelY;
    RelativeLayout mainLayout;
    RelativeLayout bluetoothLayout;
    RelativeLayout hotspotLayout;
    RelativeLayout rotationLayout;
    RelativeLayout vibrationLayout;
    RelativeLayout lookLayout;
    RelativeLayout wifiLayout;
    RelativeLayout airModeLayout;
    RelativeLayout flashlightLayout;
    RelativeLayout nightModeLayout;
    RelativeLayout screenTimeoutLayout;
    RelativeLayout bigLeftLayout;
    RelativeLayout recordScreenLayout;
    RelativeLayout screenShotLayout;
    Handler countdownHandler;
    Runnable countdownRunnable;
    BrightnessLayout brightnessLayout;
    RelativeLayout.LayoutParams brightnessPanelParams;
    View rootView;
    View backgroundView;
    Runnable recordTimerRunnable;
    View controlView;
    MyScrollView scrollView;
    private MediaSessionManager sessionManager;
    View dialogView;
    private List<MediaController> activeSessions;
    View volumePanelView;
    private MediaController.Callback mediaCallback;
    View musicPanelView;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    View screenPanelView;
    private MediaController mediaController;
    View timeoutPanelView;
    TextView messageText;
    TextView recordingTimeText;
    AudioManager audioManager;
    ImageView brightnessIcon;
    ImageView volumeIcon;
    ImageView flashlightIcon;
    ImageView rotationIcon;
    ImageView rotationArrowIcon;
    ImageView vibrationIcon;
    ImageView recordIcon;
    TextView recordTimerText;
    ComponentName mediaButtonComponent;
    RelativeLayout tabletContentLayout;
    String currentPackageName;
    /**
     * Layout of the overlay window. Its height is also the state flag: a height from 0 up to under
     * half the screen means the window is the collapsed strip (or hidden), and showPanel,
     * showStatus and the touch listener all test that before acting.
     */
    WindowManager.LayoutParams windowParams;
    private MediaMetadata currentMetadata;
    RelativeLayout.LayoutParams messageTextParams;
    RelativeLayout.LayoutParams recordingTimeParams;
    RelativeLayout.LayoutParams controlLayoutParams;
    RelativeLayout.LayoutParams dialogParams;
    RelativeLayout.LayoutParams volumeLayoutParams;
    private PlaybackState playbackState;
    /**
     * True while the three-second record countdown is shown; updateRecordState redraws the
     * countdown only while this and countdownSeconds (non-zero) say it is running.
     */
    boolean recordCountdownActive = false;
    int countdownSeconds = 3;
    /**
     * Each Shown flag guards one sub-panel added to rootView: the show method returns early when
     * it is set, and hidePanelDelayed closes whichever are set.
     */
    private boolean dialogShown = false;
    private boolean volumePanelShown = false;
    private boolean musicPanelShown = false;
    private boolean screenPanelShown = false;
    private boolean timeoutPanelShown = false;
    /**
     * Set only after windowManager.addView succeeds, so collapseToTrigger does not update the
     * layout of a view that was never attached.
     */
    boolean windowAttached = false;
    boolean isTablet = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the service; status fades, delayed refreshes and touch re-enabling all go through it.
     */
    Handler mainHandler = new Handler();
    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Counts showPanel calls that got past the collapsed check in this service instance; the
     * rating prompt opens only once it reaches the stored MORE_THAN_COUNT.
     */
    int refreshCount = 0;
    /**
     * Cleared by hidePanelDelayed and restored 400 ms plus the close delay later, so the touch
     * listener ignores touches while the panel is closing.
     */
    boolean touchEnabled = true;
    /**
     * While true, applyBrightness returns early and the volume slider shows no status, so progress
     * set from code does not write back to the device or flash a message.
     */
    boolean suppressListeners = false;
    String videoChannelId = "ASSISTIVE_TOUCH_VIDEO";
    boolean brightnessPanelShown = false;
    /**
     * Seconds counted by the recording timer; reset to 0 when the recording stops.
     */
    int recordSeconds = 0;
    Handler recordHandler = new Handler();
    /**
     * Package of the session last picked by updateActiveMediaController; a session that is not
     * playing is taken only when no controller is held and its package equals this value.
     */
    private String musicPackageName = "com.music";
    /**
     * Playback position shown in the music panel; updateMusicInfo loads it from the playback state
     * and progressRunnable advances it locally.
     */
    private long musicPositionMs = 0L;
    Handler progressHandler = new Handler();
    /**
     * Adds 1000 ms to the position once a second while music is playing and reposts itself; when
     * music stops it is not reposted, and updateMusicInfo restarts it.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (musicPanelView != null && playbackState != null) {
                if (audioManager != null && audioManager.isMusicActive()) {
                    musicPositionMs += 1000;
                    SeekBar progressBar = musicPanelView.findViewById(R.id.seekbar_duration);
                    progressBar.setProgress((int) musicPositionMs);
                    TextView txtDurationMin = musicPanelView.findViewById(R.id.txt_music_controller_duration);
                    // Formats minutes and leftover seconds; for 75000 ms, minutes is 1 and seconds
                    // is 75 - 60 = 15, giving " 1:15" because %2d pads to two places.
                    txtDurationMin.setText(String.format(Locale.US, "%2d:%02d", TimeUnit.MILLISECONDS.toMinutes(musicPositionMs),
                            TimeUnit.MILLISECONDS.toSeconds(musicPositionMs) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(musicPositionMs))));
                    progressHandler.postDelayed(this, 1000);
                }
            }
        }
    };
    long touchDownTime = 0L;

    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener pressScaleListener = (view, event) -> {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.animate().scaleX(1.1f).scaleY(1.1f)
                    .setDuration(100)
                    .setInterpolator(new AnticipateInterpolator(6.f));
            new Handler().postDelayed(() -> view.animate().scaleX(1.0f).scaleY(1.0f)
                    .setDuration(100)
                    .setInterpolator(new AccelerateInterpolator()), 100);
        }
        return false;
    };

    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener sliderPressListener = (view, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (view.getId() == R.id.seekbar_volumn) {
                    volumeIcon.animate().scaleX(1.1f).scaleY(1.1f)
                            .setDuration(100)
                            .setInterpolator(new DecelerateInterpolator());
                } else {
                    brightnessIcon.animate().scaleX(1.1f).scaleY(1.1f)
                            .setDuration(100)
                            .setInterpolator(new DecelerateInterpolator());
                }
                view.animate().scaleX(1.1f).scaleY(1.1f)
                        .setDuration(100)
                        .setInterpolator(new DecelerateInterpolator());
                break;
            case MotionEvent.ACTION_UP:
                if (view.getId() == R.id.seekbar_volumn) {
                    volumeIcon.animate().scaleX(1.f).scaleY(1.f)
                            .setDuration(100)
                            .setInterpolator(new DecelerateInterpolator());
                } else {
                    brightnessIcon.animate().scaleX(1.f).scaleY(1.f)
                            .setDuration(100)
                            .setInterpolator(new DecelerateInterpolator());
                }
                view.animate().scaleX(1.f).scaleY(1.f)
                        .setDuration(100)
                        .setInterpolator(new DecelerateInterpolator());
                break;
        }
        return false;
    };

    /**
     * True from ACTION_DOWN until showPanel or the delayed part of hidePanelDelayed; status
     * messages and the recording time are held back while it is set.
     */
    boolean isDragging = false;

    /**
     * Adds a full-screen BrightnessLayout over the controls and hides controlView until
     * closeBrightnessPanel removes it again; the flag makes a second long press a no-op.
     */
    private void showBrightnessPanel() {
        if (brightnessPanelShown) return;
        brightnessPanelShown = true;
        // A fresh layout is built on each opening because closeBrightnessPanel removes the old one
        // from rootView.
        brightnessLayout = new BrightnessLayout(this);
        ((RelativeLayout) rootView).addView(brightnessLayout);
        brightnessPanelParams = (RelativeLayout.LayoutParams) brightnessLayout.getLayoutParams();
        brightnessPanelParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        brightnessPanelParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        brightnessLayout.setLayoutParams(brightnessPanelParams);
        controlView.setVisibility(View.INVISIBLE);
        brightnessLayout.setButtonNightShift(MainService.nightShiftOn);
        brightnessLayout.setOnChangeBrightnessListener(new BrightnessLayout.BrightnessListener() {
            @Override
            public void onBrightnessChanged(int value) {
                // Writes the new level to the device unless suppressListeners is set; a manual
                // drag also clears the auto-brightness mark.
                applyBrightness(value);
                if (!suppressListeners) {
                    brightnessLayout.getImgAutoBrightness().setSelected(false);
                }
            }

            @Override
            public void onAutoBrightnessClicked() {
                Handler handler = new Handler();
                // Auto brightness cannot be switched while night shift is on, so night shift is
                // turned off first and the handler retries after 100 ms, by which time
                // toggleNightMode has cleared MainService.nightShiftOn.
                if (MainService.nightShiftOn) {
                    toggleNightMode(false);
                    handler.postDelayed(this::onAutoBrightnessClicked, 100);
                    return;
                }

                // A null result means the toggle could not be applied, and then nothing on screen
                // changes.
                Boolean result = deviceHelper.toggleAutoBrightness();
                if (result != null) {
                    brightnessLayout.getImgAutoBrightness().setSelected(result);
                    suppressListeners = true;
                    // After 250 ms the device brightness has been changed by the auto mode, so
                    // both sliders are reloaded with listeners suppressed to keep the reload from
                    // being written back.
                    handler.postDelayed(() -> {
                        suppressListeners = true;
                        seekBarBrightness.setProgress(deviceHelper.getBrightness());
                        brightnessLayout.getSeekBarBrightness().setProgress(deviceHelper.getBrightness());
                        suppressListeners = false;
                    }, 250);
                }
            }

            @Override
            public void onDismiss() {
                closeBrightnessPanel();
            }

            @Override
            public void onNightShiftClicked() {
                toggleNightMode(false);
                brightnessLayout.getImgAutoBrightness().setSelected(false);
            }
        });

        // On tablets the panel content is placed at the same offset and left margin as the main
        // tablet content.
        if (isTablet) {
            brightnessLayout.setTopLeftMargins(expandedPanelY, tabletContentParams.leftMargin);
        }
    }

    /**
     * Undoes hideOverlay: the window goes back to full width, the view is shown and then collapsed
     * to the strip, and the notification is switched to offer hiding.
     */
    private void restoreOverlay() {
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rootView.setVisibility(View.VISIBLE);
        hidePanel();
        showNotification(true);
        windowManager.updateViewLayout(rootView, windowParams);
    }

    /**
     * Adds the expanded music controller over the controls, fills it from the current metadata and
     * wires its buttons to the main music buttons.
     */
    private void showMusicController() {
        if (musicPanelShown) return;
        musicPanelShown = true;
        musicPanelView = View.inflate(this, R.layout.layout_music_controller, null);
        ((RelativeLayout) rootView).addView(musicPanelView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) musicPanelView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        musicPanelView.setLayoutParams(params);
        if (isTablet) {
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) musicPanelView.findViewById(R.id.ct_music_controller).getLayoutParams();
            contentParams.leftMargin = tabletContentParams.leftMargin;
            // The content is moved to an eighth of the tablet content height only once that layout
            // has a measured height; for 800 px this gives a top margin of 100 px.
            if (tabletContentLayout.getHeight() > 0) {
                contentParams.topMargin = tabletContentLayout.getHeight() / 8;
                contentParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            musicPanelView.findViewById(R.id.ct_music_controller).setLayoutParams(contentParams);
        }
        controlView.setVisibility(View.INVISIBLE);
        updateMusicInfo();
        // An empty click listener makes the content clickable, so touches on it are consumed there
        // and do not reach the outer touch listener that closes the panel.
        musicPanelView.findViewById(R.id.ct_music_controller).setOnClickListener(view -> {
        });
        // Each button forwards to the matching main button, so the panel reuses the same media key
        // logic.
        musicPanelView.findViewById(R.id.img_music_controller_previous).setOnClickListener(view -> previousButton.performClick());
        musicPanelView.findViewById(R.id.img_music_controller_pause).setOnClickListener(view -> playPauseButton.performClick());
        musicPanelView.findViewById(R.id.img_music_controller_next).setOnClickListener(view -> nextButton.performClick());
        SeekBar volumeSlider = musicPanelView.findViewById(R.id.seekbar_volume);
        volumeSlider.setMax(deviceHelper.getMaxMusicVolume());
        volumeSlider.setProgress(deviceHelper.getMusicVolume());
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moves the main volume slider, whose own listener sets the device volume and
                // updates its icon.
                seekBarVolume.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // A touch anywhere outside the content closes the panel.
        musicPanelView.setOnTouchListener((view, event) -> {
            closeMusicController();
            return true;
        });
    }

    /**
     * Opens the QR scanner app if deviceHelper can launch one; otherwise a dialog offers to open
     * its store page, and only its confirm button closes the whole panel.
     */
    private void showQrCodeAlert() {
        if (!deviceHelper.launchQrCodeApp()) {
            showConfirmDialog(getString(R.string.qr_code_alert_title),
                    getString(R.string.qr_code_alert_des),
                    getString(R.string.install),
                    getString(R.string.cancel),
                    v2 -> {
                        hidePanel();
                        deviceHelper.openQrCodeStore();
                    }, v2 -> hideDialog());
            return;
        }
        hidePanel();
    }

    /**
     * Adds the screen timeout chooser, marks the current timeout and hides the controls until a
     * choice or an outside touch closes it.
     */
    private void showScreenTimeoutPanel() {
        if (timeoutPanelShown) return;
        timeoutPanelShown = true;
        timeoutPanelView = View.inflate(this, R.layout.layout_screen_time_out, null);
        ((RelativeLayout) rootView).addView(timeoutPanelView);
        screenTimeoutParams = (RelativeLayout.LayoutParams) timeoutPanelView.getLayoutParams();
        screenTimeoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        screenTimeoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        timeoutPanelView.setLayoutParams(screenTimeoutParams);
        if (isTablet) {
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) timeoutPanelView.findViewById(R.id.ln_screen_time_out).getLayoutParams();
            contentParams.leftMargin = tabletContentParams.leftMargin;
            if (tabletContentLayout.getHeight() > 0) {
                // On tablets the chooser sits at half the measured content height, once that
                // height is known.
                contentParams.topMargin = tabletContentLayout.getHeight() / 2;
                contentParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            timeoutPanelView.findViewById(R.id.ln_screen_time_out).setLayoutParams(contentParams);
        }
        setupTimeoutListeners();
        selectCurrentTimeout();
        controlView.setVisibility(View.INVISIBLE);
        timeoutPanelView.setOnTouchListener((view, event) -> {
            closeScreenTimeoutPanel();
            return true;
        });
    }

    /**
     * Adds the five-stream volume panel; bindVolumePanel must run before
     * setupVolumeSliderListeners because it assigns the sliders that the listeners are attached
     * to.
     */
    private void showVolumePanel() {
        if (volumePanelShown) return;
        volumePanelShown = true;
        volumePanelView = View.inflate(this, R.layout.layout_volumn, null);
        ((RelativeLayout) rootView).addView(volumePanelView);
        volumeLayoutParams = (RelativeLayout.LayoutParams) volumePanelView.getLayoutParams();
        volumeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        volumeLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        volumePanelView.setLayoutParams(volumeLayoutParams);
        if (isTablet) {
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) volumePanelView.findViewById(R.id.ln_main_volumn).getLayoutParams();
            contentParams.leftMargin = tabletContentParams.leftMargin;
            if (tabletContentLayout.getHeight() > 0) {
                // On tablets this panel sits at a quarter of the measured content height.
                contentParams.topMargin = tabletContentLayout.getHeight() / 4;
                contentParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            volumePanelView.findViewById(R.id.ln_main_volumn).setLayoutParams(contentParams);
        }
        bindVolumePanel();
        setupVolumeSliderListeners();
        controlView.setVisibility(View.INVISIBLE);
        volumePanelView.setOnTouchListener((view, event) -> {
            closeVolumePanel();
            return true;
        });
    }

    /**
     * The channel id and name are both the package name, which showNotification uses as the
     * channel id; IMPORTANCE_NONE keeps the ongoing notification silent.
     */
    private void createNotificationChannel() {
        String id = getPackageName();
        String name = getPackageName();
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        showNotification(true);
    }

    /**
     * Device brightness runs from 0 to 255, so 128 gives about 0.5 and the middle icon.
     */
    private void updateBrightnessIcon() {
        updateBrightnessIconLevel((float) deviceHelper.getBrightness() / 255);
    }

    /**
     * Reloads the settings and the favorite list; called again by many commands so they see
     * changes made elsewhere.
     */
    private void loadSettings() {
        settingsStore = ControlCenterSettings.loadOrCreate(this);
        controlItems = settingsStore.getAppFavorite();
    }

    /**
     * Picks the icon from the fraction of the maximum music volume; 9 of 15 is 0.6, which selects
     * the second level.
     */
    private void updateVolumeIcon() {
        int currentVolume = deviceHelper.getMusicVolume();
        int maxVolume = deviceHelper.getMaxMusicVolume();
        updateVolumeIconLevel(volumeIcon, (float) currentVolume / maxVolume);
    }

    /**
     * Standard close with a 300 ms fade.
     */
    final void hidePanel() {
        hidePanelDelayed(300);
    }

    /**
     * Detaches the callback from the held controller before another one is taken; any error from a
     * controller whose session is gone is ignored.
     */
    private void unregisterMediaCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaCallback != null && mediaController != null) {
            try {
                synchronized (this) {
                    mediaController.unregisterCallback(mediaCallback);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Chooses the icon for both the main button and, if open, the music panel button from whether
     * any music stream is currently playing.
     */
    private void updatePlayPauseIcon() {
        if (audioManager.isMusicActive()) {
            playPauseButton.setImageResource(R.drawable.ic_status_play);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_status_pause);
        }
        if (musicPanelView != null) {
            ImageView pauseIcon = musicPanelView.findViewById(R.id.img_music_controller_pause);
            if (audioManager.isMusicActive()) {
                pauseIcon.setImageResource(R.drawable.ic_status_play);
            } else {
                pauseIcon.setImageResource(R.drawable.ic_status_pause);
            }
        }
    }

    /**
     * Close with no fade, used right after views are built.
     */
    private void hidePanelImmediately() {
        hidePanelDelayed(0);
    }

    /**
     * Players change state a little after a media key, so the icon is checked again at 100 ms and
     * 1000 ms.
     */
    private void updatePlayPauseDelayed() {
        updatePlayPauseIcon();
        mainHandler.postDelayed(this::updatePlayPauseIcon, 100);
        mainHandler.postDelayed(this::updatePlayPauseIcon, 1000);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        mainLayout = controlView.findViewById(R.id.rl_main);
        bigLeftLayout = controlView.findViewById(R.id.rl_big_left);
        seekBarBrightness = controlView.findViewById(R.id.seekbar_brightness);
        seekBarBrightness.setPadding(0, 0, 0, 0);
        seekBarVolume = controlView.findViewById(R.id.seekbar_volumn);
        seekBarVolume.setPadding(0, 0, 0, 0);
        vibrationLayout = controlView.findViewById(R.id.rl_vibration);
        rotationLayout = controlView.findViewById(R.id.rl_rotation);
        lookLayout = controlView.findViewById(R.id.rl_look);
        wifiLayout = controlView.findViewById(R.id.rl_wifi);
        hotspotLayout = controlView.findViewById(R.id.rl_mobile_hotspot);
        bluetoothLayout = controlView.findViewById(R.id.rl_bluetooth);
        airModeLayout = controlView.findViewById(R.id.rl_airmode);
        flashlightLayout = controlView.findViewById(R.id.rl_flashlight);
        nightModeLayout = controlView.findViewById(R.id.rl_night_mode);
        brightnessIcon = controlView.findViewById(R.id.img_brightness);
        volumeIcon = controlView.findViewById(R.id.img_volumn);
        vibrationIcon = controlView.findViewById(R.id.img_vibration);
        flashlightIcon = controlView.findViewById(R.id.img_flashlight);

        recordScreenLayout = controlView.findViewById(R.id.rl_record_screen);
        recordIcon = controlView.findViewById(R.id.img_record_screen);
        recordTimerText = controlView.findViewById(R.id.txt_timeout_screen_recorder);

        rotationIcon = controlView.findViewById(R.id.img_rotation);
        rotationArrowIcon = controlView.findViewById(R.id.img_rotation_arrow);
        screenShotLayout = controlView.findViewById(R.id.rl_screen_shot);
        screenTimeoutLayout = controlView.findViewById(R.id.rl_screen_timeout);

        slot1Layout = controlView.findViewById(R.id.rl_slot_1);
        slot2Layout = controlView.findViewById(R.id.rl_slot_2);
        slot3Layout = controlView.findViewById(R.id.rl_slot_3);
        slot4Layout = controlView.findViewById(R.id.rl_slot_4);
        slot5Layout = controlView.findViewById(R.id.rl_slot_5);
        slot6Layout = controlView.findViewById(R.id.rl_slot_6);
        slot7Layout = controlView.findViewById(R.id.rl_slot_7);
        slot8Layout = controlView.findViewById(R.id.rl_slot_8);

        txtScreenTimeout = controlView.findViewById(R.id.txt_screen_timeout);

        nameText = controlView.findViewById(R.id.txt_name);
        artistText = controlView.findViewById(R.id.txt_artist);
        nextButton = controlView.findViewById(R.id.img_next);
        playPauseButton = controlView.findViewById(R.id.img_pause);
        previousButton = controlView.findViewById(R.id.img_previous);
        musicPlayerLayout = controlView.findViewById(R.id.ct_music_player);

        loadSlotIcons();
        applyPanelBackground();
        applyBackgrounds();

        // Finds the clicked slot by view id: action slots run a built-in shortcut or the QR flow,
        // other slots launch their package and close the panel.
        slotClickListener = v -> {
            for (int i = 0; i < controlItems.size(); i++) {
                if (controlItems.get(i).getResourceId() == v.getId()) {
                    if (controlItems.get(i).isAction()) {
                        switch (controlItems.get(i).getName()) {
                            case "CALCULATOR":
                            case "NOTE":
                            case "CAMERA":
                                hidePanel();
                                AppShortcuts.launchShortcut(this, deviceHelper, settingsStore, controlItems.get(i).getName());
                                break;
                            case "QR_CODE":
                                showQrCodeAlert();
                                break;
                        }
                    } else {
                        String packageName = controlItems.get(i).getPackageName();
                        // An empty package ends the search without doing anything.
                        if (TextUtils.isEmpty(packageName)) return;

                        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);

                        // A package with no launch intent is ignored and the panel stays open.
                        if (intent != null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            hidePanel();
                        }
                    }
                }
            }
        };

        //set click
        slot1Layout.setOnClickListener(slotClickListener);
        slot2Layout.setOnClickListener(slotClickListener);
        slot3Layout.setOnClickListener(slotClickListener);
        slot4Layout.setOnClickListener(slotClickListener);
        slot5Layout.setOnClickListener(slotClickListener);
        slot6Layout.setOnClickListener(slotClickListener);
        slot7Layout.setOnClickListener(slotClickListener);
        slot8Layout.setOnClickListener(slotClickListener);

        // Every slot, toggle and the music tile share the press animation; the two sliders get the
        // slider variant instead.
        slot1Layout.setOnTouchListener(pressScaleListener);
        slot2Layout.setOnTouchListener(pressScaleListener);
        slot3Layout.setOnTouchListener(pressScaleListener);
        slot4Layout.setOnTouchListener(pressScaleListener);
        slot5Layout.setOnTouchListener(pressScaleListener);
        slot6Layout.setOnTouchListener(pressScaleListener);
        slot7Layout.setOnTouchListener(pressScaleListener);
        slot8Layout.setOnTouchListener(pressScaleListener);
        seekBarBrightness.setOnTouchListener(sliderPressListener);
        seekBarVolume.setOnTouchListener(sliderPressListener);
        musicPlayerLayout.setOnTouchListener(pressScaleListener);
        wifiLayout.setOnTouchListener(pressScaleListener);
        airModeLayout.setOnTouchListener(pressScaleListener);
        bluetoothLayout.setOnTouchListener(pressScaleListener);
        hotspotLayout.setOnTouchListener(pressScaleListener);
        vibrationLayout.setOnTouchListener(pressScaleListener);
        rotationLayout.setOnTouchListener(pressScaleListener);
        lookLayout.setOnTouchListener(pressScaleListener);
        flashlightLayout.setOnTouchListener(pressScaleListener);
        nightModeLayout.setOnTouchListener(pressScaleListener);
        recordScreenLayout.setOnTouchListener(pressScaleListener);
        screenShotLayout.setOnTouchListener(pressScaleListener);
        screenTimeoutLayout.setOnTouchListener(pressScaleListener);
    }

    /**
     * Follows Bluetooth adapter state so the tile and the status line track changes made outside
     * the panel.
     */
    private void registerBluetoothReceiver() {
        bluetoothReceiver = createBluetoothReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    /**
     * Registers every receiver that onDestroy later unregisters; actionReceiver is not exported,
     * so only this app can send it commands.
     */
    private void registerReceivers() {
        actionReceiver = createActionReceiver();
        ContextCompat.registerReceiver(this, actionReceiver, new IntentFilter(getString(R.string.package_app) + ".ACTION"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Points media button events at the nested MediaButtonReceiver.
        mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

        registerWifiReceiver();
        registerHotspotReceiver();

        registerBluetoothReceiver();

        registerMusicReceiver();

        registerConfigurationReceiver();

        registerScreenReceiver();

        // Media sessions are only watched once a media app is chosen; connectMediaSessions also
        // needs notification access.
        if (settingsStore != null && !TextUtils.isEmpty(settingsStore.getMediaApplication())) {
            connectMediaSessions();
        }
    }

    /**
     * Rebuilds the views on configuration changes, so orientation and size changes get a fresh
     * layout.
     */
    private void registerConfigurationReceiver() {
        configReceiver = createConfigurationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, filter);
    }

    /**
     * Listens for play-state and metadata broadcasts from a fixed list of music player packages,
     * all delivered to createMusicReceiver.
     */
    private void registerMusicReceiver() {
        musicReceiver = createMusicReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.android.music.playstatechanged");
        iF.addAction("com.android.music.playbackcomplete");
        iF.addAction("com.android.music.queuechanged");

        iF.addAction("com.htc.music.playstatechanged");
        iF.addAction("com.htc.music.playbackcomplete");
        iF.addAction("com.htc.music.metachanged");

        iF.addAction("com.miui.player.playstatechanged");
        iF.addAction("com.miui.player.playbackcomplete");
        iF.addAction("com.miui.player.metachanged");

        iF.addAction("com.rdio.android.metachanged");
        iF.addAction("com.rdio.android.playstatechanged");

        iF.addAction("com.rhapsody.playstatechanged");
        iF.addAction("com.rhapsody.metachanged");

        iF.addAction("com.tbig.playerpro.metachanged");
        iF.addAction("com.tbig.playerpro.playstatechanged");
        iF.addAction("com.tbig.playerprotrial.metachanged");
        iF.addAction("com.tbig.playerprotrial.playstatechanged");

        iF.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
        iF.addAction("com.samsung.sec.android.MusicPlayer.playbackcomplete");
        iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        iF.addAction("com.sec.android.app.music.playstatechanged");
        iF.addAction("com.sec.android.app.music.playbackcomplete");
        iF.addAction("com.sec.android.app.music.metachanged");

        iF.addAction("com.samsung.music.metachanged");
        iF.addAction("com.samsung.music.playbackcomplete");
        iF.addAction("com.samsung.music.playstatechanged");
        iF.addAction("com.samsung.sec.metachanged");
        iF.addAction("com.samsung.sec.playbackcomplete");
        iF.addAction("com.samsung.sec.playstatechanged");
        iF.addAction("com.samsung.sec.android.metachanged");
        iF.addAction("com.samsung.sec.android.playbackcomplete");
        iF.addAction("com.samsung.sec.android.playstatechanged");

        iF.addAction("com.samsung.MusicPlayer.metachanged");
        iF.addAction("com.samsung.MusicPlayer.playstatechanged");
        iF.addAction("com.samsung.MusicPlayer.playbackcomplete");

        iF.addAction("com.jrtstudio.AnotherMusicPlayer.metachanged");
        iF.addAction("com.jrtstudio.AnotherMusicPlayer.playstatechanged");
        iF.addAction("com.jrtstudio.music.metachanged");
        iF.addAction("com.jrtstudio.music.playstatechanged");

        // doubleTwist
        iF.addAction("com.doubleTwist.androidPlayer.metachanged");
        iF.addAction("com.doubleTwist.androidPlayer.playstatechanged");

        iF.addAction("com.pandora.android.metachanged");
        iF.addAction("com.pandora.android.playstatechanged");

        // winamp
        iF.addAction("com.nullsoft.winamp.playstatechanged");
        iF.addAction("com.nullsoft.winamp.metachanged");

        iF.addAction("com.e8tracks.playstatechanged");
        iF.addAction("com.e8tracks.metachanged");

        // jetAudio
        iF.addAction("com.jetappfactory.jetaudio.playstatechanged");
        iF.addAction("com.jetappfactory.jetaudio.metachanged");

        iF.addAction("com.jetappfactory.jetaudioplus.playstatechanged");
        iF.addAction("com.jetappfactory.jetaudioplus.metachanged");

        // SoundCloud
        iF.addAction("com.soundcloud.android.playstatechanged");
        iF.addAction("com.soundcloud.android.metachanged");

        // Spotify
        iF.addAction("com.spotify.music.playbackstatechanged");
        iF.addAction("com.spotify.music.metachanged");

        iF.addAction("fm.last.android.metachanged");

        // Amazon's music player
        iF.addAction("com.amazon.mp3.metachanged");

        iF.addAction("com.andrew.apollo.metachanged");

        iF.addAction("com.real.IMP.playstatechanged");
        iF.addAction("com.real.IMP.playbackcomplete");
        iF.addAction("com.real.IMP.metachanged");

        // Sony's music apps
        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY");
        iF.addAction("com.sonyericsson.music.TRACK_COMPLETED");
        iF.addAction("com.sonyericsson.music.playbackcomplete");
        iF.addAction("com.sonyericsson.music.playstatechanged");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");

        //Amazon's Music
        iF.addAction("com.amazon.mp3.playstatechanged");

        // PowerAmp
        iF.addAction("com.maxmpz.audioplayer.playstatechanged");

        //last.fm
        iF.addAction("fm.last.android.metachanged");
        iF.addAction("fm.last.android.playbackpaused");
        iF.addAction("fm.last.android.playbackcomplete");

        iF.addAction("com.adam.aslfms.notify.playstatechanged");

        iF.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");

        registerReceiver(musicReceiver, iF);
    }

    /**
     * Screen off closes the panel; screen on is only logged.
     */
    private void registerScreenReceiver() {
        screenReceiver = createScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Both the Wi-Fi state and the network state actions arrive here, but only intents carrying a
     * Wi-Fi state extra change the tile.
     */
    private void registerWifiReceiver() {
        wifiReceiver = createWifiReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * The hotspot actions are written as plain strings, and the receiver reads the current state
     * from deviceHelper rather than from the intent.
     */
    private void registerHotspotReceiver() {
        hotspotReceiver = createHotspotReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        registerReceiver(hotspotReceiver, intentFilter);
    }

    /**
     * Rebuilds the overlay views, e.g. after a configuration change.
     */
    private void recreateViews() {
        // Uses the same order as onCreate, except that rootView already exists and is attached, so
        // its children are replaced and updateViewLayout is used instead of addView.
        super.onCreate();
        createWindowParams();
        loadSettings();
        measureScreen(windowManager);

        controlView = View.inflate(this, R.layout.layout_button_ios, null);

        dialogView = View.inflate(this, R.layout.layout_dialog, null);

        messageText = new TextView(this);
        recordingTimeText = new TextView(this);

        scrollView = controlView.findViewById(R.id.scrollView);
        scrollView.setScrolling(false);

        backgroundView = new View(this);
        ((RelativeLayout) rootView).removeAllViews();
        ((RelativeLayout) rootView).addView(backgroundView);
        setupBackgroundView();
        bindViews();

        ((RelativeLayout) rootView).addView(controlView);
        ((RelativeLayout) rootView).addView(messageText);
        ((RelativeLayout) rootView).addView(recordingTimeText);

        rootView.setVisibility(View.INVISIBLE);
        setupControlView();

        setupMessageTexts();

        rootContentParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        rootContentParams.height = screenHeight;
        mainLayout.setLayoutParams(rootContentParams);

        // The window layout is refreshed with new parameters; if that fails the service stops
        // itself.
        try {
            windowManager.updateViewLayout(rootView, windowParams);
        } catch (Exception e) {
            stopSelf();
        }

        createPanelTouchListener();
        rootView.setOnTouchListener(panelTouchListener);
        refreshState();
        setupListeners();

        // The flag is set by the configuration receiver when the overlay was hidden, so the
        // rebuilt overlay stays hidden and the flag is cleared.
        if ((boolean) PreferencesStore.getValue("HIDE_AFTER_CONFIGURATION_CHANGE", false)) {
            PreferencesStore.putValue("HIDE_AFTER_CONFIGURATION_CHANGE", false);
            hideOverlay();
        } else {
            hidePanelImmediately();
        }

        // Tablet mode needs the tablet content layout; if that layout is absent, isTablet is
        // turned off so the tablet code paths are skipped.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            tabletContentLayout = controlView.findViewById(R.id.rl_main_content_tablet);
            if (tabletContentLayout == null) {
                isTablet = false;
            } else {
                tabletContentParams = (RelativeLayout.LayoutParams) tabletContentLayout.getLayoutParams();
            }
        }
    }

    /**
     * Picks the panel background from the style: built-in image (random when the code is -1,
     * otherwise that image), gradient, plain color, a file path, or the default drawable when no
     * path is stored.
     */
    private void applyPanelBackground() {
        BackgroundStyle backgroundStyle = settingsStore.getBackground();
        if (backgroundStyle.isImageIos()) {
            int code = backgroundStyle.getRandomImage();
            if (code == -1) {
                // The landscape flag is passed so the blur image matches the current orientation.
                backgroundView.setBackground(QuickToggles.getRandomBlurBackground(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            } else {
                backgroundView.setBackground(QuickToggles.getBlurBackground(this, backgroundStyle.getRandomImage(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            }
        } else {
            if (backgroundStyle.isUseBackgroundColor()) {
                if (backgroundStyle.isGradient()) {
                    Drawable background = QuickToggles.createGradientDrawable(backgroundStyle);
                    backgroundView.setBackground(background);
                } else {
                    backgroundView.setBackgroundColor(settingsStore.getBackground().getBackgroundColor());
                }
            } else {
                if (settingsStore.getBackground().getBackgroundImage() == null) {
                    backgroundView.setBackground(ContextCompat.getDrawable(this, R.drawable.bg));
                } else {
                    Drawable d = Drawable.createFromPath(settingsStore.getBackground().getBackgroundImage());
                    backgroundView.setBackground(d);
                }
            }
        }
    }

    /**
     * Rebuilds every tile and slot background; called at bind time and when settings change.
     */
    private void applyBackgrounds() {
        applyToggleBackgrounds();
        applySlotBackgrounds();
    }

    private void applyToggleBackgrounds() {
        // Both sliders use the button color and radius from settings, with a selector background
        // for the pressed state.
        seekBarBrightness.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settingsStore.getBackgroundButton(), settingsStore.getButtonRadius()));
        seekBarVolume.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settingsStore.getBackgroundButton(), settingsStore.getButtonRadius()));
        seekBarBrightness.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        seekBarVolume.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        bigLeftLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        musicPlayerLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        // The four connection tiles use fixed colors and a fixed radius of 1000 instead of the
        // configured button radius.
        wifiLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16), settingsStore.getBackgroundButtonSelected(), 1000));
        airModeLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16), (int) Long.parseLong("fff19f28", 16), 1000));
        bluetoothLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16), settingsStore.getBackgroundButtonSelected(), 1000));
        hotspotLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16), (int) Long.parseLong("ff69da66", 16), 1000));
        vibrationLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), (int) Long.parseLong("ffffffff", 16), settingsStore.getButtonRadius()));
        rotationLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("ffffffff", 16), settingsStore.getBackgroundButton(), settingsStore.getButtonRadius()));
        lookLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        flashlightLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), Color.WHITE, settingsStore.getButtonRadius()));
        nightModeLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        recordScreenLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), Color.WHITE, settingsStore.getButtonRadius()));
        screenShotLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        screenTimeoutLayout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
    }

    /**
     * All eight slots share the configured button colors and radius.
     */
    private void applySlotBackgrounds() {
        slot1Layout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        slot2Layout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        slot3Layout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        slot4Layout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        slot5Layout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        slot6Layout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        slot7Layout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        slot8Layout.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
    }

    /**
     * Stretches backgroundView over the whole window so its alpha dims everything behind the
     * controls.
     */
    private void setupBackgroundView() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        backgroundView.setLayoutParams(params);
    }

    /**
     * Makes controlView fill rootView.
     */
    private void setupControlView() {
        controlLayoutParams = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
        controlLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        controlLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        controlView.setLayoutParams(controlLayoutParams);
    }

    /**
     * Puts the record tile back in its idle look; the timer text is reset to 3 to match the
     * countdown start.
     */
    private void resetRecordIcon() {
        recordIcon.setColorFilter(Color.WHITE);
        recordIcon.setVisibility(View.VISIBLE);
        recordTimerText.setVisibility(View.GONE);
        recordTimerText.setText("3");
    }

    /**
     * Copies device state into every control and restyles the status text. Brightness is reloaded
     * only when night shift is off, otherwise the night-mode look is kept.
     */
    private void refreshState() {
        if (MainService.nightShiftOn) {
            enableNightModeUi();
        } else {
            resetNightModeUi();
            if (brightnessPanelShown) {
                brightnessLayout.getSeekBarBrightness().setProgress(deviceHelper.getBrightness());
            }
            seekBarBrightness.setProgress(deviceHelper.getBrightness());
        }
        seekBarVolume.setMax(deviceHelper.getMaxMusicVolume());
        seekBarVolume.setProgress(deviceHelper.getMusicVolume());
        updateVolumeIcon();
        rotationLayout.setSelected(deviceHelper.isAutoRotationOn());
        updateRotationState(false);
        wifiLayout.setSelected(deviceHelper.isWifiEnabled());
        bluetoothLayout.setSelected(deviceHelper.isBluetoothEnabled());
        airModeLayout.setSelected(deviceHelper.isAirplaneModeOn());
        hotspotLayout.setSelected(deviceHelper.isHotspotEnabled());
        updateRingerState(false);
        if (messageText.getAlpha() == 0f) messageText.setText("");
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settingsStore.getTextSize());
        messageText.setTextColor(settingsStore.getTextColor());
        recordingTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settingsStore.getTextSize());
        recordingTimeText.setTextColor(settingsStore.getTextColor());
        // Timeout text: 30000 ms gives 30 and "30 second"; 90000 gives 90, "1" and remainder 30,
        // so "1m30s"; 60000 gives the singular minute; 120000 gives "2" with the plural.
        int time = deviceHelper.getScreenOffTimeout() / 1000;
        String txtTime;
        if (time < 60) {
            txtTime = time + " " + getString(R.string.str_second);
        } else {
            String minute = "" + time / 60;
            int second = time % 60;
            if (second != 0) {
                txtTime = minute + "m" + second + "s";
            } else if (time == 60) {
                txtTime = minute + " " + getString(R.string.str_minute);
            } else {
                txtTime = minute + " " + getString(R.string.str_minutes);
            }
        }
        String text = getString(R.string.screen_timeout) + "\n" + txtTime;
        txtScreenTimeout.setText(text);
        // Media sessions are reconnected 100 ms later if a media app is set, notification access
        // is on and no controller or session list is held; the music text is then refreshed.
        mainHandler.postDelayed(() -> {
            if (!TextUtils.isEmpty(settingsStore.getMediaApplication()) && QuickToggles.isNotificationListenerEnabled(this)) {
                if (activeSessions == null
                        || activeSessions.size() == 0
                        || mediaController == null) {
                    registerMediaSessions();
                }
            }
            updateMusicInfo();
        }, 100);
        // Ends any suppression started by showPanel or enableNightModeUi.
        suppressListeners = false;
    }

    /**
     * Shows one of three record tile looks: recording (tile selected with red icon), countdown in
     * progress (number instead of icon) or idle.
     */
    private void updateRecordState() {
        if (screenRecorder != null) {
            setRecordSelected(true);
            showRecordingIcon();
            updateRecordingTimeText();
        } else {
            // The countdown look is redrawn only while the countdown flag, the handler, the task
            // and a non-zero remaining count all say it is running.
            if (recordCountdownActive && countdownHandler != null && countdownRunnable != null && countdownSeconds != 0) {
                try {
                    recordIcon.setColorFilter((int) Long.parseLong("80ff0000", 16));
                    recordIcon.setVisibility(View.GONE);
                    recordTimerText.setText(String.valueOf(countdownSeconds));
                    recordTimerText.setVisibility(View.VISIBLE);
                    setRecordSelected(false);
                } catch (Exception ignored) {
                }
            } else {
                setRecordSelected(false);
                resetRecordIcon();
            }
        }
    }

    /**
     * Restores the full 0 to 255 brightness range and the non-night look on both the main slider
     * and the brightness panel, if open.
     */
    private void resetNightModeUi() {
        if (brightnessPanelShown) {
            brightnessLayout.getSeekBarBrightness().setMax(255);
        }
        seekBarBrightness.setMax(255);
        updateBrightnessIcon();
        if (brightnessPanelShown) brightnessLayout.setButtonNightShift(false);
        nightModeLayout.setSelected(false);
    }

    /**
     * Wires every tile. Tiles that need a permission first close the panel, open
     * PermissionActivity and store a permissionCallback that the "PERMISSON_GRANTED" command runs
     * later.
     */
    private void setupListeners() {
        setupMusicListeners();
        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A long press on the brightness slider opens the brightness panel, with an optional
        // vibration.
        seekBarBrightness.setOnLongTouchListener(new VerticalSeekBar.OnLongTouchListener() {
            @Override
            public void onLongTouch(long time) {
                if (settingsStore.isVibrationWhenClickHomeButton()) {
                    deviceHelper.vibrate();
                }
                showBrightnessPanel();
            }
        });

        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                deviceHelper.setMusicVolume(progress);
                updateVolumeIcon();
                if (!suppressListeners) {
                    // Shows the level as a whole percent; 7 of 15 gives 700 / 15 = 46 with integer
                    // division, so "46%".
                    showStatus(String.format(getString(R.string.state_media_volumn), progress * 100 / seekBar.getMax()) + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stores the drag start time in the static field.
                lastVolumeTouchTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A long press on the volume slider opens the five-stream volume panel.
        seekBarVolume.setOnLongTouchListener(new VerticalSeekBar.OnLongTouchListener() {
            @Override
            public void onLongTouch(long time) {
                if (settingsStore.isVibrationWhenClickHomeButton()) {
                    deviceHelper.vibrate();
                }
                showVolumePanel();
            }
        });

        rotationLayout.setOnClickListener(view -> toggleRotation());

        // Opens the screen-off app, or offers its store page in a dialog when it cannot be
        // launched.
        lookLayout.setOnClickListener(v -> {
            if (!deviceHelper.launchTurnOffScreenApp()) {
                showConfirmDialog(getString(R.string.lock_screen_alert_title),
                        getString(R.string.lock_screen_alert_des),
                        getString(R.string.install),
                        getString(R.string.cancel),
                        v2 -> {
                            hidePanel();
                            deviceHelper.openTurnOffScreenStore();
                        }, v2 -> hideDialog());
            } else {
                hidePanel();
            }
        });

        wifiLayout.setOnClickListener(v -> {
            // From API 29 an app cannot switch Wi-Fi itself, so the tile opens the Wi-Fi settings
            // and closes the panel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    hidePanel();
                } catch (Exception ignored) {
                }
            } else {
                // Turning Wi-Fi on while the hotspot is on asks first; confirming turns the
                // hotspot off and then Wi-Fi on.
                if (!deviceHelper.isWifiEnabled() && deviceHelper.isHotspotEnabled()) {
                    showDialog(getString(R.string.wifi), getString(R.string.turn_on_wifi_off_mobile_hotspot), v2 -> {
                        deviceHelper.setHotspot(false);
                        hotspotLayout.setSelected(false);
                        deviceHelper.setWifiEnabled(true);
                        hideDialog();
                    }, v2 -> hideDialog(), false);
                } else {
                    // Otherwise Wi-Fi is set to the opposite of the tile state; the tile itself is
                    // updated later by the Wi-Fi receiver.
                    deviceHelper.setWifiEnabled(!wifiLayout.isSelected());
                }
            }
        });

        wifiLayout.setOnLongClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            hidePanel();
            return false;
        });

        hotspotLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Opens the tethering screen of the system settings app by its explicit component.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                hidePanel();
                return false;
            }
        });

        bluetoothLayout.setOnClickListener(v -> {
            // The two Bluetooth permissions are checked in turn; each missing one starts its own
            // permission flow and the click ends there.
            if (!QuickToggles.isPermissionGranted(this, Manifest.permission.BLUETOOTH)) {
                hidePanel();
                startPermissionActivity(Manifest.permission.BLUETOOTH);
                permissionCallback = new TopBluetoothPermissionAction(this);
                return;
            }

            if (!QuickToggles.isPermissionGranted(this, Manifest.permission.BLUETOOTH_ADMIN)) {
                hidePanel();
                startPermissionActivity(Manifest.permission.BLUETOOTH_ADMIN);
                permissionCallback = new TopBluetoothAdminPermissionAction(this);
                return;
            }

            // The tile is flipped first and its new state is what is sent to the adapter.
            bluetoothLayout.setSelected(!bluetoothLayout.isSelected());
            deviceHelper.setBluetoothEnabled(bluetoothLayout.isSelected());
        });

        bluetoothLayout.setOnLongClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            hidePanel();
            return false;
        });

        // Airplane mode is never toggled directly; both click and long press open its settings.
        airModeLayout.setOnClickListener(v -> {
            deviceHelper.openAirplaneSettings();
            hidePanel();
        });

        airModeLayout.setOnLongClickListener(v -> {
            deviceHelper.openAirplaneSettings();
            hidePanel();
            return false;
        });

        hotspotLayout.setOnClickListener(v -> {
            if (!deviceHelper.isHotspotEnabled() && deviceHelper.isWifiEnabled()) {
                // Turning the hotspot on while Wi-Fi is on asks first; confirming turns Wi-Fi off
                // and then the hotspot on, once coarse location is granted.
                showDialog(getString(R.string.mobile_hotspot), getString(R.string.turn_on_mobile_hotspot_turn_off_wifi), (v1 -> {

                    hideDialog();
                    if (QuickToggles.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        deviceHelper.setWifiEnabled(false);
                        deviceHelper.setHotspot(true);
                    } else {
                        hidePanel();
                        startPermissionActivity(Manifest.permission.ACCESS_COARSE_LOCATION);
                        // This callback clears itself after running, so a later grant does not
                        // repeat the change.
                        permissionCallback = () -> {
                            deviceHelper.setWifiEnabled(false);
                            deviceHelper.setHotspot(true);
                            permissionCallback = null;
                        };
                    }
                }), v1 -> hideDialog(), false);
            } else {
                // Without a conflict, the hotspot is set to the opposite of the tile, again only
                // with coarse location granted.
                if (QuickToggles.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    deviceHelper.setHotspot(!hotspotLayout.isSelected());
                } else {
                    hidePanel();
                    startPermissionActivity(Manifest.permission.ACCESS_COARSE_LOCATION);
                    permissionCallback = new TopHotspotPermissionAction(this);
                }
            }
        });

        // The torch needs the camera permission; without it the panel closes and the flashlight
        // callback waits for the grant.
        flashlightLayout.setOnClickListener(view -> {
            if (!QuickToggles.isPermissionGranted(this, Manifest.permission.CAMERA)) {
                hidePanel();
                startPermissionActivity(Manifest.permission.CAMERA);
                permissionCallback = new TopFlashlightPermissionAction(this);
            } else {
                toggleFlashlight();
            }
        });

        nightModeLayout.setOnClickListener(view -> {
            toggleNightMode(true);
        });

        // A long press opens the night mode settings screen.
        nightModeLayout.setOnLongClickListener(view -> {
            hidePanel();
            startActivity(NightModeSettingsActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return false;
        });

        vibrationLayout.setOnClickListener(v -> {
            // From API 23 this tile cycles the Do Not Disturb filter, which needs notification
            // policy access; without access the panel closes and that settings screen opens
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (!n.isNotificationPolicyAccessGranted()) {
                    hidePanel();

                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                } else {
                    // cycle: all -> priority -> alarms -> none -> all
                    int newDnd;
                    switch (n.getCurrentInterruptionFilter()) {
                        case NotificationManager.INTERRUPTION_FILTER_ALL:
                            newDnd = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                            break;
                        case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                            newDnd = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                            break;
                        case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                            newDnd = NotificationManager.INTERRUPTION_FILTER_NONE;
                            break;
                        // Any other filter value, including the none filter, goes back to allowing
                        // all interruptions.
                        default:
                            newDnd = NotificationManager.INTERRUPTION_FILTER_ALL;
                            break;
                    }
                    n.setInterruptionFilter(newDnd);
                    updateInterruptionState(newDnd, true);
                }
            } else {
                // Before API 23 the ringer mode is cycled instead.
                deviceHelper.cycleRingerMode();
                updateRingerState(true);
            }
        });

        // The record tile has three cases: idle (start, after an optional countdown), countdown
        // shown (cancel it) and recording (stop and save).
        recordScreenLayout.setOnClickListener(view -> {
            recordCountdownActive = false;
            try {
                // Any countdown tick still pending is removed first, so a second tap cannot leave
                // two countdowns running.
                if (countdownRunnable != null && countdownHandler != null)
                    countdownHandler.removeCallbacks(countdownRunnable);
            } catch (Exception ignored) {
            }

            if (countdownHandler == null) {
                countdownHandler = new Handler();
            }
            if (screenRecorder == null) {
                // A visible timer text means a countdown is shown, so this tap cancels it in the
                // else branch below.
                if (recordTimerText.getVisibility() == View.GONE) {
                    // When the video encoder test is still pending, that test activity runs
                    // instead of recording.
                    if (VideoEncoder.load().isTestPending()) {
                        hidePanel();
                        startActivity(VideoTestActivity.createIntent(this));
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        hidePanel();
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        hidePanel();
                    }

                    // With the countdown on, the tile shows 3 and a countdown task is posted for
                    // one second later; otherwise the panel closes and the recording activity
                    // starts at once.
                    if (ControlCenterSettings.load().getVideoSettings().isEnableCountdown()) {
                        recordCountdownActive = true;
                        recordIcon.setColorFilter((int) Long.parseLong("80ff0000", 16));
                        recordIcon.setVisibility(View.GONE);
                        countdownSeconds = 3;
                        recordTimerText.setText(String.valueOf(countdownSeconds));
                        recordTimerText.setVisibility(View.VISIBLE);
                        countdownRunnable = new TopCountdownTask(this);
                        countdownHandler.postDelayed(countdownRunnable, 1000);
                    } else {
                        hidePanel();
                        startActivity(RecordingScreenActivity.createTopRightIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } else {
                    recordCountdownActive = false;
                    projectionManager = null;
                    setRecordSelected(false);
                    resetRecordIcon();
                }
            } else {
                recordCountdownActive = false;
                // Only a running recorder is stopped and saved; in both cases the tile and the
                // timer are reset.
                if (screenRecorder.isEnabled()) {
                    screenRecorder.stop();
                    // The saved file is passed to the media scanner so it shows up in media apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(screenRecorder.getOutputPath()))));
                    MediaScannerConnection.scanFile(this, new String[]{screenRecorder.getOutputPath()}, null, (path, uri) -> Log.d(TAG, "Finished scanning " + path + " New row: " + uri));
                    // The save path stays in the status line for 5000 ms.
                    showTimedStatus(getString(R.string.record_saved) + "\n" + screenRecorder.getRelativePath(), 5000);
                    showRecordingNotification(null);
                    QuickToggles.markNewScreenRecordingVideo();
                }
                setRecordSelected(false);
                resetRecordIcon();
                // A tick still pending would run on into the next recording.
                recordHandler.removeCallbacks(recordTimerRunnable);
                mainHandler.removeCallbacks(recordTimerRunnable);
                recordTimerRunnable = null;
                recordSeconds = 0;
                recordingTimeText.setText("");
                screenRecorder = null;
            }
        });

        screenShotLayout.setOnClickListener(view -> {
            // The screenshot activity starts 300 ms after the panel starts closing, by which time
            // the 250 ms fade started by hidePanel has finished.
            if (screenRecorder == null) {
                hidePanel();
                mainHandler.postDelayed(() -> startActivity(ScreenShotActivity.createStartScreenShotIntent(TopMainService.this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)), 300);
            } else {
                // Screenshots are refused during a recording, with a single-button dialog.
                showDialog(getString(R.string.screenshot),
                        getString(R.string.cannot_screenshots_while_recording_screen),
                        view1 -> {
                            hideDialog();
                        }, view1 -> {
                            hideDialog();
                        }, true);
            }
        });

        screenTimeoutLayout.setOnClickListener(view -> {
            showScreenTimeoutPanel();
        });
    }

    private void setupMusicListeners() {
        // Decides what a music tap does: with no media app it opens the main activity; without
        // notification access it asks for it; with metadata it opens the music controller;
        // otherwise it launches the media app.
        View.OnClickListener shortCutPlayer = view -> {
            if (TextUtils.isEmpty(settingsStore.getMediaApplication())) {
                deviceHelper.openMainActivity();
                hidePanel();
            } else {
                if (!QuickToggles.isNotificationListenerEnabled(this)) {
                    showDialog(getString(R.string.music_player),
                            getString(R.string.enable_notification_access), v2 -> {
                                deviceHelper.openNotificationAccessSettings();
                                hideDialog();
                                hidePanel();
                            }, v2 -> hideDialog(), false);
                    return;
                }
                if (currentMetadata != null) {
                    showMusicController();
                } else {
                    String packageName = settingsStore.getMediaApplication();
                    // If the media app has no launch intent, the main activity opens instead.
                    if (TextUtils.isEmpty(packageName) || getPackageManager().getLaunchIntentForPackage(packageName) == null) {
                        deviceHelper.openMainActivity();
                        hidePanel();
                        return;
                    }
                    startActivity(getPackageManager().getLaunchIntentForPackage(packageName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    hidePanel();
                }
            }
        };

        previousButton.setOnClickListener(view -> {
            // From API 21, with a media app set and a controller held, the key goes to that
            // session as a press and a release; without a controller the tap behaves like a music
            // tile tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(settingsStore.getMediaApplication()) && mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                } else {
                    shortCutPlayer.onClick(view);
                }
            } else {
                // Before API 21 the key is sent as an ordered ACTION_MEDIA_BUTTON broadcast with a
                // down event only, and the play icon is checked again afterwards.
                long eventtime = SystemClock.uptimeMillis();
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);
                updatePlayPauseDelayed();
            }
        });
        playPauseButton.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(settingsStore.getMediaApplication()) && mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                } else {
                    shortCutPlayer.onClick(view);
                }
            } else {
                long eventtime = SystemClock.uptimeMillis();
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);
                updatePlayPauseDelayed();

            }
        });
        nextButton.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(settingsStore.getMediaApplication()) && mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                } else {
                    shortCutPlayer.onClick(view);
                }
            } else {
                long eventtime = SystemClock.uptimeMillis();
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);
                updatePlayPauseDelayed();
            }
        });

        musicPlayerLayout.setOnClickListener(shortCutPlayer);
    }

    /**
     * Shrinks the overlay to the small top-right trigger area, or hides it when the control center is off.
     */
    private void collapseToTrigger() {
        if (settingsStore.isTurnOn()) {
            // The strip is six status bar heights tall and sensitivity times one status bar height
            // wide, pinned to the right edge: with 24 px and sensitivity 2 it is 144 by 48 px, at
            // x = screenWidth - 48.
            int statusBarHeight = QuickToggles.getStatusBarHeight(this);
            windowParams.height = (int) (6.0f * statusBarHeight);
            windowParams.width = (int) (statusBarHeight * settingsStore.getSensitive());
            windowParams.x = screenWidth - windowParams.width;
            windowParams.y = 0;
            // FLAG_NOT_FOCUSABLE is added only in the strip state, so the strip never takes key
            // focus from the app underneath.
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
            try {
                if (windowAttached) {
                    windowManager.updateViewLayout(rootView, windowParams);
                }
            } catch (Exception ignored) {
            }
        } else {
            // With the control center off, the window keeps its width but gets zero height.
            windowParams.height = 0;
            if (windowAttached) {
                rootView.post(() -> {
                    try {
                        windowManager.updateViewLayout(rootView, windowParams);
                    } catch (Exception ignored) {
                    }
                });
            }
        }
    }

    private void expandWindow() {
        // Full-screen size without FLAG_NOT_FOCUSABLE, so rootView can receive the back key that
        // dispatchKeyEvent uses to close the panel.
        windowParams.height = screenHeight;
        windowParams.width = screenWidth;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        // The layout update is posted so it runs after the current event; if the window cannot be
        // updated, the service stops.
        rootView.post(() -> {
            try {
                windowManager.updateViewLayout(rootView, windowParams);
            } catch (Exception e) {
                stopSelf();
            }
        });
    }

    private void createPanelTouchListener() {
        // Turns a pull on the strip into opening or closing the panel. It keeps the raw Y of every
        // sample in touchHistory and remembers whether the panel was open when the touch began.
        panelTouchListener = new View.OnTouchListener() {

            ArrayList<Float> touchHistory = new ArrayList<>();
            boolean thresholdReached = false;
            boolean panelWasOpen = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float result;
                // Touches are ignored while a close is still in progress or while the control
                // center is off.
                if (!touchEnabled) return false;
                if (!settingsStore.isTurnOn()) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = true;
                        updateRecordingTimeText();
                        thresholdReached = false;
                        // An open panel is one whose controls are visible, which is what later
                        // decides which release rule applies.
                        panelWasOpen = controlView.getAlpha() != 0;
                        computeExpandedPanelY();
                        if (controlView.getAlpha() == 0) {
                            // Before a pull from the closed state, the content is snapped to the
                            // open position so the drag moves it from there.
                            mainLayout.animate().y(expandedPanelY).setDuration(0);
                        }
                        touchDownTime = System.currentTimeMillis();
                        touchHistory.clear();
                        touchHistory.add(event.getRawY());
                        // A height under 500 means the window is still the trigger strip, so this
                        // touch starts a pull; checked before the window is grown below.
                        if (windowParams.height >= 0 && windowParams.height < 500) {
                            if (settingsStore.isVibrationWhenClickHomeButton()) {
                                deviceHelper.vibrate();
                            }
                        }
                        windowParams.width = screenWidth;
                        windowParams.height = screenHeight;
                        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;

                        if (isTablet) {
                            // On tablets the content is aligned to the right edge of the screen.
                            tabletContentParams.leftMargin = screenWidth - tabletContentParams.width;
                            tabletContentLayout.setLayoutParams(tabletContentParams);
                        }

                        rootView.post(() -> {
                            try {
                                windowManager.updateViewLayout(rootView, windowParams);
                            } catch (Exception e) {
                                stopSelf();
                            }
                        });
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        touchHistory.add(event.getRawY());

                        // The first move while the window is still small grows it to full screen
                        // and places the content at the open offset.
                        if (windowParams.height >= 0 && windowParams.height < screenHeight / 2) {
                            expandWindow();
                            if (rootContentParams != null) {
                                rootContentParams.topMargin = expandedPanelY;
                                mainLayout.setLayoutParams(rootContentParams);
                            }
                        }
                        // The content follows the finger at 30 %, so a 200 px drag moves it 60 px.
                        mainLayout.animate().y(expandedPanelY + (event.getRawY() - touchHistory.get(0)) * 0.3f).setDuration(0);
                        if (panelWasOpen) {
                            // For an open panel, pulling down keeps full opacity and pulling up
                            // fades it: with a 2000 px screen, 200 px up gives 1 - 1000 / 2000 =
                            // 0.5.
                            if (event.getRawY() > touchHistory.get(0)) {
                                result = 1;
                            } else {
                                result = 1 - (Math.abs(event.getRawY() - touchHistory.get(0)) * 5) / screenHeight;
                            }
                        } else {
                            // For a closed panel, opacity grows four times faster than the share
                            // of the screen dragged: 400 px on 2000 px gives 0.8.
                            result = (Math.abs(event.getRawY() - touchHistory.get(0)) * 4) / screenHeight;
                        }

                        if (result < 0) {
                            result = 0;
                        }

                        if (result > 1) {
                            result = 1;
                        }
                        if (!touchHistory.isEmpty()) {
                            // Past 0.85 the buttons animate in once; falling back below after
                            // crossing that line animates them out.
                            if (result > 0.85) {
                                thresholdReached = true;
                                if (controlView.getAlpha() == 0f) {
                                    rootView.post(() -> animateButtonsIn());
                                }
                            } else {
                                if (thresholdReached) {
                                    thresholdReached = false;
                                    if (controlView.getAlpha() == 1f) {
                                        animateButtonsOut();
                                    }
                                }
                            }
                            // The background stays transparent until the window has actually
                            // grown.
                            if (windowParams.height >= 0 && windowParams.height < screenHeight / 2) {
                                backgroundView.setAlpha(0f);
                            } else {
                                backgroundView.setAlpha(result);
                            }
                            backgroundView.invalidate();
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A release while the window is still small closes the panel and leaves
                        // the event unconsumed.
                        if (windowParams.height >= 0 && windowParams.height < screenHeight / 2) {
                            hidePanel();
                            return false;
                        }

                        touchDuration = System.currentTimeMillis() - touchDownTime;
                        lastTouchRawY = event.getRawY();
                        if (touchHistory.size() == 0) {
                            hidePanel();
                            return false;
                        }
                        float finalY = !touchHistory.isEmpty() ? touchHistory.get(touchHistory.size() - 1) : 0;
                        float penultimateY;

                        try {
                            penultimateY = touchHistory.get(touchHistory.size() - 2);
                        } catch (Exception ignored) {
                            penultimateY = finalY;
                        }
                        // A tap (last two samples within 5 px and a downward drag under 5 px)
                        // closes the panel.
                        if (Math.abs(finalY - penultimateY) < 5 && event.getRawY() - touchHistory.get(0) < 5) {
                            hidePanel();
                            touchHistory.clear();
                            return false;
                        }

                        if (!panelWasOpen) {
                            // From closed, releasing below half the open offset opens the panel;
                            // with an open offset of 150 px that line is at 75 px.
                            if (event.getRawY() > expandedPanelY / 2f) {
                                showPanel();
                            } else {
                                hidePanel();
                            }
                        } else {
                            // From open, the panel stays open only if the background is still more
                            // than 85 % opaque.
                            if (backgroundView.getAlpha() <= 0.85f) {
                                hidePanel();
                            } else {
                                showPanel();
                            }
                        }
                        touchHistory.clear();
                        // A check 100 ms later closes the panel if the window ended up small.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (windowParams.height >= 0 && windowParams.height < screenHeight / 2) {
                                    hidePanel();
                                }
                            }
                        }, 100);
                        return false;
                }
                return false;
            }
        };
    }

    private void createWindowParams() {
        // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        // Top-left gravity makes x and y offsets from the top-left corner, which collapseToTrigger
        // relies on to place the strip at the right edge.
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    /**
     * Takes the first session that is playing, or, when no controller is held, the first one from
     * the remembered package; it detaches the old callback, copies metadata and state, and
     * registers the shared callback.
     */
    private void updateActiveMediaController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (mediaCallback == null) {
                    mediaCallback = new MediaControllerCallback();
                }
                // Any exception during the scan is ignored, including one from a missing session
                // list.
                for (MediaController mediaController : activeSessions) {
                    currentPackageName = mediaController.getPackageName();
                    if ((mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING)
                            || (this.mediaController == null && currentPackageName.equals(musicPackageName))) {
                        unregisterMediaCallback();
                        this.mediaController = mediaController;
                        musicPackageName = currentPackageName;
                        currentMetadata = mediaController.getMetadata();
                        playbackState = mediaController.getPlaybackState();
                        updateMusicInfo();
                        mediaController.registerCallback(mediaCallback);
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private void registerMediaSessions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reading active sessions needs an enabled NotificationListener component, which is
            // passed as the key.
            sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName component = new ComponentName(this, NotificationListener.class);
            // Only one listener is kept: the one from an earlier call is removed first.
            if (sessionsListener != null) sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            sessionsListener = new SessionsChangedListener();
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, component);
            // The session list and the controller choice are updated together under the service
            // lock.
            synchronized (this) {
                activeSessions = sessionManager.getActiveSessions(component);
                updateActiveMediaController();
            }
        }
    }

    /**
     * Marks night shift as on in the shared MainService flag and in both tiles, with listeners
     * suppressed so the tile updates do not trigger anything.
     */
    private void enableNightModeUi() {
        suppressListeners = true;

        MainService.nightShiftOn = true;
        if (brightnessPanelShown)
            brightnessLayout.setButtonNightShift(true);
        nightModeLayout.setSelected(true);
        suppressListeners = false;
    }

    /**
     * One-button dialog: OK takes double weight and Cancel is removed.
     */
    private void showSingleButton() {
        TextView okBtn = dialogView.findViewById(R.id.txt_ok);
        TextView cancelBtn = dialogView.findViewById(R.id.txt_cancel);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) okBtn.getLayoutParams();
        params.weight = 2;
        okBtn.setLayoutParams(params);
        cancelBtn.setVisibility(View.GONE);
    }

    /**
     * Two-button dialog: Cancel is shown and OK goes back to equal weight.
     */
    private void showTwoButtons() {
        TextView okBtn = dialogView.findViewById(R.id.txt_ok);
        TextView cancelBtn = dialogView.findViewById(R.id.txt_cancel);

        cancelBtn.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) okBtn.getLayoutParams();
        params.weight = 1;
        okBtn.setLayoutParams(params);
    }

    /**
     * Recording look: red tinted icon and no timer text.
     */
    private void showRecordingIcon() {
        recordIcon.setVisibility(View.VISIBLE);
        recordIcon.setColorFilter((int) Long.parseLong("80ff0000", 16));
        recordTimerText.setVisibility(View.GONE);
        recordTimerText.setText("3");
    }

    /**
     * The icon's selected state holds the torch state; the tile, its tint and the status message
     * follow it.
     */
    private void updateFlashlightState() {
        if (flashlightIcon.isSelected()) {
            flashlightLayout.setSelected(true);
            flashlightIcon.setColorFilter(settingsStore.getBackgroundButtonSelected());
            showStatus(getString(R.string.state_turn_on_flash_light));
        } else {
            flashlightLayout.setSelected(false);
            flashlightIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
            showStatus(getString(R.string.state_turn_off_flash_light));
        }
    }

    /**
     * The recording time is shown only while not dragging, while recording and while the window is
     * expanded; otherwise it is cleared.
     */
    void updateRecordingTimeText() {
        if (isDragging || screenRecorder == null || (windowParams.height >= 0 && windowParams.height < screenHeight / 2))
            recordingTimeText.setText("");
        else {
            recordingTimeText.setText(String.format(getString(R.string.recording_screen_s), QuickToggles.formatTime(recordSeconds)));
        }
    }

    private void setupMessageTexts() {
        messageTextParams = (RelativeLayout.LayoutParams) messageText.getLayoutParams();
        messageTextParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        messageTextParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A fixed id lets recordingTimeText be laid out below messageText; messageText starts
        // under the status bar.
        messageText.setId(123);
        messageTextParams.setMargins(0, QuickToggles.getStatusBarHeight(this), 0, 0);
        messageText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        messageText.setTextColor(Color.WHITE);
        recordingTimeParams = (RelativeLayout.LayoutParams) recordingTimeText.getLayoutParams();
        recordingTimeParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        recordingTimeParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        recordingTimeParams.addRule(RelativeLayout.BELOW, 123);
        recordingTimeParams.setMargins(0, 0, 0, 0);
        recordingTimeText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        recordingTimeText.setTextColor(Color.WHITE);
        messageText.setLayoutParams(messageTextParams);
        recordingTimeText.setLayoutParams(recordingTimeParams);
    }

    /**
     * With metadata, fills the title, artist, art, duration and position and restarts the progress
     * tick; without it, shows a generic "music" label and the media app icon.
     */
    private void updateMusicInfo() {
        if (currentMetadata != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bitmap albumArt = currentMetadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);

                    String name = currentMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                    String artist = currentMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);

                    // The duration is in milliseconds; 215000 formats as " 3:35" because 215 - 180
                    // = 35 seconds remain after 3 minutes.
                    long duration = currentMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                    nameText.setText(name);
                    artistText.setText(artist);
                    if (musicPanelView != null) {

                        ImageView img = musicPanelView.findViewById(R.id.img_music_controller_image);
                        // Without album art the media app's icon is used, falling back to the
                        // music drawable.
                        if (albumArt != null) {
                            img.setImageBitmap(albumArt);
                        } else {
                            String packageName = settingsStore.getMediaApplication();
                            if (!TextUtils.isEmpty(packageName)) {
                                if (getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                                    Drawable drawable = new AppShortcuts(this).loadIcon(packageName, R.drawable.ic_music);
                                    img.setImageDrawable(drawable);
                                }
                            }
                        }

                        TextView txtSong = musicPanelView.findViewById(R.id.txt_music_controller_name);
                        TextView txtArtist = musicPanelView.findViewById(R.id.txt_music_controller_musician);
                        SeekBar songDuration = musicPanelView.findViewById(R.id.seekbar_duration);
                        TextView txtDurationMin = musicPanelView.findViewById(R.id.txt_music_controller_duration);
                        TextView txtDurationMax = musicPanelView.findViewById(R.id.txt_music_controller_long);
                        txtDurationMin.setVisibility(View.VISIBLE);
                        txtDurationMax.setVisibility(View.VISIBLE);
                        txtSong.setText(name);
                        txtArtist.setVisibility(View.VISIBLE);
                        txtArtist.setText(artist);

                        if (playbackState != null) {
                            // The position comes from the playback state when there is one;
                            // otherwise the last local value is kept.
                            musicPositionMs = playbackState.getPosition();
                        }
                        txtDurationMax.setText(String.format(Locale.US, "%2d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                        txtDurationMin.setText(String.format(Locale.US, "%2d:%02d", TimeUnit.MILLISECONDS.toMinutes(musicPositionMs),
                                TimeUnit.MILLISECONDS.toSeconds(musicPositionMs) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(musicPositionMs))));
                        songDuration.setMax((int) duration);
                        songDuration.setProgress((int) musicPositionMs);
                        // Removing before posting keeps only one progress tick running.
                        progressHandler.removeCallbacks(progressRunnable);
                        progressHandler.postDelayed(progressRunnable, 1000);
                    }
                    updatePlayPauseDelayed();
                }
            } catch (Throwable ignored) {
            }
        } else {
            if (musicPanelView != null) {
                ImageView img = musicPanelView.findViewById(R.id.img_music_controller_image);
                String packageName = settingsStore.getMediaApplication();
                Drawable drawable = new AppShortcuts(this).getAppIcon(packageName);
                img.setImageDrawable(drawable);

                TextView txtSong = musicPanelView.findViewById(R.id.txt_music_controller_name);
                TextView txtArtist = musicPanelView.findViewById(R.id.txt_music_controller_musician);
                txtSong.setText(getString(R.string.music));
                txtArtist.setVisibility(View.GONE);

                TextView txtDurationMin = musicPanelView.findViewById(R.id.txt_music_controller_duration);
                TextView txtDurationMax = musicPanelView.findViewById(R.id.txt_music_controller_long);

                txtDurationMin.setVisibility(View.GONE);
                txtDurationMax.setVisibility(View.GONE);
            }

            // The no-metadata branch shows the paused icon, and the music panel loses its artist
            // and time fields.
            playPauseButton.setImageResource(R.drawable.ic_status_pause);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (TextUtils.isEmpty(settingsStore.getMediaApplication())) {
                    nameText.setText(R.string.music);
                    artistText.setText("");
                } else {
                    nameText.setText(getString(R.string.music));
                    artistText.setText("");
                }
            } else {
                nameText.setText(getString(R.string.music));
                artistText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the option that matches the current timeout; only the eight listed second values have
     * an option, and any other leaves none selected.
     */
    private void selectCurrentTimeout() {
        View v = null;
        int timeS = deviceHelper.getScreenOffTimeout() / 1000;
        switch (timeS) {
            case 5:
                v = timeoutPanelView.findViewById(R.id.txt_5s);
                break;
            case 15:
                v = timeoutPanelView.findViewById(R.id.txt_15s);
                break;
            case 30:
                v = timeoutPanelView.findViewById(R.id.txt_30s);
                break;
            case 60:
                v = timeoutPanelView.findViewById(R.id.txt_1m);
                break;
            case 120:
                v = timeoutPanelView.findViewById(R.id.txt_2m);
                break;
            case 300:
                v = timeoutPanelView.findViewById(R.id.txt_5m);
                break;
            case 600:
                v = timeoutPanelView.findViewById(R.id.txt_10m);
                break;
            case 1800:
                v = timeoutPanelView.findViewById(R.id.txt_30m);
                break;
        }

        if (v != null) {
            v.setSelected(true);
        }
    }

    /**
     * Each slider writes its stream; a false return shows an error instead of changing the icon.
     */
    private void setupVolumeSliderListeners() {
        callVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (deviceHelper.setCallVolume(progress)) {
                    // The icon level is the fraction of that stream's own maximum.
                    updateVolumeIconLevel(callVolumeIcon, (float) progress / deviceHelper.getMaxCallVolume());
                } else {
                    showStatus(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mediaVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (deviceHelper.setMusicVolume(progress)) {
                    updateVolumeIconLevel(mediaVolumeIcon, (float) progress / deviceHelper.getMaxMusicVolume());
                } else {
                    showStatus(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alarmVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (deviceHelper.setAlarmVolume(progress)) {
                    updateVolumeIconLevel(alarmVolumeIcon, (float) progress / deviceHelper.getMaxAlarmVolume());
                } else {
                    showStatus(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        notificationVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (deviceHelper.setNotificationVolume(progress)) {
                    updateVolumeIconLevel(notificationVolumeIcon, (float) progress / deviceHelper.getMaxNotificationVolume());
                } else {
                    showStatus(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        systemVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (deviceHelper.setSystemVolume(progress)) {
                    updateVolumeIconLevel(systemVolumeIcon, (float) progress / deviceHelper.getMaxSystemVolume());
                } else {
                    showStatus(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Each option passes its value in seconds; selectTimeout converts to milliseconds.
     */
    private void setupTimeoutListeners() {
        timeoutPanelView.findViewById(R.id.txt_5s).setOnClickListener(view -> selectTimeout(view, 5));
        timeoutPanelView.findViewById(R.id.txt_15s).setOnClickListener(view -> selectTimeout(view, 15));
        timeoutPanelView.findViewById(R.id.txt_30s).setOnClickListener(view -> selectTimeout(view, 30));
        timeoutPanelView.findViewById(R.id.txt_1m).setOnClickListener(view -> selectTimeout(view, 60));
        timeoutPanelView.findViewById(R.id.txt_2m).setOnClickListener(view -> selectTimeout(view, 120));
        timeoutPanelView.findViewById(R.id.txt_5m).setOnClickListener(view -> selectTimeout(view, 300));
        timeoutPanelView.findViewById(R.id.txt_10m).setOnClickListener(view -> selectTimeout(view, 600));
        timeoutPanelView.findViewById(R.id.txt_30m).setOnClickListener(view -> selectTimeout(view, 1800));
    }

    /**
     * Binds the five sliders and icons in volumePanelView and loads each maximum before its
     * progress, so the progress is not clipped to the default maximum.
     */
    private void bindVolumePanel() {
        callVolumeSlider = volumePanelView.findViewById(R.id.seekbar_volumn_call);
        mediaVolumeSlider = volumePanelView.findViewById(R.id.seekbar_volumn_media);
        alarmVolumeSlider = volumePanelView.findViewById(R.id.seekbar_volumn_alarm);
        notificationVolumeSlider = volumePanelView.findViewById(R.id.seekbar_volumn_notification);
        systemVolumeSlider = volumePanelView.findViewById(R.id.seekbar_volumn_system);
        callVolumeIcon = volumePanelView.findViewById(R.id.img_volumn_call);
        mediaVolumeIcon = volumePanelView.findViewById(R.id.img_volumn_media);
        alarmVolumeIcon = volumePanelView.findViewById(R.id.img_volumn_alarm);
        notificationVolumeIcon = volumePanelView.findViewById(R.id.img_volumn_notification);
        systemVolumeIcon = volumePanelView.findViewById(R.id.img_volumn_system);
        callVolumeSlider.setPadding(0, 0, 0, 0);
        mediaVolumeSlider.setPadding(0, 0, 0, 0);
        alarmVolumeSlider.setPadding(0, 0, 0, 0);
        notificationVolumeSlider.setPadding(0, 0, 0, 0);
        callVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settingsStore.getBackgroundButton(), settingsStore.getButtonRadius()));
        mediaVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settingsStore.getBackgroundButton(), settingsStore.getButtonRadius()));
        alarmVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settingsStore.getBackgroundButton(), settingsStore.getButtonRadius()));
        notificationVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settingsStore.getBackgroundButton(), settingsStore.getButtonRadius()));
        systemVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settingsStore.getBackgroundButton(), settingsStore.getButtonRadius()));
        callVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        mediaVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        alarmVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        notificationVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        systemVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settingsStore.getBackgroundButton(), settingsStore.getBackgroundButtonSelected(), settingsStore.getButtonRadius()));
        callVolumeSlider.setMax(deviceHelper.getMaxCallVolume());
        mediaVolumeSlider.setMax(deviceHelper.getMaxMusicVolume());
        alarmVolumeSlider.setMax(deviceHelper.getMaxAlarmVolume());
        notificationVolumeSlider.setMax(deviceHelper.getMaxNotificationVolume());
        systemVolumeSlider.setMax(deviceHelper.getMaxSystemVolume());
        callVolumeSlider.setProgress(deviceHelper.getCallVolume());
        mediaVolumeSlider.setProgress(deviceHelper.getMusicVolume());
        alarmVolumeSlider.setProgress(deviceHelper.getAlarmVolume());
        notificationVolumeSlider.setProgress(deviceHelper.getNotificationVolume());
        systemVolumeSlider.setProgress(deviceHelper.getSystemVolume());
        updateVolumeIconLevel(callVolumeIcon, (float) deviceHelper.getCallVolume() / deviceHelper.getMaxCallVolume());
        updateVolumeIconLevel(mediaVolumeIcon, (float) deviceHelper.getMusicVolume() / deviceHelper.getMaxMusicVolume());
        updateVolumeIconLevel(alarmVolumeIcon, (float) deviceHelper.getAlarmVolume() / deviceHelper.getMaxAlarmVolume());
        updateVolumeIconLevel(notificationVolumeIcon, (float) deviceHelper.getNotificationVolume() / deviceHelper.getMaxNotificationVolume());
        updateVolumeIconLevel(systemVolumeIcon, (float) deviceHelper.getSystemVolume() / deviceHelper.getMaxSystemVolume());
    }

    private void showPanel() {
        // Ends the drag and refuses to open when the window is still small.
        isDragging = false;
        if (windowParams.height >= 0 && windowParams.height < screenHeight / 2) {
            hidePanel();
            return;
        }

        if (windowParams.height < screenHeight / 2) {
            hidePanel();
            return;
        }
        // Counted only when the panel really opens.
        refreshCount++;

        messageText.setVisibility(View.VISIBLE);
        // Listeners are suppressed while the controls are reloaded; refreshState clears the flag.
        suppressListeners = true;
        if (MainService.nightShiftOn) {
            enableNightModeUi();
        } else {
            resetNightModeUi();
            if (brightnessPanelShown) {
                brightnessLayout.getSeekBarBrightness().setProgress(deviceHelper.getBrightness());
            }
            seekBarBrightness.setProgress(deviceHelper.getBrightness());
        }

        seekBarVolume.setProgress(deviceHelper.getMusicVolume());

        updateRecordState();
        // A full state refresh follows after 500 ms.
        mainHandler.postDelayed(() -> refreshState(), 500);

        // Animates toward 1.2 but clamps at 1, so full opacity is reached before the 200 ms end.
        ValueAnimator alphaAnim = ValueAnimator.ofFloat(backgroundView.getAlpha(), 1.2f);
        alphaAnim.setDuration(200);
        alphaAnim.addUpdateListener(animation -> {
            float animatedValue = (float) animation.getAnimatedValue();
            if (animatedValue > 1) animatedValue = 1;
            backgroundView.setAlpha(animatedValue);
        });
        alphaAnim.setStartDelay(50);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.start();

        // The content slides to the open offset over 150 ms.
        mainLayout.animate().y(expandedPanelY).setDuration(150).setInterpolator(new DecelerateInterpolator());
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (controlView.getAlpha() == 0f) {
                    animateButtonsIn();
                }
            }
        });

        // The rating prompt is considered only while enabled, not already showing, not recording
        // and with high-quality video supported.
        if ((boolean) PreferencesStore.getValue("OPEN_RATE_ME", true)
                && !RateActivity.isForeground
                && screenRecorder == null
                && VideoEncoder.load().isHighQualitySupported()) {
            int openCount = (int) PreferencesStore.getValue("OPEN_RATE_ME_COUNT", 0);
            long moreThan = (long) PreferencesStore.getValue("MORE_THAN_COUNT", 5L);
            if (refreshCount >= moreThan) {
                boolean openRate;
                // With no earlier prompts it opens once the count is reached; otherwise it opens
                // at random: with 3 earlier prompts and threshold 910, nextInt(1000) must exceed
                // 940, a 59 in 1000 chance, and never after 15 prompts.
                if (openCount != 0 || screenRecorder != null) {
                    long moreThanRandomNumber = (long) PreferencesStore.getValue("MORE_THAN_RANDOM_NUMBER", 910L);
                    openRate = openCount < 15 && new Random().nextInt(1000) > moreThanRandomNumber + openCount * 10;
                } else {
                    openRate = true;
                }
                if (openRate) {
                    mainHandler.postDelayed(() -> startActivity(RateActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), 1000);
                }
            }
        }

        // Only logs whether Wi-Fi and mobile networks are connected; nothing else reads these
        // values.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        boolean connected_WIFI = false;
        boolean connected_MOBILE = false;
        for (Network network : networks) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            // getNetworkInfo can return null for a network that has disappeared; it is skipped.
            if (networkInfo == null) continue;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                connected_WIFI |= networkInfo.isConnected();
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                connected_MOBILE |= networkInfo.isConnected();
        }
        Log.d(MainService.class.getSimpleName(), "Wifi connected: " + connected_WIFI);
        Log.d(MainService.class.getSimpleName(), "Mobile connected: " + connected_MOBILE);
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        // Returns before any setup when the control center is off or not in the top-right mode,
        // leaving the service without a window.
        if (!ControlCenterSettings.loadOrCreate(this).isTurnOn() || !ControlCenterSettings.loadOrCreate(this).isTopRight()) {
            return;
        }
        // Channels exist from API 26 (O) on; below that the notification needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        } else {
            showNotification(true);
        }
        // Settings, receivers and window size come before the views, because binding and
        // refreshing read them.
        serviceRunning = true;
        createWindowParams();
        loadSettings();
        shortcutLauncher = new AppShortcuts(this);
        registerReceivers();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        measureScreen(windowManager);

        deviceHelper = new QuickToggles(this);

        controlView = View.inflate(this, R.layout.layout_button_ios, null);

        dialogView = View.inflate(this, R.layout.layout_dialog, null);

        messageText = new TextView(this);
        recordingTimeText = new TextView(this);

        scrollView = controlView.findViewById(R.id.scrollView);
        scrollView.setScrolling(false);

        // rootView closes the panel on the back key when the window is over half the screen tall,
        // which only happens while the panel is open.
        rootView = new RelativeLayout(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                Log.e(TAG, "dispatchKeyEvent: " + event.toString());
                if (windowParams.height > screenHeight / 2 && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    hidePanel();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void setOnKeyListener(OnKeyListener l) {
                super.setOnKeyListener(l);
            }
        };

        backgroundView = new View(this);
        ((RelativeLayout) rootView).addView(backgroundView);
        // backgroundView goes in first so it is drawn under the controls and texts.
        setupBackgroundView();

        // The overlay stays invisible until the first delayed collapse makes it visible.
        rootView.setVisibility(View.INVISIBLE);
        bindViews();

        ((RelativeLayout) rootView).addView(controlView);
        ((RelativeLayout) rootView).addView(messageText);
        ((RelativeLayout) rootView).addView(recordingTimeText);

        setupControlView();
        setupMessageTexts();

        // The main layout is given the full screen height.
        rootContentParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        rootContentParams.height = screenHeight;
        mainLayout.setLayoutParams(rootContentParams);
        // If the overlay cannot be added, for example when overlay permission is missing, the
        // service stops itself and the setup below is skipped.
        try {
            windowManager.addView(rootView, windowParams);
        } catch (Exception e) {
            stopSelf();
            return;
        }

        // The touch listener and the state refresh need the attached window and the bound views.
        createPanelTouchListener();
        rootView.setOnTouchListener(panelTouchListener);
        refreshState();
        setupListeners();

        // Fill-after keeps the status text at the end alpha of each fade.
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setFillAfter(true);

        fadeInAnimation.setDuration(200);
        fadeInAnimation.setFillAfter(true);

        windowAttached = true;

        // The same hide-after-change check as recreateViews.
        if ((boolean) PreferencesStore.getValue("HIDE_AFTER_CONFIGURATION_CHANGE", false)) {
            PreferencesStore.putValue("HIDE_AFTER_CONFIGURATION_CHANGE", false);
            hideOverlay();
        } else {
            hidePanelImmediately();
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            tabletContentLayout = controlView.findViewById(R.id.rl_main_content_tablet);
            if (tabletContentLayout == null) {
                isTablet = false;
            } else {
                tabletContentParams = (RelativeLayout.LayoutParams) tabletContentLayout.getLayoutParams();
            }
        }

        // A second, animated close follows the immediate one.
        hidePanel();
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        try {
            if (rootView != null) {
                windowManager.removeViewImmediate(rootView);
            }
        } catch (Exception ignored) {
        }

        if (screenRecorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                screenRecorder.stop();
            }
            screenRecorder = null;
        }

        if (ControlCenterSettings.load().isTurnOn()
                && ControlCenterSettings.load().isTopRight()) {
            Intent intent = new Intent(this, TopMainService.class);
            intent.setPackage(getPackageName());
            // The restart is a one-shot PendingIntent fired by an ELAPSED_REALTIME alarm.
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
            }
        }

        // All receivers are registered together in registerReceivers, so a non-null actionReceiver
        // means all of them are registered.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(hotspotReceiver);
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(screenReceiver);
            unregisterReceiver(configReceiver);
            unregisterReceiver(musicReceiver);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }

        // The sessions listener is removed from the manager that registerMediaSessions stored.
        if (sessionsListener != null) sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        sendBroadcast(new Intent("YouWillNeverKillMe"));
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning true tells the scheduler that the job keeps running until jobFinished; the
        // parameters are kept for that call.
        jobParams = params;
        ControlCenterSettings settings = ControlCenterSettings.load();
        return settings.isTurnOn() && settings.isTopRight();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true from onStopJob asks the scheduler to reschedule the job, again only while
        // the mode is enabled.
        ControlCenterSettings settings = ControlCenterSettings.load();
        return settings.isTurnOn() && settings.isTopRight();
    }

    /**
     * Opens the panel without a touch: the window is grown, the offset computed and showPanel run.
     */
    private void expandAndShow() {
        expandWindow();
        computeExpandedPanelY();
        showPanel();
    }

    /**
     * The tile's activated state marks a transition (turning on or off) and its selected state
     * marks on.
     */
    private BroadcastReceiver createBluetoothReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_CONNECTING:
                        showStatus(getString(R.string.state_bluetooth_is_connecting));
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        showStatus(getString(R.string.state_bluetooth_is_connected));
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothLayout.setActivated(false);
                        bluetoothLayout.setSelected(false);
                        showStatus(getString(R.string.state_bluetooth_is_off));
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothLayout.setActivated(true);
                        bluetoothLayout.setSelected(false);
                        showStatus(getString(R.string.state_bluetooth_is_turning_on));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothLayout.setActivated(false);
                        bluetoothLayout.setSelected(true);
                        showStatus(getString(R.string.state_bluetooth_is_on));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothLayout.setActivated(true);
                        showStatus(getString(R.string.state_bluetooth_is_turning_off));
                        break;
                }
            }
        };
    }

    private BroadcastReceiver createConfigurationReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A width of 0 (set by hideOverlay), as opposed to MATCH_PARENT, means the overlay
                // is hidden, so the flag keeps it hidden after the rebuild.
                if (windowParams.width != ViewGroup.LayoutParams.MATCH_PARENT && windowParams.width <= 0) {
                    PreferencesStore.putValue("HIDE_AFTER_CONFIGURATION_CHANGE", true);
                }
                // From API 23 the views are rebuilt in place; earlier versions stop the service
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    recreateViews();
                } else {
                    stopSelf();
                }
            }
        };
    }

    private BroadcastReceiver createMusicReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        try {
                            String artist = extras.getString("artist");
                            extras.getString("album");
                            String track = extras.getString("track");
                            if (track == null || track.isEmpty()) {
                                extras.getString("TRACK_NAME");
                            }
                            if (artist == null || artist.isEmpty()) {
                                extras.getString("ARTIST_NAME");
                            }

                            String path = extras.getString("TRACK_URI");
                            if (path != null && !path.isEmpty()) {
                                Uri uri = Uri.parse(path);
                                Bitmap bitmap = null;
                                try {
                                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }

                            }
                        } catch (BadParcelableException e) {
                            Log.d(TAG, "onReceive: " + e.toString());
                        } catch (RuntimeException e) {
                            Log.d(TAG, "onReceive: " + e.toString());
                        }
                    }
                }
            }
        };
    }

    private BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Turning the screen off closes the panel.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.d(TAG, Intent.ACTION_SCREEN_OFF);
                    hidePanel();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d(TAG, Intent.ACTION_SCREEN_ON);
                }
            }
        };
    }

    private BroadcastReceiver createHotspotReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The tile and message follow the current hotspot state, whichever of the two
                // actions arrived.
                if (deviceHelper.isHotspotEnabled()) {
                    hotspotLayout.setSelected(true);
                    showStatus(getString(R.string.state_mobile_hotspot_is_enabled));
                } else {
                    hotspotLayout.setSelected(false);
                    showStatus(getString(R.string.state_mobile_hotspot_is_disabled));
                }
            }
        };
    }

    private BroadcastReceiver createWifiReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The network state action carries no Wi-Fi state extra, so it falls to
                // WIFI_STATE_UNKNOWN and changes nothing.
                int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifiStateExtra) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiLayout.setActivated(false);
                        wifiLayout.setSelected(true);
                        showStatus(getString(R.string.state_wifi_is_enabled));
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiLayout.setActivated(true);
                        wifiLayout.setSelected(false);
                        showStatus(getString(R.string.state_wifi_is_enabling));
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiLayout.setActivated(false);
                        wifiLayout.setSelected(false);
                        showStatus(getString(R.string.state_wifi_is_disabled));
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiLayout.setActivated(true);
                        showStatus(getString(R.string.state_wifi_is_disabling));
                        break;
                }
            }
        };
    }

    /**
     * Hides the overlay fully (zero size, GONE) and switches the notification to offer showing it;
     * SHOW_OR_HIDE tells the two states apart by the width.
     */
    private void hideOverlay() {
        windowParams.width = 0;
        windowParams.height = 0;
        rootView.setVisibility(View.GONE);
        showNotification(false);
        windowManager.updateViewLayout(rootView, windowParams);
    }

    /**
     * The argument is true while the overlay is shown, so the notification offers to hide it.
     * Re-posting with startForeground keeps the service in the foreground.
     */
    private void showNotification(boolean hidden) {
        Intent showOrHidePanelIntent = new Intent();
        showOrHidePanelIntent.setAction(getString(R.string.package_app) + ".ACTION");
        showOrHidePanelIntent.setPackage(getPackageName());
        showOrHidePanelIntent.putExtra(".ACTION", "SHOW_OR_HIDE");
        // The two PendingIntents differ only in extras, which do not count when intents are
        // matched, so distinct request codes keep one from replacing the other.
        PendingIntent showOrHidePanelPendingIntent = PendingIntent.getBroadcast(this, 12345, showOrHidePanelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent settingsIntent = new Intent();
        settingsIntent.setAction(getString(R.string.package_app) + ".ACTION");
        settingsIntent.setPackage(getPackageName());
        settingsIntent.putExtra(".ACTION", "SETTING");
        PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(this, 123456, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String id = getPackageName(); // default notification channel id

        String tapTo = getString(R.string.tap_to_show);
        String title = getString(R.string.app_name);

        if (hidden) {
            tapTo = getString(R.string.tap_to_hide);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_control_center);
        builder.setContentTitle(title);
        builder.setContentText(tapTo);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.addAction(new NotificationCompat.Action(hidden ? R.drawable.ic_visibility_off_black_24dp : R.drawable.ic_visibility_black_24dp,
                hidden ? getString(R.string.close) : getString(R.string.open), showOrHidePanelPendingIntent));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_settings_black_24dp, getString(R.string.settings), settingsPendingIntent));

        startForeground(2, builder.build());
    }

    /**
     * Each slot layout is expected to hold its icon as child 0 and its label as child 1; action
     * slots also get a size from their type.
     */
    private void loadSlotIcons() {
        if (controlItems != null) {
            for (int i = 0; i < controlItems.size(); i++) {
                AppSlot item = controlItems.get(i);
                if (item.isAction()) {
                    Drawable drawable = shortcutLauncher.getShortcutIcon(item.getName());
                    ViewGroup main = controlView.findViewById(item.getResourceId());
                    if (main != null) {
                        ImageView icon = (ImageView) main.getChildAt(0);
                        icon.setImageDrawable(drawable);
                        ((TextView) main.getChildAt(1)).setText(shortcutLauncher.getShortcutLabel(item.getName()));

                        ViewGroup.LayoutParams lp = icon.getLayoutParams();
                        lp.height = lp.width = QuickToggles.getIconSizeForType(this, item.getName());
                        icon.setLayoutParams(lp);
                        controlView.findViewById(item.getResourceId()).setVisibility(View.VISIBLE);
                    }

                } else {
                    Drawable drawable = shortcutLauncher.getAppIcon(item.getPackageName());
                    ViewGroup main = controlView.findViewById(item.getResourceId());
                    if (main != null) {
                        ImageView icon = (ImageView) main.getChildAt(0);
                        icon.setImageDrawable(drawable);
                        ((TextView) main.getChildAt(1)).setText(shortcutLauncher.getAppLabel(item.getPackageName()));
                        controlView.findViewById(item.getResourceId()).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Hides all slots before loadSlotIcons shows the ones that are still configured.
     */
    public void hideSlots() {
        slot1Layout.setVisibility(View.INVISIBLE);
        slot2Layout.setVisibility(View.INVISIBLE);
        slot3Layout.setVisibility(View.INVISIBLE);
        slot4Layout.setVisibility(View.INVISIBLE);
        slot5Layout.setVisibility(View.INVISIBLE);
        slot6Layout.setVisibility(View.INVISIBLE);
        slot7Layout.setVisibility(View.INVISIBLE);
        slot8Layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes the brightness panel, shows the controls again and reloads the main slider.
     */
    private void closeBrightnessPanel() {
        refreshState();
        brightnessPanelShown = false;
        controlView.setVisibility(View.VISIBLE);
        seekBarBrightness.setProgress(deviceHelper.getBrightness());
        ((RelativeLayout) rootView).removeView(brightnessLayout);
    }

    /**
     * The open offset is a multiple of the status bar height; with 24 px it is 72 px on tablets,
     * 26 px in landscape and 60 px in portrait.
     */
    private void computeExpandedPanelY() {
        if (isTablet) {
            expandedPanelY = QuickToggles.getStatusBarHeight(this) * 3;
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                expandedPanelY = (int) (QuickToggles.getStatusBarHeight(this) * 1.1);
            } else {
                expandedPanelY = (int) (QuickToggles.getStatusBarHeight(this) * 2.5);
            }
        }
    }

    /**
     * The icon state is flipped first and is what is sent to the torch; if that fails the flip is
     * undone and an error is shown.
     */
    final void toggleFlashlight() {
        flashlightIcon.setSelected(!flashlightIcon.isSelected());

        if (!deviceHelper.setTorch(flashlightIcon.isSelected())) {
            showStatus(getString(R.string.error_camera_using_fail_turn_flashlight));
            flashlightIcon.setSelected(!flashlightIcon.isSelected());
        } else {
            updateFlashlightState();
        }
    }

    /**
     * Removes the music controller and clears its view so updateMusicInfo stops touching it.
     */
    private void closeMusicController() {
        refreshState();
        controlView.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(musicPanelView);
        musicPanelShown = false;
        musicPanelView = null;
    }

    /**
     * Shrinks from 1 to 0.77 in 80 ms, then hides the controls at the same moment.
     */
    void animateButtonsOut() {
        ValueAnimator a = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("scale", 1f, 0.77f));
        a.setDuration(80);
        a.addUpdateListener(valueAnimator -> {
            float scale = (Float) valueAnimator.getAnimatedValue("scale");
            scaleButtons(scale);
        });
        a.setInterpolator(new DecelerateInterpolator());
        a.start();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                controlView.setAlpha(0f);
            }
        }, 80);
    }

    /**
     * Channel for the saved-video notification; needed only from API 26.
     */
    private void createVideoNotificationChannel() {
        // Create a Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name_view_video);
            String description = getString(R.string.channel_description_view_video);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(videoChannelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Removes the volume panel and reloads the main slider from the device.
     */
    private void closeVolumePanel() {
        refreshState();
        volumePanelShown = false;
        controlView.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(volumePanelView);
        seekBarVolume.setProgress(deviceHelper.getMusicVolume());
    }

    /**
     * Does nothing without notification access, because session listing needs it.
     */
    public void connectMediaSessions() {
        if (QuickToggles.isNotificationListenerEnabled(this)) {
            registerMediaSessions();
        }
    }

    /**
     * Posts a notification that opens MainActivity with the video list extra; the random id lets a
     * new notification appear beside earlier ones instead of replacing them.
     */
    private void showRecordingNotification(String pathVideo) {
        createVideoNotificationChannel();
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra(ListVideoActivity.class.getSimpleName(), true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent((int) new Date().getTime(),
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, videoChannelId)
                .setSmallIcon(R.drawable.ic_video_library_black_24dp)
                .setContentTitle(getString(R.string.screen_recorder))
                .setContentText(getString(R.string.tap_to_open_your_video_recorder))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        notificationManager.notify(new Random().nextInt(100000), builder.build());
    }

    /**
     * The tile is flipped and its new state sent to the device; the arrow then turns one full
     * circle in 500 ms.
     */
    private void toggleRotation() {
        rotationLayout.setSelected(!rotationLayout.isSelected());
        deviceHelper.changeAutoRotation(rotationLayout.isSelected());
        updateRotationState(true);

        ObjectAnimator animator = ObjectAnimator.ofFloat(rotationArrowIcon, "rotation", 0f, 360f);
        animator.setDuration(500);
        animator.start();

        if (rotationLayout.isSelected()) {
            showStatus(getString(R.string.state_screen_rotation_on));
        } else {
            showStatus(getString(R.string.state_screen_rotation_off));
        }
    }

    /**
     * Turning on sends -2 on the night mode action and starts NightModeService; turning off sends
     * -1 and clears the shared flag. Both update the tiles.
     */
    private void toggleNightMode(boolean showMessage) {
        Intent intent = new Intent(this, NightModeService.class);
        if (!MainService.nightShiftOn) {
            sendNightModeBroadcast(-2);
            startService(intent);
            if (brightnessPanelShown)
                brightnessLayout.setButtonNightShift(true);
            nightModeLayout.setSelected(true);
            settingsStore.save();
            enableNightModeUi();
            if (showMessage) {
                showStatus(getString(R.string.state_turn_on_night_mode));
            }
        } else {
            sendNightModeBroadcast(-1);
            MainService.nightShiftOn = false;
            if (brightnessPanelShown)
                brightnessLayout.setButtonNightShift(false);
            nightModeLayout.setSelected(false);
            resetNightModeUi();
            if (showMessage) {
                showStatus(getString(R.string.state_turn_off_night_mode));
            }
        }

    }

    /**
     * Shows the controls and runs the scale from 0.77 to 1.5 over 420 ms; rows with larger offsets
     * in computeScale reach full size later, which staggers them.
     */
    void animateButtonsIn() {
        controlView.setAlpha(1f);
        ValueAnimator a = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("scale", 0.77f, 1.5f));
        a.setDuration(420);
        a.setInterpolator(new DecelerateInterpolator(1.3f));
        a.addUpdateListener(valueAnimator -> {
            float scale = (Float) valueAnimator.getAnimatedValue("scale");
            scaleButtons(scale);
        });
        a.start();
    }

    /**
     * Schedules this service as job 1 to run between 50 and 100 ms from now.
     */
    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, TopMainService.class);
        JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
        builder.setMinimumLatency(50L);
        builder.setOverrideDeadline(100L);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Removes the screen sub-panel and shows the controls again.
     */
    private void closeScreenPanel() {
        refreshState();
        screenPanelShown = false;
        controlView.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(screenPanelView);
    }

    /**
     * Handles commands sent in the ".ACTION" extra; all are ignored while the control center is
     * off or not in the top-right mode.
     */
    private BroadcastReceiver createActionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(".ACTION");
                if (action == null) return;
                if (!settingsStore.isTurnOn() || !settingsStore.isTopRight()) {
                    return;
                }

                switch (action) {
                    case "ACTION_STOP_JOB_SEVICE":
                        if (jobParams == null) return;
                        jobFinished(jobParams, false);
                        break;
                    case "SHOW_OR_HIDE":
                        // Toggles between hidden and shown using the width that hideOverlay sets
                        // to 0.
                        if (windowParams.width == ViewGroup.LayoutParams.MATCH_PARENT || windowParams.width > 0) {
                            hideOverlay();
                        } else {
                            restoreOverlay();
                        }
                        break;
                    case "ACTION_SENSITIVE":
                        // Changed sensitivity takes effect by recomputing the strip size.
                        loadSettings();
                        collapseToTrigger();
                        break;
                    case "SETTING":
                        startActivity(new Intent(TopMainService.this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case "UPDATE_FAVORITE":
                        loadSettings();
                        refreshState();
                        // Slots are hidden before loading so that slots no longer in the list stay
                        // hidden.
                        hideSlots();
                        loadSlotIcons();
                        break;
                    case "SWITCH_TURN_ON_OFF":
                        loadSettings();
                        if (settingsStore.isTurnOn()) {
                            collapseToTrigger();
                        } else {
                            // Turning off moves a zero-height window to the bottom edge.
                            windowParams.height = 0;
                            windowParams.y = screenHeight;

                            rootView.post(() -> windowManager.updateViewLayout(rootView, windowParams));
                        }
                        break;
                    case "UPDATE_HOME_BAR":
                        loadSettings();
                        break;
                    case "UPDATE_NEW_DATA":
                        loadSettings();
                        applyBackgrounds();
                        applyPanelBackground();
                        hidePanel();
                        break;
                    case "UPDATE_VIBRATION":
                        loadSettings();
                        break;
                    case "DEFAULT_APPLICATION":
                        loadSettings();
                        break;
                    case "UPDATE_NIGHT_MODE":
                        loadSettings();
                        break;
                    case "ACTION_SWIPE_DOWN":
                        hidePanel();
                        break;
                    case "ACTION_SHOW":
                        expandAndShow();
                        break;
                    case "START_RECORD_SCREEN_TOP_RIGHT":
                        screenRecorder = new ScreenRecorder();
                        startRecording(intent);
                        break;
                    case "START_SCREEN_SHOT":
                        Intent screenShotService = new Intent(TopMainService.this, ScreenShotService.class);
                        stopService(screenShotService);
                        // Builds a capture from the projection result code in the intent; the
                        // capture starts 200 ms later with a vibration.
                        ScreenCapture capture = new ScreenCapture(TopMainService.this);
                        int resultCode = intent.getIntExtra("RESULT_CODE", 0);
                        if (projectionManager == null) {
                            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        }
                        capture.setMediaProjection(projectionManager.getMediaProjection(resultCode, intent));
                        capture.setWindowManager(windowManager);
                        capture.setHandler(new Handler());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                deviceHelper.vibrate();
                                capture.startCapture();
                            }
                        }, 200);
                        break;
                    case "STOP_SCREEN_SHOT":
                        String imagePath = intent.getStringExtra("SCREEN_SHOT_PATH");
                        if (TextUtils.isEmpty(imagePath)) return;
                        // The path is handed to ScreenShotService through its static field before
                        // the service starts.
                        ScreenShotService.imagePath = "" + imagePath;
                        Intent newIntent = new Intent(TopMainService.this, ScreenShotService.class);
                        startService(newIntent);
                        break;
                    case "PERMISSON_GRANTED":
                        if (permissionCallback != null && rootView != null) {
                            // The stored callback runs on the UI thread through rootView.
                            rootView.post(() -> {
                                permissionCallback.onPermissionGranted();
                            });
                        }
                        break;
                    case "MUSIC":
                        loadSettings();
                        updateMusicInfo();
                        // Reloads settings and reconnects sessions after the media app changes.
                        connectMediaSessions();
                        break;
                    case "NIGHT_MODE_NOT_START":
                        toggleNightMode(true);
                        break;
                }
            }
        };
    }

    private void setRecordSelected(boolean selected) {
        recordScreenLayout.setSelected(selected);
    }

    /**
     * Closes every open sub-panel and the dialog, blocks touches for 400 ms plus the delay and
     * fades the panel out. Then, delay plus 100 ms later, it collapses to the strip; a 300 ms
     * close fades for 250 ms, collapses at 400 ms and takes touches again at 700 ms.
     */
    private void hidePanelDelayed(long offsetDelay) {
        if (brightnessPanelShown) {
            closeBrightnessPanel();
        }

        if (volumePanelShown) {
            closeVolumePanel();
        }

        if (musicPanelShown) {
            closeMusicController();
        }

        if (dialogShown) {
            hideDialog();
        }

        if (screenPanelShown) {
            closeScreenPanel();
        }

        if (timeoutPanelShown) {
            closeScreenTimeoutPanel();
        }
        messageText.setVisibility(View.GONE);
        hideDialog();
        messageText.setText("");
        touchEnabled = false;
        mainHandler.postDelayed(() -> touchEnabled = true, 400 + offsetDelay);
        // Delays of 100 ms or less skip the fade and hide at once.
        if (offsetDelay > 100) {
            controlView.animate().alpha(0).setDuration(offsetDelay - 50).setInterpolator(new AccelerateInterpolator());
            backgroundView.animate().alpha(0).setDuration(offsetDelay - 50).setInterpolator(new AccelerateInterpolator());
        } else {
            controlView.setAlpha(0);
            backgroundView.setAlpha(0);
        }
        new Handler().postDelayed(() -> {
            collapseToTrigger();
            // With a random built-in image, a new blur is picked on each close and the buttons are
            // reset to their shrunk scale for the next opening.
            if (settingsStore.getBackground().isImageIos()) {
                if (settingsStore.getBackground().getRandomImage() == -1) {
                    backgroundView.setBackground(QuickToggles.getRandomBlurBackground(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
                    backgroundView.setAlpha(0);
                    backgroundView.invalidate();
                    scaleButtons(0.77f);
                }
            }

            // The first close after creation makes the still-invisible overlay visible.
            if (rootView.getVisibility() == View.INVISIBLE) {
                rootView.setVisibility(View.VISIBLE);
            }
            isDragging = false;
        }, offsetDelay + 100);
    }

    private void updateRingerState(boolean setMessage) {
        // From API 23 the tile follows the Do Not Disturb filter; earlier it follows the ringer
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            updateInterruptionState(n.getCurrentInterruptionFilter(), setMessage);
        } else {
            switch (deviceHelper.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    vibrationIcon.setImageResource(R.drawable.ic_moon);
                    vibrationLayout.setSelected(false);
                    if (setMessage) {
                        showStatus(getString(R.string.state_sound));
                    }
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrationIcon.setImageResource(R.drawable.ic_vibration_60dp);
                    vibrationLayout.setSelected(false);
                    if (setMessage) {
                        showStatus(getString(R.string.state_vibration_only));
                    }
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    vibrationIcon.setImageResource(R.drawable.ic_moon);
                    vibrationLayout.setSelected(true);
                    if (setMessage) {
                        showStatus(getString(R.string.state_silent));
                    }
                    break;
            }
        }
    }

    /**
     * A selected tile means auto rotation is on, shown with the unlocked icon.
     */
    private void updateRotationState(boolean setMessage) {
        if (rotationLayout.isSelected()) {
            rotationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_rotate_lock_off));
            rotationArrowIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
            if (setMessage) {
                showStatus(getString(R.string.state_screen_rotation_on));
            }
        } else {
            rotationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_rotate_lock_on));
            rotationArrowIcon.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_light), PorterDuff.Mode.MULTIPLY);
            if (setMessage) {
                showStatus(getString(R.string.state_screen_rotation_off));
            }
        }
    }

    /**
     * Three icon levels: above 0.7, above 0.1, and the rest; 0.5 gives the middle one.
     */
    private void updateBrightnessIconLevel(float brightness) {
        if (brightness > 0.7) {
            if (brightnessPanelShown) {
                brightnessLayout.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_3);
            }
            brightnessIcon.setImageResource(R.drawable.ic_brightness_3);
        } else {
            if (brightness > 0.1) {
                if (brightnessPanelShown) {
                    brightnessLayout.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_2);
                }
                brightnessIcon.setImageResource(R.drawable.ic_brightness_2);
            } else {
                if (brightnessPanelShown) {
                    brightnessLayout.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_1);
                }
                brightnessIcon.setImageResource(R.drawable.ic_brightness_1);
            }
        }
    }

    /**
     * Stores the default display size in screenWidth and screenHeight.
     */
    public void measureScreen(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Scales and fades the buttons row by row while the panel opens or closes.
     */
    private void scaleButtons(float scale) {
        // Landscape rows use offsets 0, 0.05, 0.1 and 0.15; each row's scale comes from
        // computeScale and its alpha from easeScaleOut.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float k = computeScale(scale, 0.0f);
            vibrationLayout.setScaleX(k);
            vibrationLayout.setScaleY(k);
            lookLayout.setScaleX(k);
            lookLayout.setScaleY(k);
            seekBarVolume.setScaleX(k);
            seekBarVolume.setScaleY(k);
            volumeIcon.setScaleX(k);
            volumeIcon.setScaleY(k);
            slot1Layout.setScaleX(k);
            slot1Layout.setScaleY(k);
            float a = easeScaleOut(k);
            vibrationLayout.setAlpha(a);
            lookLayout.setAlpha(a);
            seekBarVolume.setAlpha(a);
            volumeIcon.setAlpha(a);
            slot1Layout.setAlpha(a);

            //first line
            k = computeScale(scale, 0.05f);
            rotationLayout.setScaleX(k);
            rotationLayout.setScaleY(k);
            slot8Layout.setScaleX(k);
            slot8Layout.setScaleY(k);
            slot7Layout.setScaleX(k);
            slot7Layout.setScaleY(k);
            a = easeScaleOut(k);
            rotationLayout.setAlpha(a);
            slot8Layout.setAlpha(a);
            slot7Layout.setAlpha(a);

            //second line
            float k_ = computeScale(scale, 0.1f);
            flashlightLayout.setScaleX(k_);
            flashlightLayout.setScaleY(k_);
            recordScreenLayout.setScaleX(k_);
            recordScreenLayout.setScaleY(k_);
            screenShotLayout.setScaleX(k_);
            screenShotLayout.setScaleY(k_);
            seekBarBrightness.setScaleX(k_);
            seekBarBrightness.setScaleY(k_);
            brightnessIcon.setScaleX(k_);
            brightnessIcon.setScaleY(k_);
            slot6Layout.setScaleX(k_);
            slot6Layout.setScaleY(k_);
            float a_ = easeScaleOut(k_);
            flashlightLayout.setAlpha(a_);
            recordScreenLayout.setAlpha(a_);
            screenShotLayout.setAlpha(a_);
            seekBarBrightness.setAlpha(a_);
            brightnessIcon.setAlpha(a_);
            slot6Layout.setAlpha(a_);

            //third line
            float k3 = computeScale(scale, 0.15f);
            slot2Layout.setScaleX(k3);
            slot2Layout.setScaleY(k3);
            slot3Layout.setScaleX(k3);
            slot3Layout.setScaleY(k3);
            slot4Layout.setScaleX(k_);
            slot4Layout.setScaleY(k_);
            musicPlayerLayout.setScaleX(k_);
            musicPlayerLayout.setScaleY(k_);
            bigLeftLayout.setScaleX(k_);
            bigLeftLayout.setScaleY(k_);
            screenTimeoutLayout.setScaleX(k_);
            screenTimeoutLayout.setScaleY(k_);
            float a3 = easeScaleOut(k3);
            slot2Layout.setAlpha(a3);
            slot3Layout.setAlpha(a3);
            slot4Layout.setAlpha(a3);
            musicPlayerLayout.setAlpha(a3);
            bigLeftLayout.setAlpha(a3);
            screenTimeoutLayout.setAlpha(a3);

            //fourth line
            slot5Layout.setScaleX(k3);
            slot5Layout.setScaleY(k3);
            float a4 = easeScaleOut(k3);
            slot5Layout.setAlpha(a4);
        } else {
            // Portrait rows use offsets 0, 0.05, 0.1, 0.2 and 0.3, so lower rows grow later.
            float k = computeScale(scale, 0.0f);
            musicPlayerLayout.setScaleX(k);
            musicPlayerLayout.setScaleY(k);
            bigLeftLayout.setScaleX(k);
            bigLeftLayout.setScaleY(k);
            float a = easeScaleOut(k);
            musicPlayerLayout.setAlpha(a);
            bigLeftLayout.setAlpha(a);

            //first line
            k = computeScale(scale, 0.05f);
            rotationLayout.setScaleX(k);
            rotationLayout.setScaleY(k);
            vibrationLayout.setScaleX(k);
            vibrationLayout.setScaleY(k);
            seekBarBrightness.setScaleX(k);
            seekBarBrightness.setScaleY(k);
            seekBarVolume.setScaleX(k);
            seekBarVolume.setScaleY(k);
            brightnessIcon.setScaleX(k);
            brightnessIcon.setScaleY(k);
            volumeIcon.setScaleX(k);
            volumeIcon.setScaleY(k);
            screenTimeoutLayout.setScaleX(k);
            screenTimeoutLayout.setScaleY(k);
            a = easeScaleOut(k);
            rotationLayout.setAlpha(a);
            vibrationLayout.setAlpha(a);
            seekBarBrightness.setAlpha(a);
            seekBarVolume.setAlpha(a);
            brightnessIcon.setAlpha(a);
            volumeIcon.setAlpha(a);
            screenTimeoutLayout.setAlpha(a);

            //second line
            float k_ = computeScale(scale, 0.1f);
            flashlightLayout.setScaleX(k_);
            flashlightLayout.setScaleY(k_);
            recordScreenLayout.setScaleX(k_);
            recordScreenLayout.setScaleY(k_);
            screenShotLayout.setScaleX(k_);
            screenShotLayout.setScaleY(k_);
            lookLayout.setScaleX(k_);
            lookLayout.setScaleY(k_);
            a = easeScaleOut(k_);
            flashlightLayout.setAlpha(a);
            recordScreenLayout.setAlpha(a);
            screenShotLayout.setAlpha(a);
            lookLayout.setAlpha(a);

            //third line
            k = computeScale(scale, 0.2f);
            slot1Layout.setScaleX(k);
            slot1Layout.setScaleY(k);
            slot2Layout.setScaleX(k);
            slot2Layout.setScaleY(k);
            slot3Layout.setScaleX(k);
            slot3Layout.setScaleY(k);
            slot4Layout.setScaleX(k_);
            slot4Layout.setScaleY(k_);
            a = easeScaleOut(k);
            slot1Layout.setAlpha(a);
            slot2Layout.setAlpha(a);
            slot3Layout.setAlpha(a);
            slot4Layout.setAlpha(a);

            //fourth line
            k = computeScale(scale, 0.3f);
            slot7Layout.setScaleX(k);
            slot7Layout.setScaleY(k);
            slot8Layout.setScaleX(k);
            slot8Layout.setScaleY(k);

            slot5Layout.setScaleX(k);
            slot5Layout.setScaleY(k);
            slot6Layout.setScaleX(k);
            slot6Layout.setScaleY(k);

            a = easeScaleOut(k);
            slot7Layout.setAlpha(a);
            slot8Layout.setAlpha(a);
            slot5Layout.setAlpha(a);
            slot6Layout.setAlpha(a);
        }
    }

    /**
     * Sends the mode number on the package's ".ACTION_NIGHT_MODE" action.
     */
    private void sendNightModeBroadcast(int mode) {
        Intent sIntent = new Intent();
        sIntent.setAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        sIntent.putExtra(".ACTION_NIGHT_MODE", mode);
        sendBroadcast(sIntent);
    }

    /**
     * Removes the timeout chooser and shows the controls again.
     */
    private void closeScreenTimeoutPanel() {
        refreshState();
        timeoutPanelShown = false;
        controlView.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(timeoutPanelView);
    }

    /**
     * Shown only while expanded and not dragging. Each message keeps the text until 1900 ms later:
     * one at 0 ms fades at the 2000 ms check, but a second at 1000 ms pushes the end to 2900 ms,
     * so only the check at 3000 ms fades it.
     */
    private void showStatus(String message) {
        if (isDragging) return;
        if (windowParams.height >= 0 && windowParams.height < screenHeight / 2) return;
        if (windowParams.height < screenHeight / 2) return;
        // The fade-in runs only if the previous message has already expired.
        if (System.currentTimeMillis() > lastToastTime) {
            messageText.startAnimation(fadeInAnimation);
        }
        lastToastTime = System.currentTimeMillis() + 1900;
        messageText.setText(message);
        mainHandler.postDelayed(() -> {
            if (System.currentTimeMillis() > lastToastTime) {
                messageText.startAnimation(fadeOutAnimation);
            }
        }, 2000);
    }

    /**
     * Sets the tile icon and selection for the filter: the all filter unselected, the others
     * selected, and unknown values treated like the none filter.
     */
    private void updateInterruptionState(int dndInterruptionFilter, boolean setMessage) {
        switch (dndInterruptionFilter) {
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                if (setMessage) {
                    showStatus(getString(R.string.state_sound));
                }
                vibrationIcon.setImageResource(R.drawable.ic_moon);
                vibrationLayout.setSelected(false);
                break;
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                if (setMessage) {
                    showStatus(getString(R.string.call_message_alarm));
                }
                vibrationIcon.setImageResource(R.drawable.ic_telephone);
                vibrationLayout.setSelected(true);
                break;
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                if (setMessage) {
                    showStatus(getString(R.string.state_alarm_only));
                }
                vibrationIcon.setImageResource(R.drawable.ic_alarm_clock);
                vibrationLayout.setSelected(true);
                break;
            default:
                if (setMessage) {
                    showStatus(getString(R.string.state_silent));
                }
                vibrationIcon.setImageResource(R.drawable.ic_moon);
                vibrationLayout.setSelected(true);
                break;
        }
    }

    /**
     * Four levels: above 0.8, above 0.4, above 0 and zero.
     */
    private void updateVolumeIconLevel(ImageView imageView, float volume) {
        if (volume > 0.8) {
            imageView.setImageResource(R.drawable.ic_volume_3);
        } else if (volume > 0.4) {
            imageView.setImageResource(R.drawable.ic_volume_2);
        } else if (volume > 0) {
            imageView.setImageResource(R.drawable.ic_volume_1);
        } else {
            imageView.setImageResource(R.drawable.ic_volume_0);
        }
    }

    /**
     * The custom button texts are set after showDialog because it fills in defaults only for empty
     * texts, and hideDialog blanks them again.
     */
    private void showConfirmDialog(String title, String message, String okText, String cancelText, View.OnClickListener ok, View.OnClickListener cancel) {
        dialogShown = true;
        showDialog(title, message, ok, cancel, false);
        TextView okBtn = dialogView.findViewById(R.id.txt_ok);
        TextView cancelBtn = dialogView.findViewById(R.id.txt_cancel);
        if (okText != null && !okText.equals("")) {
            okBtn.setText(okText);
        }

        if (cancelText != null && !cancelText.equals("")) {
            cancelBtn.setText(cancelText);
        }
    }

    private void showDialog(String title, String message, View.OnClickListener ok, View.OnClickListener cancel, boolean isSingleButton) {
        if (isSingleButton) {
            showSingleButton();
        } else {
            showTwoButtons();
        }
        dialogShown = true;
        // addView throws IllegalStateException when the dialog already has a parent, so it is
        // removed and added again.
        try {
            ((RelativeLayout) rootView).addView(dialogView);
        } catch (IllegalStateException exception) {
            ((RelativeLayout) rootView).removeView(dialogView);
            ((RelativeLayout) rootView).addView(dialogView);
        }
        dialogParams = (RelativeLayout.LayoutParams) dialogView.getLayoutParams();
        dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogView.setLayoutParams(dialogParams);
        TextView txtTitle = dialogView.findViewById(R.id.txt_title_turn_on);
        TextView txtContent = dialogView.findViewById(R.id.txt_message);
        TextView okBtn = dialogView.findViewById(R.id.txt_ok);
        TextView cancelBtn = dialogView.findViewById(R.id.txt_cancel);
        RelativeLayout mainLayout = dialogView.findViewById(R.id.rl_main);
        if (title != null && !title.equals("")) {
            txtTitle.setText(title);
        }

        if (message != null && !message.equals("")) {
            txtContent.setText(message);
        }

        okBtn.setOnClickListener(ok);
        cancelBtn.setOnClickListener(cancel);

        if (TextUtils.isEmpty(okBtn.getText().toString())) {
            okBtn.setText(R.string.str_ok);
        }

        if (TextUtils.isEmpty(cancelBtn.getText().toString())) {
            cancelBtn.setText(R.string.cancel);
        }

        // A touch outside the dialog closes it, while its content consumes touches so they do not
        // close it.
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideDialog();
                return true;
            }
        });

        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Clears the flag first, resets to two blank buttons and detaches the dialog.
     */
    public void hideDialog() {
        dialogShown = false;
        if (dialogView == null) return;
        showTwoButtons();
        TextView okBtn = dialogView.findViewById(R.id.txt_ok);
        TextView cancelBtn = dialogView.findViewById(R.id.txt_cancel);

        okBtn.setText("");
        cancelBtn.setText("");

        try {
            if (rootView != null) {
                ((RelativeLayout) rootView).removeView(dialogView);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignored while listeners are suppressed; otherwise writes the level and updates the icon.
     */
    private void applyBrightness(int rawProgress) {
        if (suppressListeners) {
            return;
        }
        deviceHelper.setBrightness(rawProgress);
        updateBrightnessIcon();
    }

    private void startRecording(Intent data) {
        // The first tick is posted on recordHandler and the later ones on mainHandler, which is
        // why stopping removes the task from both.
        recordTimerRunnable = new Runnable() {
            @Override
            public void run() {
                recordSeconds++;
                if (screenRecorder != null) {
                    updateRecordingTimeText();
                    mainHandler.postDelayed(this, 1000);
                }
            }
        };
        recordHandler.postDelayed(recordTimerRunnable, 1000);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        screenRecorder = new ScreenRecorder(this, rotation);
        // The projection comes from the result code and the intent data sent with the start
        // command.
        int resultCode = data.getIntExtra("RESULT_CODE", 0);
        projectionManager = (MediaProjectionManager) getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        screenRecorder.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
        screenRecorder.start();
    }

    /**
     * A failed write closes the whole panel; the chooser is closed in either case.
     */
    public void selectTimeout(View view, int seconds) {
        view.setSelected(true);
        if (!deviceHelper.setScreenOffTimeout(seconds * 1000)) {
            hidePanel();
        }
        closeScreenTimeoutPanel();
    }

    /**
     * Like showStatus with a chosen duration, and also skipped while the window is under 200 px
     * wide.
     */
    private void showTimedStatus(String message, int duration) {
        if (isDragging) return;
        if (windowParams.height >= 0 && windowParams.height < screenHeight / 2) return;
        if (windowParams.height < screenHeight / 2) return;
        if (windowParams.width < 200) return;
        if (System.currentTimeMillis() > lastToastTime) {
            messageText.startAnimation(fadeInAnimation);
        }
        lastToastTime = System.currentTimeMillis() + duration;
        messageText.setText(message);
        mainHandler.postDelayed(() -> {
            if (System.currentTimeMillis() > lastToastTime) {
                messageText.startAnimation(fadeOutAnimation);
            }
        }, duration + 100);
    }

    public void startPermissionActivity(String permission) {
        startActivity(PermissionActivity.createIntent(this, permission).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Maps scale 0.77 to 1 onto alpha 0 to 1; 0.885 gives 0.5.
     */
    private float easeScaleOut(float scale) {
        float k = (scale - 0.77f) / (1f - 0.77f);
        if (k >= 1) {
            return 1;
        }
        return Math.max(k, 0);
    }

    /**
     * Raises the scale minus the row offset and 0.2 to the power 0.4 and clamps to 0.77 to 1;
     * scale 1 with offset 0.1 gives 0.7^0.4, about 0.87.
     */
    private float computeScale(float scale, float position) {
        float k = (float) Math.pow((scale - position - 0.20f), 0.4f);
        if (k >= 1) {
            return 1;
        }
        return Math.max(k, 0.77f);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to restart the service after it is killed.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Run when the "PERMISSON_GRANTED" command arrives.
     */
    interface PermissionGrantedCallback {
        void onPermissionGranted();
    }

    /**
     * Keeps currentMetadata and playbackState in step with the held controller and redraws the
     * music views.
     */
    class MediaControllerCallback extends MediaController.Callback {
        @Override
        public final void onMetadataChanged(MediaMetadata metadata) {
            currentMetadata = metadata;
            updateMusicInfo();
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackState state) {
            playbackState = state;
            // A stopped or empty state clears both fields, so the views fall back to the generic
            // music label.
            if (state.getState() == PlaybackState.STATE_STOPPED || state.getState() == PlaybackState.STATE_NONE) {
                playbackState = null;
                currentMetadata = null;
            }
            updateMusicInfo();
        }

        @Override
        public final void onSessionDestroyed() {
            // A destroyed session drops the controller, so the next session change can pick a new
            // one.
            mediaController = null;
            currentMetadata = null;
            updateMusicInfo();
        }
    }

    class SessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        @Override
        public final void onActiveSessionsChanged(List<MediaController> controllers) {
            synchronized (this) {
                activeSessions = controllers;
                updateActiveMediaController();
            }
        }
    }

    /**
     * Static so it can be named by component in registerReceivers; it only logs what it receives.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i("MediaBroadcastReceiver", action.toString() + " happended");

            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (event == null) {
                    Log.i("MediaBroadcastReceiver", "no keypress");
                }
            } else {
                Log.i("MediaBroadcastReceiver", "no media button information");
            }
        }
    }
}
