package com.rendavo.controlcenterios.services;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.ObjectAnimator;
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
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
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
import com.rendavo.controlcenterios.customviews.PillView;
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
 * Extends JobService but also runs as a started foreground service: onCreate builds the overlay,
 * while onStartJob and onStopJob only report whether the control center is still switched on.
 */
public class MainService extends JobService {
    private static final String TAG = "MainService";

    /**
     * Shared by every instance; true while night shift is on. Brightness refreshes check it first,
     * so while it is set the sliders keep the night shift state instead of loading the screen
     * brightness.
     */
    public static boolean nightShiftOn;
    /**
     * Time of the last touch that started dragging the main volume slider; this class only writes
     * it.
     */
    static long lastVolumeTouchTime;
    /**
     * The recording in progress, or null. Static, so it survives a rebuilt view tree; the record
     * tile, the timer, the screenshot guard and the rate prompt all test it for null.
     */
    public static ScreenRecorder screenRecorder;
    /**
     * Set at the start of an enabled onCreate and cleared first thing in onDestroy.
     */
    public static boolean serviceRunning = false;

    /**
     * Layout params kept from the views they belong to, so later calls can change margins and
     * apply them again without reading them back.
     */
    RelativeLayout.LayoutParams volumeLayoutParams;
    RelativeLayout.LayoutParams timeoutLayoutParams;
    RelativeLayout.LayoutParams bottomBarParams;
    RelativeLayout.LayoutParams tabletContentParams;
    FrameLayout.LayoutParams mainLayoutParams;
    RelativeLayout.LayoutParams messageTextParams;
    RelativeLayout.LayoutParams recordingTimeTextParams;
    RelativeLayout.LayoutParams controlLayoutParams;
    RelativeLayout.LayoutParams dialogParams;
    RelativeLayout.LayoutParams brightnessPanelParams;

    /**
     * Created and registered by registerReceivers; onDestroy unregisters them together, and only
     * when actionReceiver is non-null.
     */
    BroadcastReceiver actionReceiver;
    BroadcastReceiver wifiReceiver;
    BroadcastReceiver hotspotReceiver;
    BroadcastReceiver bluetoothReceiver;
    BroadcastReceiver musicReceiver;
    BroadcastReceiver configReceiver;
    BroadcastReceiver screenReceiver;

    /**
     * Action to run when PermissionActivity reports a grant through the PERMISSON_GRANTED command.
     * Each new permission request replaces it, so only the most recent request is answered.
     */
    PermissionCallback permissionCallback;
    QuickToggles deviceHelper;
    AppShortcuts iconLoader;
    ControlCenterSettings settings;
    List<AppSlot> shortcuts;
    View.OnClickListener slotClickListener;
    View.OnTouchListener panelTouchListener;
    private MediaProjectionManager projectionManager;
    /**
     * Deadline, in epoch milliseconds, before which the floating message must not fade out; every
     * showMessage call pushes it forward.
     */
    long lastToastTime;
    private WindowManager windowManager;
    /**
     * Display size in pixels from measureScreen; almost every panel position and window offset is
     * computed from these two values.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Kept from onStartJob so the action receiver can call jobFinished later.
     */
    JobParameters jobParams;
    Handler countdownHandler;
    /**
     * Smallest y at which the open panel may rest on phones. Set at the end of onCreate to 24 dp
     * times 1.1, so when dpToPx gives 72 for 24 dp it is 79.
     */
    int minPanelY;
    Runnable countdownRunnable;

    /**
     * Root of the overlay window. Every sub-panel, the dialog and the home bar pill are added to
     * and removed from it directly.
     */
    View rootView;
    View backgroundView;
    PillView bottomBarView;
    BrightnessLayout brightnessPanel;
    View controlLayout;
    MyScrollView scrollView;
    View dialogView;
    View volumeLayout;
    View musicLayout;
    View extraPanelView;
    View timeoutLayout;
    TextView messageText;
    TextView recordingTimeText;
    RelativeLayout tabletContentLayout;
    /**
     * Window parameters of the overlay. Their height tells the touch code which state the window
     * is in: a thin home bar strip, or the full screen height while the panel is dragged or open.
     */
    WindowManager.LayoutParams mainParams;
    /**
     * One-second tick that counts recording time; kept so that stopping a recording can cancel it
     * on both handlers.
     */
    Runnable recordTimerRunnable;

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
    RelativeLayout leftBigLayout;
    RelativeLayout recordScreenLayout;
    RelativeLayout screenShotLayout;
    RelativeLayout slot1Layout;
    RelativeLayout slot2Layout;
    RelativeLayout slot3Layout;
    RelativeLayout slot4Layout;
    RelativeLayout slot5Layout;
    RelativeLayout slot6Layout;
    RelativeLayout slot7Layout;
    RelativeLayout slot8Layout;

    ImageView brightnessIcon;
    ImageView volumeIcon;
    ImageView flashlightIcon;
    ImageView rotationIcon;
    ImageView rotationArrowIcon;
    ImageView vibrationIcon;
    ImageView recordIcon;
    TextView recordTimerText;
    TextView screenTimeoutText;
    VerticalSeekBar brightnessSlider;
    VerticalSeekBar volumeSlider;
    TextView titleText;
    TextView artistText;
    ImageView previousButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ConstraintLayout musicPlayerLayout;

    SeekBar callVolumeSlider;
    SeekBar mediaVolumeSlider;
    SeekBar alarmVolumeSlider;
    SeekBar notificationVolumeSlider;
    SeekBar systemVolumeSlider;
    ImageView callVolumeIcon;
    ImageView mediaVolumeIcon;
    ImageView alarmVolumeIcon;
    ImageView notificationVolumeIcon;
    ImageView systemVolumeIcon;

    private MediaSessionManager sessionManager;
    private List<MediaController> activeSessions;
    private MediaController.Callback mediaCallback;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    private MediaController mediaController;
    AudioManager audioManager;
    ComponentName mediaButtonReceiver;
    String currentPackageName;
    private MediaMetadata currentMetadata;
    private PlaybackState playbackState;

    /**
     * True from the tap that starts the recording countdown until the countdown ends or the record
     * tile is tapped again.
     */
    boolean recordCountdownActive = false;
    /**
     * Seconds left on the recording countdown, shown in recordTimerText; each new countdown resets
     * it to 3.
     */
    int countdownSeconds = 3;
    /**
     * One flag per sub-panel. Each show method returns early when its flag is set, and
     * animatePanel closes every panel whose flag is set.
     */
    private boolean dialogShown = false;
    private boolean volumePanelShown = false;
    private boolean musicPanelShown = false;
    private boolean extraPanelShown = false;
    private boolean timeoutPanelShown = false;
    /**
     * Becomes true only after the overlay has been added, so updateWindowHeight never updates a
     * window that is not attached.
     */
    boolean windowAttached = false;
    /**
     * Read from resources, then cleared again when the layout has no tablet content view, so
     * tablet code can rely on tabletContentLayout and tabletContentParams being set.
     */
    boolean isTablet = false;
    Handler mHandler = new Handler();
    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
    /**
     * Current top of the sliding panel in pixels: screenHeight means hidden, expandedPanelY means
     * fully open, and values in between follow the finger.
     */
    int currentPanelY = 0;
    int expandedPanelY = 0;
    /**
     * Counts openPanel calls during this service's life; the rate prompt waits until it reaches a
     * stored threshold.
     */
    int refreshCount = 0;
    /**
     * Cleared by animatePanel for the length of the move plus 400 ms, so touches during an
     * animation are ignored.
     */
    boolean touchEnabled = true;

    /**
     * Set while sliders are updated from code, so their listeners do not react
     */
    boolean suppressListeners = false;
    /**
     * Channel for the notification posted after a recording is saved; createVideoChannel creates
     * it under this id.
     */
    String videoChannelId = "ASSISTIVE_TOUCH_VIDEO";
    boolean brightnessPanelShown = false;
    /**
     * Seconds recorded so far; shown by updateRecordingTime and reset to 0 when a recording stops.
     */
    int recordSeconds = 0;
    Handler recordHandler = new Handler();
    /**
     * Package of the last followed media session; selectActiveController prefers a session from
     * this package when no controller is set.
     */
    private String musicPackageName = "com.music";
    /**
     * Playback position shown in the music panel, in milliseconds. It is taken from the playback
     * state and then advanced 1000 ms per tick by progressRunnable.
     */
    private long musicPositionMs = 0L;
    Handler progressHandler = new Handler();
    /**
     * Gesture data from the overlay touch listener: when the finger went down, where it was
     * released and how long the gesture took. openPanel turns these into an animation duration.
     */
    long touchDownTime = 0L;
    float releaseY = 0.0F;
    long gestureDurationMs = 0L;
    /**
     * True while a finger is on the overlay. Messages are dropped and the recording time is
     * blanked while it is set.
     */
    boolean isDragging = false;

    /**
     * Advances the music position once a second while audio is playing. When nothing is playing it
     * stops posting itself, and the next updateMusicInfo call starts a new chain.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Both the panel and a playback state are needed; once the session stops,
            // playbackState is null and the ticks end.
            if (musicLayout != null && playbackState != null) {
                if (audioManager != null && audioManager.isMusicActive()) {
                    // The position grows by exactly one second per tick instead of being read
                    // again from the session. At 65000 ms the label reads " 1:05", because %2d
                    // pads the minutes to two characters.
                    musicPositionMs = musicPositionMs + 1000L;
                    ((SeekBar) musicLayout.findViewById(R.id.seekbar_duration)).setProgress((int) musicPositionMs);
                    ((TextView) musicLayout.findViewById(R.id.txt_music_controller_duration)).setText(String.format(Locale.US, "%2d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(musicPositionMs),
                            TimeUnit.MILLISECONDS.toSeconds(musicPositionMs) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(musicPositionMs))));
                    // Reposting inside the check, not after it, is what ends the chain when music
                    // stops.
                    progressHandler.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Grows a tile to 110 % on press and returns it to 100 % on release, both over 100 ms.
     * Returning false lets the click and long-click listeners still receive the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener pressScaleListener = (v, event) -> {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            v.animate().scaleX(1.1F).scaleY(1.1F).setDuration(100L).setInterpolator(new DecelerateInterpolator());
        } else if (action == MotionEvent.ACTION_UP) {
            v.animate().scaleX(1.0F).scaleY(1.0F).setDuration(100L).setInterpolator(new DecelerateInterpolator());
        }
        return false;
    };

    /**
     * Same press effect for the two main sliders, also scaling the icon drawn on the slider: the
     * volume icon when the view is the volume slider, the brightness icon for any other view.
     */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener sliderPressListener = (v, event) -> {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (v.getId() == R.id.seekbar_volumn) {
                volumeIcon.animate().scaleX(1.1F).scaleY(1.1F).setDuration(100L).setInterpolator(new DecelerateInterpolator());
            } else {
                brightnessIcon.animate().scaleX(1.1F).scaleY(1.1F).setDuration(100L).setInterpolator(new DecelerateInterpolator());
            }
            v.animate().scaleX(1.1F).scaleY(1.1F).setDuration(100L).setInterpolator(new DecelerateInterpolator());
        } else if (action == MotionEvent.ACTION_UP) {
            if (v.getId() == R.id.seekbar_volumn) {
                volumeIcon.animate().scaleX(1.0F).scaleY(1.0F).setDuration(100L).setInterpolator(new DecelerateInterpolator());
            } else {
                brightnessIcon.animate().scaleX(1.0F).scaleY(1.0F).setDuration(100L).setInterpolator(new DecelerateInterpolator());
            }
            v.animate().scaleX(1.0F).scaleY(1.0F).setDuration(100L).setInterpolator(new DecelerateInterpolator());
        }
        return false;
    };

    /**
     * Places the floating message text at the top with a 30 dp margin and the recording time text
     * right below it. Giving messageText the fixed id 123 is what lets the BELOW rule refer to it.
     * The params are RelativeLayout ones only once both views are children of the root, so this
     * runs after those addView calls.
     */
    private void layoutTextViews() {
        messageTextParams = (RelativeLayout.LayoutParams) messageText.getLayoutParams();
        messageTextParams.width = MATCH_PARENT;
        messageTextParams.height = WRAP_CONTENT;
        messageText.setId(123);
        messageTextParams.setMargins(0, QuickToggles.dpToPx(this, 30), 0, 0);
        messageText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        messageText.setTextColor(Color.WHITE);
        recordingTimeTextParams = (RelativeLayout.LayoutParams) recordingTimeText.getLayoutParams();
        recordingTimeTextParams.width = MATCH_PARENT;
        recordingTimeTextParams.height = WRAP_CONTENT;
        recordingTimeTextParams.addRule(RelativeLayout.BELOW, 123);
        recordingTimeTextParams.setMargins(0, 0, 0, 0);
        recordingTimeText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        recordingTimeText.setTextColor(Color.WHITE);
        messageText.setLayoutParams(messageTextParams);
        recordingTimeText.setLayoutParams(recordingTimeTextParams);
    }

    /**
     * Replaces the home bar pill with one built from the current settings. The old pill is removed
     * first so repeated calls never stack two; when the bar is hidden or the control center is
     * off, no new pill is added.
     */
    private void rebuildBottomBarView() {
        if (bottomBarView != null) {
            ((RelativeLayout) rootView).removeView(bottomBarView);
        }
        if (settings.isShowHomeBar() && settings.isTurnOn()) {
            // The pill is drawn with the home bar height minus its padding, while layoutCustomView
            // gives its view the full home bar height.
            bottomBarView = new PillView(this, settings.getHomeBarWidth(), settings.getHomeBarHeight() - settings.getHomeBarPadding(), settings.getHomeBarColor());
            ((RelativeLayout) rootView).addView(bottomBarView);
            layoutCustomView();
        }
    }

    /**
     * Fills the compact music tile and, when open, the full music panel from currentMetadata. With
     * metadata it shows title, artist, artwork or the media app's icon, elapsed and total time,
     * and restarts the once-a-second progress tick; without it, it shows the generic music labels
     * and hides the times. Any exception while reading metadata is swallowed and leaves the views
     * as they were.
     */
    private void updateMusicInfo() {
        MediaMetadata metadata = currentMetadata;
        if (metadata != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bitmap artWork = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
                    String trackTitle = currentMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                    String artistName = currentMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                    // Durations are shown as minutes and remaining seconds: 215000 ms gives "
                    // 3:35".
                    long mediaDuration = currentMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                    titleText.setText(trackTitle);
                    artistText.setText(artistName);
                    if (musicLayout != null) {
                        ImageView musicImage = musicLayout.findViewById(R.id.img_music_controller_image);
                        if (artWork != null) {
                            musicImage.setImageBitmap(artWork);
                        } else {
                            // Without artwork the chosen media app's icon is used, but only if
                            // that app can still be launched.
                            String packageName = settings.getMediaApplication();
                            if (!TextUtils.isEmpty(packageName) && getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                                musicImage.setImageDrawable(new AppShortcuts(this).loadIcon(packageName, R.drawable.ic_music));
                            }
                        }
                        TextView txt_music_controller_name = musicLayout.findViewById(R.id.txt_music_controller_name);
                        TextView txt_music_controller_musician = musicLayout.findViewById(R.id.txt_music_controller_musician);
                        SeekBar seekbar_duration = musicLayout.findViewById(R.id.seekbar_duration);
                        TextView txt_music_controller_duration = musicLayout.findViewById(R.id.txt_music_controller_duration);
                        TextView txt_music_controller_long = musicLayout.findViewById(R.id.txt_music_controller_long);
                        txt_music_controller_duration.setVisibility(View.VISIBLE);
                        txt_music_controller_long.setVisibility(View.VISIBLE);
                        txt_music_controller_name.setText(trackTitle);
                        txt_music_controller_musician.setVisibility(View.VISIBLE);
                        txt_music_controller_musician.setText(artistName);
                        // The elapsed time starts from the session's last reported position;
                        // progressRunnable then advances it locally.
                        if (playbackState != null)
                            musicPositionMs = playbackState.getPosition();
                        txt_music_controller_long.setText(String.format(Locale.US, "%2d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(mediaDuration),
                                TimeUnit.MILLISECONDS.toSeconds(mediaDuration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaDuration))));
                        txt_music_controller_duration.setText(String.format(Locale.US, "%2d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(musicPositionMs),
                                TimeUnit.MILLISECONDS.toSeconds(musicPositionMs) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(musicPositionMs))));
                        // Both values are cast to int for the seek bar, so its range is the track
                        // length in milliseconds.
                        seekbar_duration.setMax((int) mediaDuration);
                        seekbar_duration.setProgress((int) musicPositionMs);
                        // Removing first keeps a single tick chain even when metadata changes
                        // arrive quickly.
                        progressHandler.removeCallbacks(progressRunnable);
                        progressHandler.postDelayed(progressRunnable, 1000L);
                    }
                    // The play state may lag behind the metadata, so the icon is checked now and
                    // twice more later.
                    updatePlayPauseDelayed();
                }
            } catch (Throwable ignored) {
            }
        } else {
            if (musicLayout != null) {
                ImageView musicImage = musicLayout.findViewById(R.id.img_music_controller_image);
                String packageName = settings.getMediaApplication();
                musicImage.setImageDrawable(new AppShortcuts(this).getAppIcon(packageName));
                TextView txt_music_controller_name = musicLayout.findViewById(R.id.txt_music_controller_name);
                TextView txt_music_controller_musician = musicLayout.findViewById(R.id.txt_music_controller_musician);
                txt_music_controller_name.setText(getString(R.string.music));
                txt_music_controller_musician.setVisibility(View.GONE);
                TextView txt_music_controller_duration = musicLayout.findViewById(R.id.txt_music_controller_duration);
                TextView txt_music_controller_long = musicLayout.findViewById(R.id.txt_music_controller_long);
                txt_music_controller_duration.setVisibility(View.GONE);
                txt_music_controller_long.setVisibility(View.GONE);
            }
            // With no metadata the play/pause image is set to the same one updatePlayPauseIcon
            // uses when no music is active.
            playPauseButton.setImageResource(R.drawable.ic_status_pause);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (TextUtils.isEmpty(settings.getMediaApplication())) {
                    titleText.setText(R.string.music);
                    artistText.setText("");
                } else {
                    titleText.setText(getString(R.string.music));
                    artistText.setText("");
                }
            } else {
                titleText.setText(getString(R.string.music));
                artistText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Highlights the option in the timeout panel that matches the current screen-off timeout. Only
     * the eight listed values match: a timeout of 45 s, for example, leaves every option
     * unselected.
     */
    private void selectTimeoutOption() {
        // The helper reports milliseconds; integer division turns 30000 into 30.
        int timeS = deviceHelper.getScreenOffTimeout() / 1000;
        View selectedView = null;
        switch (timeS) {
            case 5:
                selectedView = timeoutLayout.findViewById(R.id.txt_5s);
                break;
            case 15:
                selectedView = timeoutLayout.findViewById(R.id.txt_15s);
                break;
            case 30:
                selectedView = timeoutLayout.findViewById(R.id.txt_30s);
                break;
            case 60:
                selectedView = timeoutLayout.findViewById(R.id.txt_1m);
                break;
            case 120:
                selectedView = timeoutLayout.findViewById(R.id.txt_2m);
                break;
            case 300:
                selectedView = timeoutLayout.findViewById(R.id.txt_5m);
                break;
            case 600:
                selectedView = timeoutLayout.findViewById(R.id.txt_10m);
                break;
            case 1800:
                selectedView = timeoutLayout.findViewById(R.id.txt_30m);
                break;
        }
        if (selectedView != null)
            selectedView.setSelected(true);
    }

    /**
     * Wires the five sliders of the volume panel to their audio streams. Each change is written
     * through the helper first; on success the stream's icon follows the new level, and when the
     * helper refuses, the Do Not Disturb error message is shown instead.
     */
    private void setVolumeListeners() {
        callVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The icon uses level over maximum: level 5 of 15 gives 0.33, which setVolumeIcon
                // maps to its lowest non-zero icon.
                if (deviceHelper.setCallVolume(progress))
                    setVolumeIcon(callVolumeIcon, (float) progress / deviceHelper.getMaxCallVolume());
                else
                    showMessage(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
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
                if (deviceHelper.setMusicVolume(progress))
                    setVolumeIcon(mediaVolumeIcon, (float) progress / deviceHelper.getMaxMusicVolume());
                else
                    showMessage(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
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
                if (deviceHelper.setAlarmVolume(progress))
                    setVolumeIcon(alarmVolumeIcon, (float) progress / deviceHelper.getMaxAlarmVolume());
                else
                    showMessage(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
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
                if (deviceHelper.setNotificationVolume(progress))
                    setVolumeIcon(notificationVolumeIcon, (float) progress / deviceHelper.getMaxNotificationVolume());
                else
                    showMessage(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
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
                if (deviceHelper.setSystemVolume(progress))
                    setVolumeIcon(systemVolumeIcon, (float) progress / deviceHelper.getMaxSystemVolume());
                else
                    showMessage(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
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
     * Each option passes its timeout in seconds; setScreenTimeout multiplies by 1000 before
     * writing it.
     */
    private void setTimeoutClickListeners() {
        timeoutLayout.findViewById(R.id.txt_5s).setOnClickListener(v -> setScreenTimeout(v, 5));
        timeoutLayout.findViewById(R.id.txt_15s).setOnClickListener(v -> setScreenTimeout(v, 15));
        timeoutLayout.findViewById(R.id.txt_30s).setOnClickListener(v -> setScreenTimeout(v, 30));
        timeoutLayout.findViewById(R.id.txt_1m).setOnClickListener(v -> setScreenTimeout(v, 60));
        timeoutLayout.findViewById(R.id.txt_2m).setOnClickListener(v -> setScreenTimeout(v, 120));
        timeoutLayout.findViewById(R.id.txt_5m).setOnClickListener(v -> setScreenTimeout(v, 300));
        timeoutLayout.findViewById(R.id.txt_10m).setOnClickListener(v -> setScreenTimeout(v, 600));
        timeoutLayout.findViewById(R.id.txt_30m).setOnClickListener(v -> setScreenTimeout(v, 1800));
    }

    /**
     * Binds and styles the volume panel's sliders and loads each stream's current level.
     * showVolumePanel calls setVolumeListeners only after this, so the setProgress calls here
     * reach no listener and write nothing back.
     */
    private void initVolumeSliders() {
        callVolumeSlider = volumeLayout.findViewById(R.id.seekbar_volumn_call);
        mediaVolumeSlider = volumeLayout.findViewById(R.id.seekbar_volumn_media);
        alarmVolumeSlider = volumeLayout.findViewById(R.id.seekbar_volumn_alarm);
        notificationVolumeSlider = volumeLayout.findViewById(R.id.seekbar_volumn_notification);
        systemVolumeSlider = volumeLayout.findViewById(R.id.seekbar_volumn_system);
        callVolumeIcon = volumeLayout.findViewById(R.id.img_volumn_call);
        mediaVolumeIcon = volumeLayout.findViewById(R.id.img_volumn_media);
        alarmVolumeIcon = volumeLayout.findViewById(R.id.img_volumn_alarm);
        notificationVolumeIcon = volumeLayout.findViewById(R.id.img_volumn_notification);
        systemVolumeIcon = volumeLayout.findViewById(R.id.img_volumn_system);

        callVolumeSlider.setPadding(0, 0, 0, 0);
        mediaVolumeSlider.setPadding(0, 0, 0, 0);
        alarmVolumeSlider.setPadding(0, 0, 0, 0);
        notificationVolumeSlider.setPadding(0, 0, 0, 0);
        callVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));
        mediaVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));
        alarmVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));
        notificationVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));
        systemVolumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));

        callVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        mediaVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        alarmVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        notificationVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        systemVolumeSlider.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));

        // Each maximum is set before its progress, because a SeekBar clamps progress to the
        // current maximum and a lower default could cut the level.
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

        // Icons are picked from level over maximum, the same fraction the slider listeners use.
        setVolumeIcon(callVolumeIcon, (float) deviceHelper.getCallVolume() / deviceHelper.getMaxCallVolume());
        setVolumeIcon(mediaVolumeIcon, (float) deviceHelper.getMusicVolume() / deviceHelper.getMaxMusicVolume());
        setVolumeIcon(alarmVolumeIcon, (float) deviceHelper.getAlarmVolume() / deviceHelper.getMaxAlarmVolume());
        setVolumeIcon(notificationVolumeIcon, (float) deviceHelper.getNotificationVolume() / deviceHelper.getMaxNotificationVolume());
        setVolumeIcon(systemVolumeIcon, (float) deviceHelper.getSystemVolume() / deviceHelper.getMaxSystemVolume());
    }

    /**
     * Animates the panel to its open position and brings the sliders up to date. The target is a
     * configured height on tablets, a value derived from the screen width in landscape, and the
     * configured minimum bottom in portrait; on phones it never rests higher than minPanelY. The
     * duration follows the release gesture and is clamped to 400..1500 ms. It also fades the
     * background in and may show the rate screen.
     */
    private void openPanel() {
        isDragging = false;
        refreshCount++;
        if (isTablet) {
            expandedPanelY = screenHeight - settings.getHeightButtonTablet();
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape example: height 1080, width 2340, 120 dp as 360 px and a 72 px status
                // bar give 1080 − 1980 × 3.8 / 7 − 144 ≈ −138, so minPanelY is used instead.
                expandedPanelY = (int) (screenHeight - (screenWidth - QuickToggles.dpToPx(this, 120)) * 3.8f / 7f - QuickToggles.getStatusBarHeight(this) * 2);
                if (expandedPanelY < minPanelY) {
                    expandedPanelY = minPanelY;
                }
            } else {
                expandedPanelY = settings.getMinBottom();
                if (expandedPanelY < minPanelY) {
                    expandedPanelY = minPanelY;
                }
            }
        }
        currentPanelY = expandedPanelY;
        int durationTime;
        // With no recorded release, 400 ms is scaled by how far releaseY is from the bottom; a
        // releaseY of 0 gives exactly 400.
        if (releaseY == 0 || gestureDurationMs == 0) {
            durationTime = (int) ((400) * (Math.abs(releaseY - screenHeight) / (float) screenHeight));
        } else {
            // Otherwise the gesture's own duration is scaled by the distance still to travel over
            // the release point: 300 ms, a target of 200 and a release at 1000 give 300 × 800 /
            // 1000 = 240, which the checks below raise to 400.
            durationTime = (int) (gestureDurationMs * (Math.abs(currentPanelY - releaseY) / releaseY));
        }
        // A release above the top edge gives a negative releaseY and so a negative duration; it is
        // flipped.
        if (durationTime < 0) {
            durationTime = -durationTime;
        }
        if (durationTime > 1500) {
            durationTime = 1500;
        }
        if (durationTime < 400) {
            durationTime = 400;
        }
        // The overshoot interpolator carries the panel slightly past its target before it settles.
        mainLayout.animate().y(currentPanelY).setDuration(durationTime).setInterpolator(new OvershootInterpolator());
        // Stops the sliders' listeners from writing brightness back and from showing a percentage
        // message while they are set from code. refreshState, run 500 ms later, clears the flag again.
        suppressListeners = true;
        // While night shift is on, the sliders keep the night shift state and the screen
        // brightness is not loaded into them.
        if (nightShiftOn) {
            setNightShiftOn();
        } else {
            setupBrightnessSliders();
            if (brightnessPanelShown) {
                brightnessPanel.getSeekBarBrightness().setProgress(deviceHelper.getBrightness());
            }
            brightnessSlider.setProgress(deviceHelper.getBrightness());
        }
        volumeSlider.setProgress(deviceHelper.getMusicVolume());
        updateRecordState();
        mHandler.postDelayed(() -> refreshState(), 500);
        // Runs from the background's current alpha toward 1.2 and clamps each frame at 1, so full
        // opacity is reached before the animation ends rather than on its last frame.
        final ValueAnimator fadeAnim = ValueAnimator.ofFloat(backgroundView.getAlpha(), 1.2f);
        fadeAnim.setDuration(durationTime);
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                if (alpha > 1f) {
                    alpha = 1f;
                }
                backgroundView.setAlpha(alpha);
            }
        });
        // Starts 50 ms after the panel move.
        fadeAnim.setStartDelay(50);
        fadeAnim.setInterpolator(new DecelerateInterpolator());
        fadeAnim.start();
        // The rate prompt needs OPEN_RATE_ME true, the rate screen not in front, no recording,
        // high-quality video support, and at least MORE_THAN_COUNT openPanel calls in this
        // service's life (5 by default).
        boolean openRate = (Boolean) PreferencesStore.getValue("OPEN_RATE_ME", true);
        if (openRate && !RateActivity.isForeground && screenRecorder == null && VideoEncoder.load().isHighQualitySupported()) {
            int openRateCount = (Integer) PreferencesStore.getValue("OPEN_RATE_ME_COUNT", 0);
            long moreThanCount = (Long) PreferencesStore.getValue("MORE_THAN_COUNT", 5L);
            if (refreshCount >= moreThanCount) {
                if (openRateCount != 0 || screenRecorder != null) {
                    long moreThanRandomNumber = (Long) PreferencesStore.getValue("MORE_THAN_RANDOM_NUMBER", 910L);
                    // With OPEN_RATE_ME_COUNT at 0 no roll happens and the prompt shows. At 3 the
                    // bar is 910 + 30 = 940, so rolls 0 to 940 block it and 59 rolls in 1000 let
                    // it through; at 15 or more it is always blocked.
                    if (openRateCount >= 15 || new Random().nextInt(1000) <= moreThanRandomNumber + openRateCount * 10) {
                        openRate = false;
                    }
                }
                if (openRate) {
                    // Shown one second after the panel starts opening, in a new task because a
                    // service has no task of its own.
                    mHandler.postDelayed(() -> startActivity(RateActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), 1000);
                }
            }
        }
    }

    /**
     * Opens the full-screen brightness panel and hides the control grid behind it. Its slider
     * writes brightness through setBrightness, which does nothing while suppressListeners is set,
     * and a manual change clears the auto-brightness button.
     */
    private void showBrightnessPanel() {
        if (brightnessPanelShown) {
            return;
        }
        brightnessPanelShown = true;
        brightnessPanel = new BrightnessLayout(this);
        ((RelativeLayout) rootView).addView(brightnessPanel);
        brightnessPanelParams = (RelativeLayout.LayoutParams) brightnessPanel.getLayoutParams();
        brightnessPanelParams.width = MATCH_PARENT;
        brightnessPanelParams.height = MATCH_PARENT;
        brightnessPanel.setLayoutParams(brightnessPanelParams);
        controlLayout.setVisibility(View.INVISIBLE);
        brightnessPanel.setButtonNightShift(nightShiftOn);
        brightnessPanel.setOnChangeBrightnessListener(new BrightnessLayout.BrightnessListener() {
            @Override
            public void onBrightnessChanged(int brightness) {
                setBrightness(brightness);
                // Updates made from code while suppressListeners is set must not clear the
                // auto-brightness mark.
                if (suppressListeners)
                    return;
                brightnessPanel.getImgAutoBrightness().setSelected(false);
            }

            @Override
            public void onAutoBrightnessClicked() {
                Handler handler = new Handler();
                // Night shift has to be turned off before auto brightness can be toggled
                if (nightShiftOn) {
                    toggleNightMode(false);
                    // Tries again 100 ms later, once night shift has been turned off.
                    handler.postDelayed(this::onAutoBrightnessClicked, 100);
                    return;
                }
                // A null result means auto brightness could not be changed, and nothing on screen
                // is touched.
                Boolean autoBrightness = deviceHelper.toggleAutoBrightness();
                if (autoBrightness != null) {
                    brightnessPanel.getImgAutoBrightness().setSelected(autoBrightness);
                    // Both sliders are reloaded 250 ms later, so the brightness reported at that
                    // point is used; the flag keeps those setProgress calls from writing
                    // brightness back.
                    suppressListeners = true;
                    handler.postDelayed(() -> {
                        suppressListeners = true;
                        brightnessSlider.setProgress(deviceHelper.getBrightness());
                        brightnessPanel.getSeekBarBrightness().setProgress(deviceHelper.getBrightness());
                        suppressListeners = false;
                    }, 250);
                }
            }

            @Override
            public void onDismiss() {
                MainService.this.closeBrightnessPanel();
            }

            @Override
            public void onNightShiftClicked() {
                toggleNightMode(false);
                brightnessPanel.getImgAutoBrightness().setSelected(false);
            }
        });
        // On tablets the panel lines up with the tablet content, whose left margin follows the
        // touch that opened it.
        if (isTablet) {
            brightnessPanel.setLeftMargin(tabletContentParams.leftMargin);
        }
    }

    /**
     * Reloads settings and the shortcut list; every command that changes settings calls this
     * before reading them.
     */
    private void loadSettings() {
        settings = ControlCenterSettings.loadOrCreate(this);
        shortcuts = settings.getAppFavorite();
    }

    /**
     * Brings a hidden window back: restores full width, makes the root visible and lets hidePanel
     * settle it into the home bar strip. The notification switches to the form that offers hiding.
     */
    private void showPanel() {
        mainParams.width = MATCH_PARENT;
        rootView.setVisibility(View.VISIBLE);
        hidePanel();
        showForegroundNotification(true);
        windowManager.updateViewLayout(rootView, mainParams);
    }

    /**
     * Moves the panel down to the bottom of the screen with animation
     */
    final void hidePanel() {
        // Hidden means the panel's top sits at the bottom edge. animatePanel closes any sub-panel
        // and, 400 ms in, shrinks the window back to the home bar.
        currentPanelY = screenHeight;
        animatePanel(currentPanelY, 300);
    }

    /**
     * Opens the full music panel over the controls and fills it from the current session. Its
     * three buttons forward to the compact tile's previous, play/pause and next buttons, so both
     * share one dispatch path. A touch on the panel's backdrop closes it.
     */
    private void showMusicPanel() {
        if (musicPanelShown) {
            return;
        }
        musicPanelShown = true;
        musicLayout = View.inflate(this, R.layout.layout_music_controller, null);
        ((RelativeLayout) rootView).addView(musicLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) musicLayout.getLayoutParams();
        layoutParams.width = MATCH_PARENT;
        layoutParams.height = MATCH_PARENT;
        musicLayout.setLayoutParams(layoutParams);
        if (isTablet) {
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) musicLayout.findViewById(R.id.ct_music_controller).getLayoutParams();
            layoutParams2.leftMargin = tabletContentParams.leftMargin;
            musicLayout.findViewById(R.id.ct_music_controller).setLayoutParams(layoutParams2);
        }
        controlLayout.setVisibility(View.INVISIBLE);

        updateMusicInfo();

        // The empty click listener makes the card clickable, so it consumes touches that would
        // otherwise reach the backdrop and close the panel.
        musicLayout.findViewById(R.id.ct_music_controller).setOnClickListener(v -> {
        });
        musicLayout.findViewById(R.id.img_music_controller_previous).setOnClickListener(v -> previousButton.performClick());
        musicLayout.findViewById(R.id.img_music_controller_pause).setOnClickListener(v -> playPauseButton.performClick());
        musicLayout.findViewById(R.id.img_music_controller_next).setOnClickListener(v -> nextButton.performClick());

        SeekBar seekbar_volume = musicLayout.findViewById(R.id.seekbar_volume);
        // Maximum before progress so the level is not clamped. This slider drives the main volume
        // slider, which writes the volume and shows the percentage.
        seekbar_volume.setMax(deviceHelper.getMaxMusicVolume());
        seekbar_volume.setProgress(deviceHelper.getMusicVolume());
        seekbar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeSlider.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        musicLayout.setOnTouchListener((v, event) -> {
            closeMusicPanel();
            return true;
        });
    }

    /**
     * Opens the QR scanner app when possible, otherwise asks whether to install one. The panel
     * hides after a launch or the install choice, but stays up while the dialog shows.
     */
    private void handleQrCodeTap() {
        if (!deviceHelper.launchQrCodeApp()) {
            showDialog(getString(R.string.qr_code_alert_title), getString(R.string.qr_code_alert_des), getString(R.string.install), getString(R.string.cancel), v -> {
                hidePanel();
                deviceHelper.openQrCodeStore();
            }, v -> hideDialog());
            return;
        }
        hidePanel();
    }

    /**
     * Opens the screen-timeout chooser, wires its options and marks the current one. A touch on
     * the backdrop closes it.
     */
    private void showTimeoutPanel() {
        if (timeoutPanelShown) {
            return;
        }
        timeoutPanelShown = true;
        timeoutLayout = View.inflate(this, R.layout.layout_screen_time_out, null);
        ((RelativeLayout) rootView).addView(timeoutLayout);
        timeoutLayoutParams = (RelativeLayout.LayoutParams) timeoutLayout.getLayoutParams();
        timeoutLayoutParams.width = MATCH_PARENT;
        timeoutLayoutParams.height = MATCH_PARENT;
        timeoutLayout.setLayoutParams(timeoutLayoutParams);
        if (isTablet) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timeoutLayout.findViewById(R.id.ln_screen_time_out).getLayoutParams();
            layoutParams.leftMargin = tabletContentParams.leftMargin;
            timeoutLayout.findViewById(R.id.ln_screen_time_out).setLayoutParams(layoutParams);
        }
        setTimeoutClickListeners();
        selectTimeoutOption();
        controlLayout.setVisibility(View.INVISIBLE);
        timeoutLayout.setOnTouchListener((v, event) -> {
            closeTimeoutPanel();
            return true;
        });
    }

    /**
     * Moves the panel down to the bottom of the screen without animation
     */
    private void hidePanelInstantly() {
        // Same as hidePanel with zero duration: touches are still blocked for 400 ms and the
        // window shrinks 100 ms later.
        currentPanelY = screenHeight;
        animatePanel(currentPanelY, 0);
    }

    /**
     * Opens the per-stream volume panel over the controls. Sliders get their values before
     * listeners are attached, so the initial setProgress calls neither write volumes nor show
     * messages.
     */
    private void showVolumePanel() {
        if (volumePanelShown) {
            return;
        }
        volumePanelShown = true;
        volumeLayout = View.inflate(this, R.layout.layout_volumn, null);
        ((RelativeLayout) rootView).addView(volumeLayout);
        volumeLayoutParams = (RelativeLayout.LayoutParams) volumeLayout.getLayoutParams();
        volumeLayoutParams.width = MATCH_PARENT;
        volumeLayoutParams.height = MATCH_PARENT;
        volumeLayout.setLayoutParams(volumeLayoutParams);
        if (isTablet) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) volumeLayout.findViewById(R.id.ln_main_volumn).getLayoutParams();
            layoutParams.leftMargin = tabletContentParams.leftMargin;
            volumeLayout.findViewById(R.id.ln_main_volumn).setLayoutParams(layoutParams);
        }
        initVolumeSliders();
        setVolumeListeners();
        controlLayout.setVisibility(View.INVISIBLE);
        volumeLayout.setOnTouchListener((v, event) -> {
            closeVolumePanel();
            return true;
        });
    }

    /**
     * Targets minus (screen height minus home bar height), above the top of the screen: with
     * height 2000 and a 40 px bar the panel moves to −1960. Like hidePanel it goes through
     * animatePanel, so the window also shrinks to the home bar afterwards.
     */
    private void slidePanelUp() {
        currentPanelY = screenHeight - settings.getHomeBarHeight();
        animatePanel(-currentPanelY, 300);
    }

    /**
     * Creates the channel for the foreground notification, using the package name as both id and
     * name so showForegroundNotification can post to it. Importance NONE is the lowest level. It
     * runs only on API 26 and later, then the service goes foreground.
     */
    private void createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = getPackageName();
        String channelName = getPackageName();

        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        showForegroundNotification(true);
    }

    /**
     * Looks up every control in the inflated layout, fills the shortcut slots, applies background
     * and styles, and attaches the slot and press listeners. It must run before refreshState and
     * setupListeners, which use these fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        mainLayout = controlLayout.findViewById(R.id.rl_main);
        leftBigLayout = controlLayout.findViewById(R.id.rl_big_left);
        brightnessSlider = controlLayout.findViewById(R.id.seekbar_brightness);
        brightnessSlider.setPadding(0, 0, 0, 0);
        volumeSlider = controlLayout.findViewById(R.id.seekbar_volumn);
        volumeSlider.setPadding(0, 0, 0, 0);
        vibrationLayout = controlLayout.findViewById(R.id.rl_vibration);
        rotationLayout = controlLayout.findViewById(R.id.rl_rotation);
        lookLayout = controlLayout.findViewById(R.id.rl_look);
        wifiLayout = controlLayout.findViewById(R.id.rl_wifi);
        hotspotLayout = controlLayout.findViewById(R.id.rl_mobile_hotspot);
        bluetoothLayout = controlLayout.findViewById(R.id.rl_bluetooth);
        airModeLayout = controlLayout.findViewById(R.id.rl_airmode);
        flashlightLayout = controlLayout.findViewById(R.id.rl_flashlight);
        nightModeLayout = controlLayout.findViewById(R.id.rl_night_mode);
        brightnessIcon = controlLayout.findViewById(R.id.img_brightness);
        volumeIcon = controlLayout.findViewById(R.id.img_volumn);
        vibrationIcon = controlLayout.findViewById(R.id.img_vibration);
        flashlightIcon = controlLayout.findViewById(R.id.img_flashlight);
        recordScreenLayout = controlLayout.findViewById(R.id.rl_record_screen);
        recordIcon = controlLayout.findViewById(R.id.img_record_screen);
        recordTimerText = controlLayout.findViewById(R.id.txt_timeout_screen_recorder);
        rotationIcon = controlLayout.findViewById(R.id.img_rotation);
        rotationArrowIcon = controlLayout.findViewById(R.id.img_rotation_arrow);
        screenShotLayout = controlLayout.findViewById(R.id.rl_screen_shot);
        screenTimeoutLayout = controlLayout.findViewById(R.id.rl_screen_timeout);
        slot1Layout = controlLayout.findViewById(R.id.rl_slot_1);
        slot2Layout = controlLayout.findViewById(R.id.rl_slot_2);
        slot3Layout = controlLayout.findViewById(R.id.rl_slot_3);
        slot4Layout = controlLayout.findViewById(R.id.rl_slot_4);
        slot5Layout = controlLayout.findViewById(R.id.rl_slot_5);
        slot6Layout = controlLayout.findViewById(R.id.rl_slot_6);
        slot7Layout = controlLayout.findViewById(R.id.rl_slot_7);
        slot8Layout = controlLayout.findViewById(R.id.rl_slot_8);
        screenTimeoutText = controlLayout.findViewById(R.id.txt_screen_timeout);
        titleText = controlLayout.findViewById(R.id.txt_name);
        artistText = controlLayout.findViewById(R.id.txt_artist);
        nextButton = controlLayout.findViewById(R.id.img_next);
        playPauseButton = controlLayout.findViewById(R.id.img_pause);
        previousButton = controlLayout.findViewById(R.id.img_previous);
        musicPlayerLayout = controlLayout.findViewById(R.id.ct_music_player);

        loadShortcutIcons();
        updateBackground();
        updateStyles();
        // One listener serves all eight slots: it finds the shortcut whose resource id equals the
        // tapped view's id. Action shortcuts are mapped by name to a code, and a name outside the
        // four known ones matches neither switch and does nothing.
        slotClickListener = v -> {
            for (int a = 0; a < shortcuts.size(); a++) {
                if (shortcuts.get(a).getResourceId() == v.getId()) {
                    if (shortcuts.get(a).isAction()) {
                        String action = shortcuts.get(a).getName();
                        int s = -1;
                        switch (action) {
                            case "CALCULATOR":
                                s = 1;
                                break;
                            case "NOTE":
                                s = 3;
                                break;
                            case "QR_CODE":
                                s = 0;
                                break;
                            case "CAMERA":
                                s = 2;
                                break;
                            default:
                                break;
                        }
                        switch (s) {
                            // The QR action goes through handleQrCodeTap so that a missing scanner
                            // app leads to the install dialog.
                            case 0: // QR codes
                                handleQrCodeTap();
                                break;
                            case 1: // Calculator
                            case 2: // Camera
                            case 3: // Note
                                hidePanel();
                                AppShortcuts.launchShortcut(this, deviceHelper, settings, shortcuts.get(a).getName());
                                break;
                        }
                    } else {
                        String application = shortcuts.get(a).getPackageName();
                        // An app shortcut with no package does nothing, and a package with no
                        // launch intent leaves the panel open.
                        if (TextUtils.isEmpty(application)) {
                            return;
                        }
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(application);
                        if (launchIntent != null) {
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchIntent);
                            hidePanel();
                        }
                    }
                }
            }
        };
        slot1Layout.setOnClickListener(slotClickListener);
        slot2Layout.setOnClickListener(slotClickListener);
        slot3Layout.setOnClickListener(slotClickListener);
        slot4Layout.setOnClickListener(slotClickListener);
        slot5Layout.setOnClickListener(slotClickListener);
        slot6Layout.setOnClickListener(slotClickListener);
        slot7Layout.setOnClickListener(slotClickListener);
        slot8Layout.setOnClickListener(slotClickListener);

        // Press scaling is added beside the click listeners; both run because pressScaleListener
        // returns false.
        slot1Layout.setOnTouchListener(pressScaleListener);
        slot2Layout.setOnTouchListener(pressScaleListener);
        slot3Layout.setOnTouchListener(pressScaleListener);
        slot4Layout.setOnTouchListener(pressScaleListener);
        slot5Layout.setOnTouchListener(pressScaleListener);
        slot6Layout.setOnTouchListener(pressScaleListener);
        slot7Layout.setOnTouchListener(pressScaleListener);
        slot8Layout.setOnTouchListener(pressScaleListener);

        brightnessSlider.setOnTouchListener(sliderPressListener);
        volumeSlider.setOnTouchListener(sliderPressListener);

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
     * Maps brightness on a 0..255 scale to the icon: 180 gives 0.71 and the brightest icon.
     */
    private void updateBrightnessFromSettings() {
        setBrightnessIcon(((float) deviceHelper.getBrightness() / 255));
    }

    private void registerBluetoothReceiver() {
        bluetoothReceiver = createBluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Sets the main volume icon from the music stream level: 12 of 15 gives 0.8, which is not
     * above 0.8 and so picks the middle icon.
     */
    private void updateVolumeDisplay() {
        int vol = deviceHelper.getMusicVolume();
        int max = deviceHelper.getMaxMusicVolume();
        setVolumeIcon(volumeIcon, (float) vol / max);
    }

    /**
     * Registers every broadcast receiver the service uses and the media button receiver. The
     * command receiver is registered non-exported; the state receivers use plain registerReceiver.
     * If a media app is configured, session tracking starts when notification access allows it.
     */
    private void registerReceivers() {
        actionReceiver = createActionReceiver();
        // The action is the app's package_app string plus ".ACTION"; showForegroundNotification
        // builds its intents with this same action.
        IntentFilter actionFilter = new IntentFilter(getString(R.string.package_app) + ".ACTION");
        // Not exported on any API level: only this app and its pending intents can deliver actions
        ContextCompat.registerReceiver(this, actionReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaBroadcastReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        registerWifiReceiver();
        registerHotspotReceiver();
        registerBluetoothReceiver();
        registerMusicReceiver();
        registerConfigReceiver();
        registerScreenReceiver();

        // Skipped when no media app is chosen; the MUSIC command starts tracking later.
        if (settings != null && !TextUtils.isEmpty(settings.getMediaApplication()))
            startMusicSessionIfAllowed();
    }

    /**
     * Detaches the shared callback from the current controller before another one is chosen;
     * errors while removing it are ignored.
     */
    private void unregisterMediaCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaCallback != null) {
                if (mediaController != null) {
                    try {
                        // Locks on the service, as startMediaSessionTracking does around session
                        // selection.
                        synchronized (this) {
                            mediaController.unregisterCallback(mediaCallback);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    private void registerConfigReceiver() {
        configReceiver = createConfigReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, filter);
    }

    /**
     * Picks the play/pause image from whether any audio is playing, for the tile and, when open,
     * the music panel. AudioManager.isMusicActive reports the device as a whole, not the followed
     * session.
     */
    private void updatePlayPauseIcon() {
        if (audioManager.isMusicActive()) {
            playPauseButton.setImageResource(R.drawable.ic_status_play);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_status_pause);
        }
        if (musicLayout != null) {
            ImageView pause = musicLayout.findViewById(R.id.img_music_controller_pause);
            if (audioManager.isMusicActive()) {
                pause.setImageResource(R.drawable.ic_status_play);
            } else {
                pause.setImageResource(R.drawable.ic_status_pause);
            }
        }
    }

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

        iF.addAction("com.doubleTwist.androidPlayer.metachanged");
        iF.addAction("com.doubleTwist.androidPlayer.playstatechanged");

        iF.addAction("com.pandora.android.metachanged");
        iF.addAction("com.pandora.android.playstatechanged");

        iF.addAction("com.nullsoft.winamp.playstatechanged");
        iF.addAction("com.nullsoft.winamp.metachanged");

        iF.addAction("com.e8tracks.playstatechanged");
        iF.addAction("com.e8tracks.metachanged");

        iF.addAction("com.jetappfactory.jetaudio.playstatechanged");
        iF.addAction("com.jetappfactory.jetaudio.metachanged");
        iF.addAction("com.jetappfactory.jetaudioplus.playstatechanged");
        iF.addAction("com.jetappfactory.jetaudioplus.metachanged");

        iF.addAction("com.soundcloud.android.playstatechanged");
        iF.addAction("com.soundcloud.android.metachanged");

        iF.addAction("com.spotify.music.playbackstatechanged");
        iF.addAction("com.spotify.music.metachanged");

        iF.addAction("fm.last.android.metachanged");

        iF.addAction("com.amazon.mp3.metachanged");

        iF.addAction("com.andrew.apollo.metachanged");

        iF.addAction("com.real.IMP.playstatechanged");
        iF.addAction("com.real.IMP.playbackcomplete");
        iF.addAction("com.real.IMP.metachanged");

        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY");
        iF.addAction("com.sonyericsson.music.TRACK_COMPLETED");
        iF.addAction("com.sonyericsson.music.playbackcomplete");
        iF.addAction("com.sonyericsson.music.playstatechanged");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");

        iF.addAction("com.amazon.mp3.playstatechanged");

        iF.addAction("com.maxmpz.audioplayer.playstatechanged");

        iF.addAction("fm.last.android.metachanged");
        iF.addAction("fm.last.android.playbackpaused");
        iF.addAction("fm.last.android.playbackcomplete");

        iF.addAction("com.adam.aslfms.notify.playstatechanged");

        iF.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");

        registerReceiver(musicReceiver, iF);
    }

    /**
     * Rechecks the play/pause image now, after 100 ms and after 1 s, since a player may change
     * state only some time after a button event.
     */
    private void updatePlayPauseDelayed() {
        updatePlayPauseIcon();
        mHandler.postDelayed(() -> updatePlayPauseIcon(), 100);
        mHandler.postDelayed(() -> updatePlayPauseIcon(), 1000);
    }

    /**
     * Screen on and off broadcasts reach only receivers registered in code, which is why this one
     * is registered here.
     */
    private void registerScreenReceiver() {
        screenReceiver = createScreenReceiver();
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenStateFilter);
    }

    private void registerWifiReceiver() {
        wifiReceiver = createWifiReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        iF.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, iF);
    }

    /**
     * Both actions are given as literal strings; the receiver ignores their extras and asks the
     * helper for the hotspot state.
     */
    private void registerHotspotReceiver() {
        hotspotReceiver = createHotspotReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        iF.addAction("android.net.conn.TETHER_STATE_CHANGED");
        registerReceiver(hotspotReceiver, iF);
    }

    /**
     * Rebuilds the whole view tree inside the existing root after a configuration change, since
     * layouts and screen size may differ. It follows onCreate, except that the root is cleared and
     * reused and the window is updated in place rather than added.
     */
    private void reinitialize() {
        super.onCreate();
        createWindowParams();
        loadSettings();
        measureScreen(windowManager);
        controlLayout = View.inflate(this, R.layout.layout_button_ios, null);
        dialogView = View.inflate(this, R.layout.layout_dialog, null);
        messageText = new TextView(this);
        recordingTimeText = new TextView(this);
        scrollView = controlLayout.findViewById(R.id.scrollView);
        scrollView.setScrolling(false);
        // A new background view is created but keeps the same place: first child of the root,
        // below the controls.
        backgroundView = new View(this);
        ((RelativeLayout) rootView).removeAllViews();
        ((RelativeLayout) rootView).addView(backgroundView);
        // backgroundView must already be a child of the root, since its RelativeLayout params come
        // from that addView.
        updateBackgroundLayout();
        bindViews();
        ((RelativeLayout) rootView).addView(controlLayout);
        ((RelativeLayout) rootView).addView(messageText);
        ((RelativeLayout) rootView).addView(recordingTimeText);
        rootView.setVisibility(View.INVISIBLE);

        rebuildBottomBarView();

        // Params are read after the views are added, so they are RelativeLayout ones; mainLayout's
        // are cast to FrameLayout params because of its parent in the inflated layout.
        sizeMainLayout();
        layoutTextViews();
        mainLayoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        mainLayoutParams.height = screenHeight;
        mainLayout.setLayoutParams(mainLayoutParams);

        // Here the window already exists, so it is updated rather than added; a BadTokenException
        // stops the service.
        try {
            windowManager.updateViewLayout(rootView, mainParams);
        } catch (WindowManager.BadTokenException bte) {
            stopSelf();
        }
        createPanelTouchListener();
        rootView.setOnTouchListener(panelTouchListener);
        refreshState();
        setupListeners();
        // A window that was hidden when the configuration changed stays hidden; the flag is
        // cleared so it applies once.
        if ((Boolean) PreferencesStore.getValue("HIDE_AFTER_CONFIGURATION_CHANGE", false)) {
            PreferencesStore.putValue("HIDE_AFTER_CONFIGURATION_CHANGE", false);
            hideWindow();
        } else {
            hidePanelInstantly();
        }
        // Tablet detection comes after the views are built, since it needs the new content layout.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            tabletContentLayout = controlLayout.findViewById(R.id.rl_main_content_tablet);
            if (tabletContentLayout == null) {
                isTablet = false;
            } else {
                tabletContentParams = (RelativeLayout.LayoutParams) tabletContentLayout.getLayoutParams();
            }
        }
    }

    /**
     * Sets the background from the style: a blurred built-in image (a random one when the index is
     * −1), a gradient or plain color, or a picture from a stored file path, falling back to the
     * bundled drawable when no path is stored. The current orientation is passed to the blur
     * helpers.
     */
    private void updateBackground() {
        BackgroundStyle backgroundStyle = settings.getBackground();
        if (backgroundStyle.isImageIos()) {
            int index = backgroundStyle.getRandomImage();
            if (index == -1) {
                backgroundView.setBackground(QuickToggles.getRandomBlurBackground(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            } else {
                backgroundView.setBackground(QuickToggles.getBlurBackground(this, backgroundStyle.getRandomImage(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            }
            return;
        }
        if (backgroundStyle.isUseBackgroundColor()) {
            if (backgroundStyle.isGradient()) {
                backgroundView.setBackground(QuickToggles.createGradientDrawable(backgroundStyle));
            } else {
                backgroundView.setBackgroundColor(settings.getBackground().getBackgroundColor());
            }
        } else {
            if (settings.getBackground().getBackgroundImage() == null) {
                backgroundView.setBackground(ContextCompat.getDrawable(this, R.drawable.bg));
            } else {
                Drawable d = Drawable.createFromPath(settings.getBackground().getBackgroundImage());
                backgroundView.setBackground(d);
            }
        }
    }

    private void updateStyles() {
        updateSliderStyles();
        updateSlotStyles();
    }

    /**
     * Rebuilds each tile's drawables from the configured colors and radius. The connectivity tiles
     * use a fixed normal color and a radius of 1000 instead of the settings, and the rotation tile
     * passes the normal and selected colors in the reverse order.
     */
    private void updateSliderStyles() {
        brightnessSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));
        volumeSlider.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));

        brightnessSlider.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        volumeSlider.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        leftBigLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        musicPlayerLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        wifiLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16), settings.getBackgroundButtonSelected(), 1000));
        airModeLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16), (int) Long.parseLong("fff19f28", 16), 1000));
        bluetoothLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16), settings.getBackgroundButtonSelected(), 1000));
        hotspotLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16), (int) Long.parseLong("ff69da66", 16), 1000));
        vibrationLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), (int) Long.parseLong("ffffffff", 16), settings.getButtonRadius()));
        rotationLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("ffffffff", 16), settings.getBackgroundButton(), settings.getButtonRadius()));
        lookLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        flashlightLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), Color.WHITE, settings.getButtonRadius()));
        nightModeLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        recordScreenLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), Color.WHITE, settings.getButtonRadius()));
        screenShotLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        screenTimeoutLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
    }

    /**
     * The eight shortcut slots share the style of the plain tiles.
     */
    private void updateSlotStyles() {
        slot1Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot2Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot3Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot4Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot5Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot6Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot7Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot8Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
    }

    /**
     * Stretches the background over the whole root; as the root's first child it sits beneath
     * everything else.
     */
    private void updateBackgroundLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
        params.width = MATCH_PARENT;
        params.height = MATCH_PARENT;
        backgroundView.setLayoutParams(params);
    }

    /**
     * controlLayoutParams is kept for positionScrollView and resetScrollPosition, which change its
     * top margin.
     */
    private void sizeMainLayout() {
        controlLayoutParams = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        controlLayoutParams.width = MATCH_PARENT;
        controlLayoutParams.height = MATCH_PARENT;
        controlLayout.setLayoutParams(controlLayoutParams);
    }

    /**
     * Idle look of the record tile: icon shown, countdown hidden and its text reset to "3".
     */
    private void resetRecordButton() {
        recordIcon.setColorFilter(Color.WHITE);
        recordIcon.setVisibility(View.VISIBLE);
        recordTimerText.setVisibility(View.GONE);
        recordTimerText.setText("3");
    }

    /**
     * Reads all device state back into the tiles and sliders: brightness (unless night shift is
     * on), media volume, rotation, Wi-Fi, Bluetooth, airplane mode, hotspot, Do Not Disturb,
     * screen timeout and recording. Music info follows 100 ms later. It ends by clearing
     * suppressListeners, which openPanel and the panel close methods rely on.
     */
    private void refreshState() {
        if (nightShiftOn) {
            setNightShiftOn();
        } else {
            setupBrightnessSliders();
            if (brightnessPanelShown) {
                brightnessPanel.getSeekBarBrightness().setProgress(deviceHelper.getBrightness());
            }
            brightnessSlider.setProgress(deviceHelper.getBrightness());
        }
        // Maximum before progress so the level is not clamped by an older maximum.
        volumeSlider.setMax(deviceHelper.getMaxMusicVolume());
        volumeSlider.setProgress(deviceHelper.getMusicVolume());
        updateVolumeDisplay();
        rotationLayout.setSelected(deviceHelper.isAutoRotationOn());
        updateRotationUi(false);
        wifiLayout.setSelected(deviceHelper.isWifiEnabled());
        bluetoothLayout.setSelected(deviceHelper.isBluetoothEnabled());
        airModeLayout.setSelected(deviceHelper.isAirplaneModeOn());
        hotspotLayout.setSelected(deviceHelper.isHotspotEnabled());
        updateDndUi(false);
        // Text left behind by a finished fade-out is cleared.
        if (messageText.getAlpha() == 0) {
            messageText.setText("");
        }
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTextSize());
        messageText.setTextColor(settings.getTextColor());
        recordingTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTextSize());
        recordingTimeText.setTextColor(settings.getTextColor());
        // Timeout label: 45 s reads "45 seconds", 60 "1 minute", 90 "1m30s" and 300 "5 minutes".
        int sec = deviceHelper.getScreenOffTimeout() / 1000;
        String cs = "";
        if (sec < 60) {
            cs = sec + " seconds";
        } else {
            cs = cs + sec / 60;
            int s = sec % 60;
            if (s != 0)
                cs += "m" + s + "s";
            else if (sec == 60) {
                cs += " minute";
            } else
                cs += " minutes";
        }
        String t = getString(R.string.screen_timeout) + "\n" + cs;
        screenTimeoutText.setText(t);
        updateRecordState();
        // Session lookup runs 100 ms later; tracking restarts only when no sessions or no
        // controller are known.
        mHandler.postDelayed(() -> {
            // Only read sessions when notification access is granted
            if (!TextUtils.isEmpty(settings.getMediaApplication()) && QuickToggles.isNotificationListenerEnabled(this)) {
                List<MediaController> sessions = activeSessions;
                if (sessions == null || sessions.size() == 0 || mediaController == null) {
                    startMediaSessionTracking();
                }
            }
            updateMusicInfo();
        }, 100);
        // Runs before the delayed music update, so only the synchronous setProgress calls above
        // are covered by the flag.
        suppressListeners = false;
    }

    /**
     * Centers the pill horizontally at the top of the root: with width 1080 and a 300 px bar the
     * left margin is 390.
     */
    private void layoutCustomView() {
        bottomBarParams = (RelativeLayout.LayoutParams) bottomBarView.getLayoutParams();
        bottomBarParams.width = settings.getHomeBarWidth();
        bottomBarParams.height = settings.getHomeBarHeight();
        bottomBarParams.topMargin = 0;
        bottomBarParams.leftMargin = (screenWidth - settings.getHomeBarWidth()) / 2;
        bottomBarView.setLayoutParams(bottomBarParams);
    }

    /**
     * Puts the pill back at the top after moveCustomView pushed it off screen; posted to the
     * pill's queue so it applies after the current frame.
     */
    private void resetCustomViewMargin() {
        if (settings.isShowHomeBar() && bottomBarParams != null) {
            bottomBarParams.topMargin = 0;
            bottomBarView.post(new Runnable() {
                @Override
                public void run() {
                    bottomBarView.setLayoutParams(bottomBarParams);
                }
            });
        }
    }

    /**
     * Three record tile states: recording (tinted icon plus elapsed time), counting down (the
     * digit replaces the icon), or idle.
     */
    private void updateRecordState() {
        if (screenRecorder != null) {
            setRecordSelected(true);
            showRecordingIndicator();
            updateRecordingTime();
        } else {
            // Countdown look only while its handler and task still exist and seconds remain.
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
                resetRecordButton();
            }
        }
    }

    /**
     * Restores normal brightness slider state: a 0..255 range, the icon from the current level,
     * and the night shift button and tile off.
     */
    private void setupBrightnessSliders() {
        if (brightnessPanelShown) {
            brightnessPanel.getSeekBarBrightness().setMax(255);
        }
        brightnessSlider.setMax(255);
        updateBrightnessFromSettings();
        if (brightnessPanelShown) {
            brightnessPanel.setButtonNightShift(false);
        }
        nightModeLayout.setSelected(false);
    }

    /**
     * Attaches the listeners for the main sliders and every tile. It runs after bindViews once per
     * view tree, since reinitialize builds fresh views.
     */
    private void setupListeners() {
        setupMusicControls();
        // Writes brightness directly; setBrightness ignores it while suppressListeners is set, so
        // updates from code leave the screen alone.
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        brightnessSlider.setOnLongTouchListener(new VerticalSeekBar.OnLongTouchListener() {
            @Override
            public void onLongTouch(long time) {
                if (settings.isVibrationWhenClickHomeButton())
                    deviceHelper.vibrate();
                showBrightnessPanel();
            }
        });
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike brightness, volume is written even while suppressListeners is set; only
                // the message is held back.
                deviceHelper.setMusicVolume(progress);
                updateVolumeDisplay();
                if (!suppressListeners) {
                    // Integer percentage: 7 of 15 gives 700 / 15 = 46, shown as "46%".
                    showMessage(String.format(getString(R.string.state_media_volumn), (progress * 100) / seekBar.getMax()) + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastVolumeTouchTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volumeSlider.setOnLongTouchListener(new VerticalSeekBar.OnLongTouchListener() {
            @Override
            public void onLongTouch(long time) {
                if (settings.isVibrationWhenClickHomeButton())
                    deviceHelper.vibrate();
                showVolumePanel();
            }
        });
        rotationLayout.setOnClickListener(v -> toggleRotationLock());
        // The lock tile launches a separate screen-off app; if none can be launched, the install
        // dialog shows and the panel stays up.
        lookLayout.setOnClickListener(v -> {
            if (!deviceHelper.launchTurnOffScreenApp()) {
                showDialog(getString(R.string.lock_screen_alert_title), getString(R.string.lock_screen_alert_des), getString(R.string.install), getString(R.string.cancel), v1 -> {
                    hidePanel();
                    deviceHelper.openTurnOffScreenStore();
                }, v1 -> hideDialog());
                return;
            }
            hidePanel();
        });
        wifiLayout.setOnClickListener(v -> {
            // From Android 10 apps cannot switch Wi-Fi themselves, so the tap opens Wi-Fi settings
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    hidePanel();
                } catch (Exception ignored) {
                }
                return;
            }
            // Turning Wi-Fi on while the hotspot runs asks first; confirming turns the hotspot off
            // before enabling Wi-Fi.
            if (!deviceHelper.isWifiEnabled() && deviceHelper.isHotspotEnabled()) {
                showDialogView(getString(R.string.wifi), getString(R.string.turn_on_wifi_off_mobile_hotspot), v1 -> {
                    deviceHelper.setHotspot(false);
                    hotspotLayout.setSelected(false);
                    deviceHelper.setWifiEnabled(true);
                    hideDialog();
                }, v1 -> hideDialog(), false);
            } else {
                // The tile's selected state, kept current by wifiReceiver, decides the direction;
                // the tile changes only when the state broadcast arrives.
                deviceHelper.setWifiEnabled(!wifiLayout.isSelected());
            }
        });
        wifiLayout.setOnLongClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            hidePanel();
            // Returning false leaves the long press unconsumed, so the click listener also runs
            // when the finger lifts.
            return false;
        });
        // Opens the system tethering screen by explicit component name, so startActivity throws if
        // that activity does not exist on the device.
        hotspotLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                i.setComponent(cn);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                hidePanel();
                return false;
            }
        });
        bluetoothLayout.setOnClickListener(v -> {
            // The two Bluetooth permissions are asked one at a time; each request stores a
            // callback that the PERMISSON_GRANTED command runs once granted.
            if (!QuickToggles.isPermissionGranted(this, Manifest.permission.BLUETOOTH)) {
                hidePanel();
                requestPermission(Manifest.permission.BLUETOOTH);
                permissionCallback = new MainBluetoothPermissionAction(this);
            } else if (!QuickToggles.isPermissionGranted(this, Manifest.permission.BLUETOOTH_ADMIN)) {
                hidePanel();
                requestPermission(Manifest.permission.BLUETOOTH_ADMIN);
                permissionCallback = new MainBluetoothAdminPermissionAction(this);
            } else {
                // The tile flips first and the adapter follows its new state; bluetoothReceiver
                // later sets the tile from the real state.
                bluetoothLayout.setSelected(!bluetoothLayout.isSelected());
                deviceHelper.setBluetoothEnabled(bluetoothLayout.isSelected());
            }
        });
        bluetoothLayout.setOnLongClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            hidePanel();
            return false;
        });
        // Airplane mode is only opened in settings, by both tap and long press.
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
            // Turning the hotspot on while Wi-Fi is on needs confirmation, then coarse location,
            // then Wi-Fi off before the hotspot starts.
            if (!deviceHelper.isHotspotEnabled() && deviceHelper.isWifiEnabled()) {
                showDialogView(getString(R.string.mobile_hotspot), getString(R.string.turn_on_mobile_hotspot_turn_off_wifi), v1 -> {
                    hideDialog();
                    if (!QuickToggles.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        hidePanel();
                        requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                        // The callback clears itself after use, so a later grant does not run it
                        // again.
                        permissionCallback = new PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                deviceHelper.setWifiEnabled(false);
                                deviceHelper.setHotspot(true);
                                permissionCallback = null;
                            }
                        };
                    } else {
                        deviceHelper.setWifiEnabled(false);
                        deviceHelper.setHotspot(true);
                    }
                }, v1 -> hideDialog(), false);
            } else {
                if (!QuickToggles.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    hidePanel();
                    requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    permissionCallback = new MainHotspotPermissionAction(this);
                } else {
                    deviceHelper.setHotspot(!hotspotLayout.isSelected());
                }
            }
        });
        // The torch needs the camera permission; without it the panel hides and the grant later
        // runs MainFlashlightPermissionAction.
        flashlightLayout.setOnClickListener(v -> {
            if (!QuickToggles.isPermissionGranted(this, Manifest.permission.CAMERA)) {
                hidePanel();
                requestPermission(Manifest.permission.CAMERA);
                permissionCallback = new MainFlashlightPermissionAction(this);
            } else {
                toggleFlashlight();
            }
        });
        nightModeLayout.setOnClickListener(v -> toggleNightMode(true));
        nightModeLayout.setOnLongClickListener(v -> {
            hidePanel();
            startActivity(NightModeSettingsActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return false;
        });
        // From Android 6 the tile cycles Do Not Disturb filters, which needs notification policy
        // access; without it the access screen opens. Older versions cycle the ringer mode
        // instead.
        vibrationLayout.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
                    hidePanel();
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                } else {
                    int newDnd;
                    // Cycle: all → priority → alarms → none → all; any other filter value restarts
                    // at all.
                    switch (mNotificationManager.getCurrentInterruptionFilter()) {
                        case NotificationManager.INTERRUPTION_FILTER_ALL:
                            newDnd = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                            break;
                        case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                            newDnd = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                            break;
                        case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                            newDnd = NotificationManager.INTERRUPTION_FILTER_NONE;
                            break;
                        default:
                            newDnd = NotificationManager.INTERRUPTION_FILTER_ALL;
                            break;
                    }
                    mNotificationManager.setInterruptionFilter(newDnd);
                    updateDndMode(newDnd, true);
                }
            } else {
                deviceHelper.cycleRingerMode();
                updateDndUi(true);
            }
        });
        // Record tile. Every tap first cancels a pending countdown tick. Not recording and no
        // countdown shown: start, either through a 3-second countdown or straight into
        // RecordingScreenActivity. Countdown shown: cancel it. Recording: stop, save and reset.
        recordScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordCountdownActive = false;
                try {
                    if (countdownRunnable != null && countdownHandler != null) {
                        countdownHandler.removeCallbacks(countdownRunnable);
                    }
                } catch (Exception ignored) {
                }
                if (countdownHandler == null) {
                    countdownHandler = new Handler();
                }
                if (screenRecorder == null) {
                    if (recordTimerText.getVisibility() == View.GONE) {
                        // A pending encoder test runs first, and this tap does not start a
                        // recording.
                        if (VideoEncoder.load().isTestPending()) {
                            hidePanel();
                            startActivity(VideoTestActivity.createIntent(MainService.this));
                            return;
                        }
                        if (ContextCompat.checkSelfPermission(MainService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            hidePanel();
                        } else if (ContextCompat.checkSelfPermission(MainService.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            hidePanel();
                        }
                        if (ControlCenterSettings.load().getVideoSettings().isEnableCountdown()) {
                            recordCountdownActive = true;
                            recordIcon.setColorFilter((int) Long.parseLong("80ff0000", 16));
                            recordIcon.setVisibility(View.GONE);
                            countdownSeconds = 3;
                            recordTimerText.setText(String.valueOf(countdownSeconds));
                            recordTimerText.setVisibility(View.VISIBLE);
                            // MainCountdownTask is posted once here, one second out.
                            countdownRunnable = new MainCountdownTask(MainService.this);
                            countdownHandler.postDelayed(countdownRunnable, 1000);
                        } else {
                            hidePanel();
                            startActivity(RecordingScreenActivity.createBottomIntent(MainService.this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                    } else {
                        // A tap while the countdown digit is visible cancels it; its tick was
                        // already removed above.
                        recordCountdownActive = false;
                        projectionManager = null;
                        setRecordSelected(false);
                        resetRecordButton();
                    }
                } else {
                    recordCountdownActive = false;
                    if (screenRecorder.isEnabled()) {
                        screenRecorder.stop();
                        // The file is announced both by the scan broadcast and through
                        // MediaScannerConnection, so it appears in media queries.
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(screenRecorder.getOutputPath())))
                        );
                        MediaScannerConnection.scanFile(MainService.this,
                                new String[]{screenRecorder.getOutputPath()}, null,
                                (path, uri) -> Log.d(TAG, "Finished scanning " + path + " New row: " + uri));
                        // Shows the saved location for 5 s, then posts a notification that opens
                        // the video list.
                        showMessageFor(getString(R.string.record_saved) + "\n" + screenRecorder.getRelativePath(), 5000);
                        showRecordSavedNotification(null);
                        QuickToggles.markNewScreenRecordingVideo();
                    }
                    setRecordSelected(false);
                    resetRecordButton();
                    // A tick still pending would run on into the next recording.
                    recordHandler.removeCallbacks(recordTimerRunnable);
                    mHandler.removeCallbacks(recordTimerRunnable);
                    recordTimerRunnable = null;
                    recordSeconds = 0;
                    recordingTimeText.setText("");
                    screenRecorder = null;
                }
            }
        });
        // No screenshot while recording. Otherwise the panel hides and the screenshot activity
        // starts 300 ms later, the same length as the hide animation.
        screenShotLayout.setOnClickListener(v -> {
            if (screenRecorder == null) {
                hidePanel();
                mHandler.postDelayed(() -> startActivity(ScreenShotActivity.createStartScreenShotIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)), 300);
            } else {
                showDialogView(getString(R.string.screenshot), getString(R.string.cannot_screenshots_while_recording_screen), v12 -> hideDialog(), v12 -> hideDialog(), true);
            }
        });
        screenTimeoutLayout.setOnClickListener(v -> showTimeoutPanel());
    }

    /**
     * Sets up the compact music tile. On Android 5 and later the three buttons send key presses to
     * the followed session when one exists and fall back to the shared listener otherwise; older
     * versions broadcast a media button press.
     */
    private void setupMusicControls() {
        // Fallback when no session can be driven: with no media app it opens this app's main
        // screen; without notification access it asks for it; with known metadata it opens the
        // music panel; otherwise it launches the media app, or the main screen when that app
        // cannot be launched.
        View.OnClickListener listener = v -> {
            if (TextUtils.isEmpty(settings.getMediaApplication())) {
                deviceHelper.openMainActivity();
                hidePanel();
            } else {
                if (!QuickToggles.isNotificationListenerEnabled(this)) {
                    showDialogView(getString(R.string.music_player), getString(R.string.enable_notification_access), v12 -> {
                        deviceHelper.openNotificationAccessSettings();
                        hideDialog();
                        hidePanel();
                    }, v12 -> hideDialog(), false);
                } else if (currentMetadata != null) {
                    showMusicPanel();
                } else {
                    String application = settings.getMediaApplication();
                    if (TextUtils.isEmpty(application) || getPackageManager().getLaunchIntentForPackage(application) == null) {
                        deviceHelper.openMainActivity();
                        hidePanel();
                    } else {
                        startActivity(getPackageManager().getLaunchIntentForPackage(application).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        hidePanel();
                    }
                }
            }
        };
        previousButton.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(settings.getMediaApplication()) && mediaController != null) {
                    // A down and an up event make one full key press for the session.
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                } else {
                    listener.onClick(v);
                }
            } else {
                // Only a down event is sent, as an ordered media button broadcast.
                long eventTime = SystemClock.uptimeMillis();
                KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);
                updatePlayPauseDelayed();
            }
        });
        playPauseButton.setOnClickListener((v) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(settings.getMediaApplication()) && mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                } else {
                    listener.onClick(v);
                }
            } else {
                long eventTime = SystemClock.uptimeMillis();
                KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);
                updatePlayPauseDelayed();
            }
        });
        nextButton.setOnClickListener((v) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(settings.getMediaApplication()) && mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                } else {
                    listener.onClick(v);
                }
            } else {
                long eventTime = SystemClock.uptimeMillis();
                KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);
                updatePlayPauseDelayed();
            }
        });
        // A tap on the tile body always takes the fallback path.
        musicPlayerLayout.setOnClickListener(listener);
    }

    /**
     * Shrinks the overlay window to the home bar area at the bottom of the screen
     */
    private void updateWindowHeight() {
        // Collapsed, the window is as tall as the home bar and its flags include
        // FLAG_NOT_FOCUSABLE, so keys such as back go to the app below.
        if (settings.isTurnOn()) {
            mainParams.height = settings.getHomeBarHeight();
            mainParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
            // With the bar hidden, a bar taller than 15 px is placed 15 px above the bottom: with
            // height 2000 and a 40 px bar, y is 1985 instead of 1960.
            if (!settings.isShowHomeBar()) {
                if (settings.getHomeBarHeight() > 15) {
                    mainParams.y = screenHeight - 15;
                } else {
                    mainParams.y = screenHeight - settings.getHomeBarHeight();
                }
            } else {
                mainParams.y = screenHeight - settings.getHomeBarHeight();
            }
            try {
                if (windowAttached)
                    windowManager.updateViewLayout(rootView, mainParams);
            } catch (Exception ignored) {
            }
        } else {
            // Switched off: a zero height leaves nothing to touch; the update is posted to the
            // root's queue.
            mainParams.height = 0;
            if (windowAttached)
                rootView.post(() -> {
                    try {
                        windowManager.updateViewLayout(rootView, mainParams);
                    } catch (Exception ignored) {
                    }
                });
        }
    }

    /**
     * Grows the overlay window to the full screen height
     */
    private void expandWindowHeight() {
        // Dropping FLAG_NOT_FOCUSABLE lets the window take key focus, so the root's
        // dispatchKeyEvent sees the back key. The update is posted, and a failure stops the
        // service.
        mainParams.height = screenHeight;
        mainParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        rootView.post(() -> {
            try {
                windowManager.updateViewLayout(rootView, mainParams);
            } catch (Exception ignored) {
                stopSelf();
            }
        });
    }

    /**
     * Drag handling for the overlay. Down starts a gesture, move drags the panel and grows the
     * window once the finger passes the home bar height, and up chooses between hiding, opening
     * and sliding up. Touches are ignored while animatePanel blocks them or the control center is
     * off.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createPanelTouchListener() {
        panelTouchListener = new View.OnTouchListener() {
            private int startPanelY;
            private float startRawY;
            // Raw y of every event in the current gesture, oldest first; ACTION_DOWN clears it.
            ArrayList<Float> history = new ArrayList<>();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!touchEnabled) {
                    return false;
                }
                if (!settings.isTurnOn())
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isDragging = true;
                        updateRecordingTime();
                        touchDownTime = System.currentTimeMillis();
                        startPanelY = currentPanelY;
                        history.clear();
                        startRawY = event.getRawY();
                        history.add(event.getRawY());
                        // A window under 500 px tall is the home bar strip; touching it vibrates
                        // when enabled and, on tablets, centers the content on the finger.
                        if (mainParams.height >= 0 && mainParams.height < 500) {
                            if (settings.isVibrationWhenClickHomeButton())
                                deviceHelper.vibrate();
                            if (isTablet) {
                                int x = (int) event.getRawX();
                                // Centering is clamped to the screen: width 1600 and content 800
                                // put x 200 at margin 0 and x 1400 at margin 800.
                                int halfWidth = tabletContentParams.width / 2;
                                tabletContentParams.leftMargin = x - halfWidth;
                                if (x < halfWidth) {
                                    tabletContentParams.leftMargin = 0;
                                }
                                if (x + halfWidth > screenWidth) {
                                    tabletContentParams.leftMargin = screenWidth - tabletContentParams.width;
                                }
                                tabletContentLayout.setLayoutParams(tabletContentParams);
                            }
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Only the home bar is shown
                        if (mainParams.height >= 0 && mainParams.height < 300) {
                            hidePanel();
                            return false;
                        }
                        // Saved for openPanel's duration formula.
                        gestureDurationMs = (System.currentTimeMillis() - touchDownTime);
                        releaseY = event.getRawY();

                        if (history.size() == 0) {
                            return false;
                        }

                        float finalY = history.get(history.size() - 1);
                        float penultimateY;
                        try {
                            penultimateY = history.get(history.size() - 2);
                        } catch (Exception e) {
                            penultimateY = finalY;
                        }
                        // Fewer than five samples with the last two within 5 px counts as a tap
                        // and hides the panel.
                        if (Math.abs(finalY - penultimateY) < 5 && history.size() < 5) {
                            hidePanel();
                            return false;
                        }
                        // Upward fling. When the panel was dragged above its open position, alpha
                        // measures how close it still is: below 0.9 it slides up, otherwise it
                        // opens. Height 2000, open at 100 and panel at 0 give 1 − 100/1900 ≈ 0.95,
                        // so it opens.
                        if (isFlingUp(history)) {
                            if (currentPanelY < expandedPanelY) {
                                float alpha = 1 - Math.abs(expandedPanelY - currentPanelY) /
                                        (float) (screenHeight - expandedPanelY);

                                if (alpha < 0.9) {
                                    slidePanelUp();
                                } else {
                                    openPanel();
                                }
                            } else
                                openPanel();
                            return false;
                        }
                        // Slow release: above the open position opens, anywhere below it hides.
                        if (currentPanelY < expandedPanelY) {
                            openPanel();
                        } else {
                            hidePanel();
                        }
                        return false;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        history.add(event.getRawY());
                        moveCustomView();
                        if (mainParams.height >= 0 && mainParams.height < 300) {
                            // Once the finger is more than the home bar height above the panel's
                            // starting top, the strip grows to full screen and the panel is placed
                            // at its current top.
                            if (startPanelY - history.get(history.size() - 1) > settings.getHomeBarHeight()) {
                                expandWindowHeight();
                                resetScrollPosition();
                                if (mainLayoutParams != null) {
                                    mainLayoutParams.topMargin = currentPanelY;
                                    mainLayout.setLayoutParams(mainLayoutParams);
                                }
                            }
                        }
                        // The panel follows the finger's travel since the gesture began.
                        currentPanelY = startPanelY + (int) (event.getRawY() - startRawY);
                        // Background alpha rises as the panel nears its open position, 1.4 times
                        // faster: height 2000, open at 100 and panel at 1000 give (1 − 900/1900) ×
                        // 1.4 ≈ 0.74. Values below 0.1 become 0, above 1 become 1, and it stays 0
                        // until the window is full height.
                        float alphaFloat = (1f - (float) Math.abs(expandedPanelY - currentPanelY) / (screenHeight - expandedPanelY)) * 1.4f;
                        if (alphaFloat < 0.1f)
                            alphaFloat = 0;
                        if (alphaFloat > 1) {
                            alphaFloat = 1;
                        }
                        if (mainParams.height != screenHeight)
                            alphaFloat = 0;
                        backgroundView.setAlpha(alphaFloat);
                        backgroundView.invalidate();
                        // Zero duration moves the panel at once.
                        mainLayout.animate().y(currentPanelY).setDuration(0);
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Overlay window parameters: from Android 8 apps must use TYPE_APPLICATION_OVERLAY, earlier
     * versions use TYPE_SYSTEM_ALERT. The flags keep the window from taking focus or blocking
     * touches outside it. Top-left gravity makes y an offset from the top edge, which
     * updateWindowHeight relies on.
     */
    private void createWindowParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainParams = new WindowManager.LayoutParams(
                    MATCH_PARENT,
                    MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            mainParams = new WindowManager.LayoutParams(
                    MATCH_PARENT,
                    MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        mainParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    /**
     * Chooses which media session to follow: the first one that is playing or, when none is
     * followed yet, one from musicPackageName. The old callback is removed, the new controller's
     * metadata and state are copied, the callback is registered and the search stops at that
     * match. If nothing matches, the current controller stays.
     */
    private void selectActiveController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (mediaCallback == null) {
                    mediaCallback = new MediaControllerCallback();
                }
                for (MediaController controller : activeSessions) {
                    currentPackageName = controller.getPackageName();
                    if ((controller.getPlaybackState() != null &&
                            controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) || (mediaController == null && currentPackageName.equals(musicPackageName))) {
                        unregisterMediaCallback();
                        mediaController = controller;
                        musicPackageName = currentPackageName;
                        currentMetadata = controller.getMetadata();
                        playbackState = controller.getPlaybackState();
                        controller.registerCallback(mediaCallback);
                        updateMusicInfo();
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads active media sessions on behalf of the NotificationListener component, which needs
     * notification access. The listener is replaced so that later session changes run
     * selectActiveController again.
     */
    private void startMediaSessionTracking() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName componentName = new ComponentName(this, NotificationListener.class);
            // Only one listener is kept: the one from an earlier call is removed first.
            if (sessionsListener != null) sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            sessionsListener = new ActiveSessionsListener();
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, componentName);
            synchronized (this) {
                activeSessions = sessionManager.getActiveSessions(componentName);
                selectActiveController();
            }
        }
    }

    /**
     * Marks night shift on for the tile and, when open, the brightness panel's button.
     * suppressListeners is set around the UI changes and ends false.
     */
    private void setNightShiftOn() {
        suppressListeners = true;
        nightShiftOn = true;
        if (brightnessPanelShown) {
            brightnessPanel.setButtonNightShift(true);
        }
        nightModeLayout.setSelected(true);
        suppressListeners = false;
    }

    /**
     * One-button dialog: OK takes the whole row and cancel is gone. setDialogTwoButtons restores
     * the pair.
     */
    private void setDialogSingleButton() {
        TextView txt_ok = dialogView.findViewById(R.id.txt_ok);
        TextView txt_cancel = dialogView.findViewById(R.id.txt_cancel);
        LinearLayout.LayoutParams btn_ok_params = (LinearLayout.LayoutParams) txt_ok.getLayoutParams();
        btn_ok_params.weight = 2;
        txt_ok.setLayoutParams(btn_ok_params);
        txt_cancel.setVisibility(View.GONE);
    }

    private void setDialogTwoButtons() {
        TextView txt_ok = dialogView.findViewById(R.id.txt_ok);
        TextView txt_cancel = dialogView.findViewById(R.id.txt_cancel);
        txt_cancel.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams btn_ok_params = (LinearLayout.LayoutParams) txt_ok.getLayoutParams();
        btn_ok_params.weight = 1;
        txt_ok.setLayoutParams(btn_ok_params);
    }

    /**
     * Recording look of the record tile: tinted icon visible, countdown hidden.
     */
    private void showRecordingIndicator() {
        recordIcon.setVisibility(View.VISIBLE);
        recordIcon.setColorFilter((int) Long.parseLong("80ff0000", 16));
        recordTimerText.setVisibility(View.GONE);
        recordTimerText.setText("3");
    }

    /**
     * Moves the scroll view down to the home bar line; resetScrollPosition undoes it when the
     * panel is dragged open. Both change the same params object and apply it on the view's queue.
     */
    private void positionScrollView() {
        controlLayoutParams.topMargin = screenHeight - settings.getHomeBarHeight();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(controlLayoutParams);
            }
        });
    }

    private void resetScrollPosition() {
        controlLayoutParams.topMargin = 0;
        scrollView.post(() -> scrollView.setLayoutParams(controlLayoutParams));
    }

    /**
     * Updates the flashlight tile from the icon's selected state, which toggleFlashlight sets, and
     * shows the matching message.
     */
    private void updateFlashlightUi() {
        if (flashlightIcon.isSelected()) {
            flashlightLayout.setSelected(true);
            flashlightIcon.setColorFilter(settings.getBackgroundButtonSelected());
            showMessage(getString(R.string.state_turn_on_flash_light));
        } else {
            flashlightLayout.setSelected(false);
            flashlightIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
            showMessage(getString(R.string.state_turn_off_flash_light));
        }
    }

    /**
     * Shows the elapsed time while recording and not dragging, otherwise blanks it; 75 seconds is
     * passed to formatDuration as 75000 ms.
     */
    private void updateRecordingTime() {
        if (!isDragging && screenRecorder != null) {
            recordingTimeText.setText(String.format(getString(R.string.recording_screen_s), QuickToggles.formatDuration(recordSeconds * 1000L)));
        } else {
            recordingTimeText.setText("");
        }
    }

    /**
     * Does nothing unless the control center is on and the top-right mode is off. Otherwise it
     * goes foreground first, registers receivers, builds the view tree, adds the overlay window
     * and only then attaches touch handling and listeners. If the window cannot be added, the
     * service stops and the rest is skipped.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        if (ControlCenterSettings.loadOrCreate(this).isTurnOn() && !ControlCenterSettings.loadOrCreate(this).isTopRight()) {
            // From API 26 the notification channel is created before going foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            } else {
                showForegroundNotification(true);
            }

            // Marked running before any view work; onDestroy clears it.
            serviceRunning = true;
            createWindowParams();
            loadSettings();
            iconLoader = new AppShortcuts(this);
            registerReceivers();
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            measureScreen(windowManager);
            // Initialize views
            deviceHelper = new QuickToggles(this);
            controlLayout = View.inflate(this, R.layout.layout_button_ios, null);
            dialogView = View.inflate(this, R.layout.layout_dialog, null);
            messageText = new TextView(this);
            recordingTimeText = new TextView(this);
            scrollView = controlLayout.findViewById(R.id.scrollView);
            scrollView.setScrolling(false);
            // The root only receives keys while the window is focusable, as after
            // expandWindowHeight; collapsed, FLAG_NOT_FOCUSABLE sends them to the app below.
            rootView = new RelativeLayout(this) {
                // The back key hides the panel
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        hidePanel();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }

                @Override
                public void setOnKeyListener(View.OnKeyListener listener) {
                    super.setOnKeyListener(listener);
                }
            };
            // Added first so every later child draws over it.
            backgroundView = new View(this);
            ((RelativeLayout) rootView).addView(backgroundView);
            updateBackgroundLayout();
            bindViews();
            ((RelativeLayout) rootView).addView(controlLayout);
            ((RelativeLayout) rootView).addView(messageText);
            ((RelativeLayout) rootView).addView(recordingTimeText);
            rootView.setVisibility(View.INVISIBLE);

            // The pill is added after the text views, so it sits on top of them.
            rebuildBottomBarView();

            sizeMainLayout();
            layoutTextViews();
            // mainLayout gets the full screen height so it can slide its whole length.
            mainLayoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
            mainLayoutParams.height = screenHeight;
            mainLayout.setLayoutParams(mainLayoutParams);

            // If the overlay cannot be added, for example when overlay permission is missing, the
            // service stops and the setup below is skipped.
            try {
                windowManager.addView(rootView, mainParams);
            } catch (Exception e) {
                stopSelf();
                return;
            }
            createPanelTouchListener();
            rootView.setOnTouchListener(panelTouchListener);
            refreshState();
            setupListeners();
            // fillAfter keeps each fade's end state, so a faded message stays invisible.
            fadeOutAnimation.setDuration(300);
            fadeOutAnimation.setFillAfter(true);
            fadeInAnimation.setDuration(200);
            fadeInAnimation.setFillAfter(true);
            windowAttached = true;
            if ((Boolean) PreferencesStore.getValue("HIDE_AFTER_CONFIGURATION_CHANGE", false)) {
                PreferencesStore.putValue("HIDE_AFTER_CONFIGURATION_CHANGE", false);
                hideWindow();
            } else {
                hidePanelInstantly();
            }
            isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                tabletContentLayout = controlLayout.findViewById(R.id.rl_main_content_tablet);
                if (tabletContentLayout == null) {
                    isTablet = false;
                } else {
                    tabletContentParams = (RelativeLayout.LayoutParams) tabletContentLayout.getLayoutParams();
                }
            }
            // Computed last; openPanel is its only reader.
            minPanelY = (int) (QuickToggles.dpToPx(this, 24) * 1.1);
        }
    }

    /**
     * Run when the permission asked for through requestPermission is granted.
     */
    interface PermissionCallback {
        void onPermissionGranted();
    }

    /**
     * Callback shared by every followed controller. Metadata and state changes refresh the music
     * views; a stopped or empty state, or a destroyed session, clears them so the generic view
     * shows.
     */
    class MediaControllerCallback extends MediaController.Callback {
        @Override
        public final void onMetadataChanged(MediaMetadata mediaMetadata) {
            currentMetadata = mediaMetadata;
            updateMusicInfo();
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackState playbackState) {
            MainService.this.playbackState = playbackState;
            if (playbackState.getState() == PlaybackState.STATE_STOPPED || playbackState.getState() == PlaybackState.STATE_NONE) {
                MainService.this.playbackState = null;
                MainService.this.currentMetadata = null;
            }
            updateMusicInfo();
        }

        @Override
        public final void onSessionDestroyed() {
            mediaController = null;
            currentMetadata = null;
            updateMusicInfo();
        }
    }

    /**
     * Called when the session list changes: the new list replaces activeSessions and a controller
     * is chosen again.
     */
    class ActiveSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        @Override
        public final void onActiveSessionsChanged(List<MediaController> mcs) {
            synchronized (this) {
                activeSessions = mcs;
                selectActiveController();
            }
        }
    }

    /**
     * Registered as the media button receiver; it only logs what it receives.
     */
    public static class MediaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.i("MediaBroadcastReceiver", intentAction.toString() + " happended");
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                Log.i("MediaBroadcastReceiver", "no media button information");
                return;
            }
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                Log.i("MediaBroadcastReceiver", "no keypress");
            }
        }
    }

    /**
     * Removes the window, stops a running recording and schedules a restart while the control
     * center is still on. Receivers are unregistered only if registerReceivers ran, which a
     * non-null actionReceiver shows.
     */
    @Override
    public void onDestroy() {
        serviceRunning = false;
        try {
            if (rootView != null) {
                windowManager.removeViewImmediate(rootView);
            }
        } catch (Exception ignored) {
        }
        // Stopping needs API 21; the recorder reference is cleared either way.
        if (screenRecorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                screenRecorder.stop();
            }
            screenRecorder = null;
        }
        // Schedule a restart while the control center is still switched on
        if (ControlCenterSettings.load().isTurnOn() && !ControlCenterSettings.load().isTopRight()) {
            Intent broadcastIntent = new Intent(this, MainService.class);
            broadcastIntent.setPackage(getPackageName());
            // A one-shot PendingIntent starts this service again one second later;
            // ELAPSED_REALTIME does not wake the device for it.
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        pendingIntent
                );
            }
        }
        if (actionReceiver != null) {
            unregisterReceiver(this.actionReceiver);
            unregisterReceiver(this.wifiReceiver);
            unregisterReceiver(this.hotspotReceiver);
            unregisterReceiver(this.bluetoothReceiver);
            unregisterReceiver(this.screenReceiver);
            unregisterReceiver(this.configReceiver);
            unregisterReceiver(this.musicReceiver);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }

        if (sessionsListener != null) sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        sendBroadcast(new Intent("YouWillNeverKillMe"));
        super.onDestroy();
    }

    /**
     * Returning true while the control center should run tells the scheduler the job is still
     * working; jobParams is kept for a later jobFinished.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        jobParams = params;
        final ControlCenterSettings settings = ControlCenterSettings.load();
        return settings.isTurnOn() && !settings.isTopRight();
    }

    /**
     * Returning true asks the scheduler to reschedule the stopped job, again only while enabled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        final ControlCenterSettings settings = ControlCenterSettings.load();
        return settings.isTurnOn() && !settings.isTopRight();
    }

    /**
     * Fills each configured slot, found by resource id: child 0 must be an ImageView and child 1 a
     * TextView. Action shortcuts get built-in icons and labels, app shortcuts the app's own.
     * Filled slots become visible, and shortcuts whose view is missing are skipped.
     */
    private void loadShortcutIcons() {
        Drawable d;
        if (shortcuts != null)
            for (int a = 0; a < shortcuts.size(); a++) {
                AppSlot appSlot = shortcuts.get(a);
                if (appSlot.isAction()) {
                    d = iconLoader.getShortcutIcon(appSlot.getName());
                    ViewGroup v = controlLayout.findViewById(appSlot.getResourceId());
                    if (v != null) {
                        ((ImageView) (v.getChildAt(0))).setImageDrawable(d);
                        ((TextView) (v.getChildAt(1))).setText(iconLoader.getShortcutLabel(appSlot.getName()));
                        controlLayout.findViewById(appSlot.getResourceId()).setVisibility(View.VISIBLE);
                    }
                } else {
                    d = iconLoader.getAppIcon(appSlot.getPackageName());
                    ViewGroup v = controlLayout.findViewById(appSlot.getResourceId());
                    if (v != null) {
                        ((ImageView) (v.getChildAt(0))).setImageDrawable(d);
                        ((TextView) (v.getChildAt(1))).setText(iconLoader.getAppLabel(appSlot.getPackageName()));
                        controlLayout.findViewById(appSlot.getResourceId()).setVisibility(View.VISIBLE);
                    }
                }
            }
    }

    /**
     * Mirrors the Bluetooth state broadcast on the tile: activated marks a transition, selected
     * marks on. The connecting and connected values only show a message.
     */
    private BroadcastReceiver createBluetoothReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_CONNECTING:
                        showMessage(getString(R.string.state_bluetooth_is_connecting));
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        showMessage(getString(R.string.state_bluetooth_is_connected));
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothLayout.setActivated(false);
                        bluetoothLayout.setSelected(false);
                        showMessage(getString(R.string.state_bluetooth_is_off));
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothLayout.setActivated(true);
                        bluetoothLayout.setSelected(false);
                        showMessage(getString(R.string.state_bluetooth_is_turning_on));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothLayout.setActivated(false);
                        bluetoothLayout.setSelected(true);
                        showMessage(getString(R.string.state_bluetooth_is_on));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothLayout.setActivated(true);
                        showMessage(getString(R.string.state_bluetooth_is_turning_off));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * A configuration change rebuilds the views on Android 6 and later and stops the service on
     * older versions. If the window was hidden (width 0 or less), a stored flag makes the rebuilt
     * or restarted service hide it again.
     */
    private BroadcastReceiver createConfigReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (mainParams.width != MATCH_PARENT && mainParams.width <= 0) {
                    PreferencesStore.putValue("HIDE_AFTER_CONFIGURATION_CHANGE", true);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    reinitialize();
                } else {
                    stopSelf();
                }
            }
        };
    }

    private BroadcastReceiver createMusicReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (i == null)
                    return;
                Bundle extras = i.getExtras();
                if (extras == null)
                    return;
                try {
                    String artist = extras.getString("artist");
                    extras.getString("album");
                    String track = extras.getString("track");
                    if (track == null || track.isEmpty())
                        extras.getString("TRACK_NAME");
                    if (artist == null || artist.isEmpty())
                        extras.getString("ARTIST_NAME");
                    String trackUri = extras.getString("TRACK_URI");
                    if (trackUri != null && !trackUri.isEmpty()) {
                        Uri u = Uri.parse(trackUri);
                        Bitmap b = null;
                        try {
                            b = MediaStore.Images.Media.getBitmap(c.getContentResolver(), u);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (b != null) {
                            b.recycle();
                        }
                    }
                } catch (BadParcelableException bpe) {
                    Log.d(TAG, "onReceive: " + bpe.toString());
                } catch (RuntimeException e) {
                    Log.d(TAG, "onReceive: " + e.toString());
                }
            }
        };
    }

    /**
     * Hides the panel when the screen turns off, so it is closed when the screen comes back.
     */
    private BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.d(TAG, Intent.ACTION_SCREEN_OFF);
                    hidePanel();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d(TAG, Intent.ACTION_SCREEN_ON);
                }
            }
        };
    }

    /**
     * Ignores the broadcast's extras and asks the helper for the hotspot state each time.
     */
    private BroadcastReceiver createHotspotReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (deviceHelper.isHotspotEnabled()) {
                    hotspotLayout.setSelected(true);
                    showMessage(getString(R.string.state_mobile_hotspot_is_enabled));
                } else {
                    hotspotLayout.setSelected(false);
                    showMessage(getString(R.string.state_mobile_hotspot_is_disabled));
                }
            }
        };
    }

    /**
     * Same pattern as Bluetooth: activated marks enabling or disabling, selected marks enabled.
     */
    private BroadcastReceiver createWifiReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // A missing extra gives WIFI_STATE_UNKNOWN, which matches no case and changes
                // nothing.
                int wifiState = i.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiLayout.setActivated(true);
                        showMessage(getString(R.string.state_wifi_is_disabling));
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiLayout.setActivated(false);
                        wifiLayout.setSelected(false);
                        showMessage(getString(R.string.state_wifi_is_disabled));
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiLayout.setActivated(true);
                        wifiLayout.setSelected(false);
                        showMessage(getString(R.string.state_wifi_is_enabling));
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiLayout.setActivated(false);
                        wifiLayout.setSelected(true);
                        showMessage(getString(R.string.state_wifi_is_enabled));
                        break;
                }
            }
        };
    }

    /**
     * Hides the overlay without stopping the service: zero size, root gone and a notification that
     * offers to show it again. The zero width is what the command and configuration receivers test
     * to tell that it is hidden.
     */
    private void hideWindow() {
        mainParams.width = 0;
        mainParams.height = 0;
        rootView.setVisibility(View.GONE);
        showForegroundNotification(false);
        windowManager.updateViewLayout(rootView, mainParams);
    }

    /**
     * Pushes the pill 100 px below the screen while the panel is dragged; resetCustomViewMargin
     * brings it back.
     */
    private void moveCustomView() {
        if (settings.isShowHomeBar() && bottomBarParams != null) {
            bottomBarParams.topMargin = screenHeight + 100;
            bottomBarView.post(() -> bottomBarView.setLayoutParams(bottomBarParams));
        }
    }

    /**
     * Posts or updates the ongoing foreground notification. hide true means the panel is available
     * and the action offers to hide it; false offers to show it. Both actions are broadcasts that
     * the command receiver handles.
     */
    private void showForegroundNotification(boolean hide) {
        Intent showOrHidePanelIntent = new Intent();
        showOrHidePanelIntent.setAction(getString(R.string.package_app) + ".ACTION");
        showOrHidePanelIntent.putExtra(".ACTION", "SHOW_OR_HIDE");
        // The two PendingIntents differ only in extras, which PendingIntent matching ignores, so
        // the request codes 12345 and 123456 keep them apart; FLAG_UPDATE_CURRENT refreshes the
        // extras.
        PendingIntent showOrHidePanelPendingIntent = PendingIntent.getBroadcast(this, 12345, showOrHidePanelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent settingsIntent = new Intent();
        settingsIntent.setAction(getString(R.string.package_app) + ".ACTION");
        settingsIntent.putExtra(".ACTION", "SETTING");
        PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(this, 123456, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = getPackageName();

        String title = getString(R.string.tap_to_show);
        if (hide)
            title = getString(R.string.tap_to_hide);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_control_center);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(title);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.addAction(new NotificationCompat.Action(hide ? R.drawable.ic_visibility_off_black_24dp : R.drawable.ic_visibility_black_24dp, getString(hide ? R.string.close : R.string.open), showOrHidePanelPendingIntent));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_settings_black_24dp, getString(R.string.settings), settingsPendingIntent));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // A fixed id, so each call replaces the one notification.
        startForeground(2, builder.build());
    }

    /**
     * Called before loadShortcutIcons so slots that are no longer configured stay hidden.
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
     * Command receiver for notification actions and the app's other screens. It reads the command
     * from the ".ACTION" extra and does nothing when the extra is missing, the control center is
     * off or top-right mode is on.
     */
    private BroadcastReceiver createActionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String action = i.getStringExtra(".ACTION");
                if (action == null) return;
                if (!settings.isTurnOn() || settings.isTopRight()) return;
                switch (action) {
                    case "ACTION_STOP_JOB_SEVICE":
                        if (jobParams == null) {
                            return;
                        }
                        Log.e(TAG, "onReceive: ACTION_STOP_JOB_SEVICE");
                        jobFinished(jobParams, false);
                        break;
                    case "SHOW_OR_HIDE":
                        // A zero or negative width means hideWindow ran, so the tap shows the
                        // panel; otherwise it hides the window.
                        if (mainParams.width != MATCH_PARENT && mainParams.width <= 0) {
                            showPanel();
                            break;
                        }
                        hideWindow();
                        break;
                    case "SETTING":
                        startActivity(new Intent(MainService.this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    // Slots are hidden before being filled again.
                    case "UPDATE_FAVORITE":
                        loadSettings();
                        refreshState();
                        hideSlots();
                        loadShortcutIcons();
                        break;
                    case "SWITCH_TURN_ON_OFF":
                        loadSettings();
                        rebuildBottomBarView();
                        if (settings.isTurnOn()) {
                            updateWindowHeight();
                            break;
                        }
                        // Switched off: zero height and moved to the bottom; the update is posted
                        // to the root's queue.
                        mainParams.height = 0;
                        mainParams.y = screenHeight;
                        rootView.post(() -> windowManager.updateViewLayout(rootView, mainParams));
                        break;
                    case "UPDATE_HOME_BAR":
                        loadSettings();
                        rebuildBottomBarView();
                        updateWindowHeight();
                        break;
                    case "UPDATE_NEW_DATA":
                        loadSettings();
                        rebuildBottomBarView();
                        updateStyles();
                        updateBackground();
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
                        // While night shift is on, the brightness slider shows the night mode
                        // intensity; the flag keeps this from writing brightness.
                        if (nightShiftOn) {
                            suppressListeners = true;
                            brightnessSlider.setProgress(settings.getNightMode().getIntensity());
                            suppressListeners = false;
                        }
                        break;
                    case "ACTION_SWIPE_DOWN":
                        hidePanel();
                        break;
                    case "ACTION_SHOW":
                        showPanelAnimated();
                        break;
                    // screenRecorder is non-null from here on, so the record tile shows recording;
                    // startRecording replaces it with a recorder for the current rotation.
                    case "START_RECORD_SCREEN_BOTTOM":
                        screenRecorder = new ScreenRecorder();
                        startRecording(i);
                        break;
                    case "START_SCREEN_SHOT": {
                        // Any running ScreenShotService is stopped before a new capture.
                        Intent serviceIntent = new Intent(MainService.this, ScreenShotService.class);
                        stopService(serviceIntent);
                        final ScreenCapture screenCapture = new ScreenCapture(MainService.this);
                        // RESULT_CODE and the intent itself form the screen capture result passed
                        // to getMediaProjection.
                        int resultCode = i.getIntExtra("RESULT_CODE", 0);
                        if (projectionManager == null)
                            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        screenCapture.setMediaProjection(projectionManager.getMediaProjection(resultCode, i));
                        screenCapture.setWindowManager(windowManager);
                        screenCapture.setHandler(new Handler());
                        // Capture starts 200 ms later, together with a vibration.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                deviceHelper.vibrate();
                                screenCapture.startCapture();
                            }
                        }, 200);
                        break;
                    }
                    case "STOP_SCREEN_SHOT": {
                        String screenShotImage = i.getStringExtra("SCREEN_SHOT_PATH");
                        if (TextUtils.isEmpty(screenShotImage))
                            return;
                        // The path reaches ScreenShotService through its static field before the
                        // service starts.
                        ScreenShotService.imagePath = "" + screenShotImage;
                        Intent serviceIntent = new Intent(MainService.this, ScreenShotService.class);
                        startService(serviceIntent);
                        break;
                    }
                    case "PERMISSON_GRANTED": {
                        // Copied to a local first, since the callback may set the field to null
                        // while it runs.
                        PermissionCallback callback = permissionCallback;
                        if (callback != null) {
                            callback.onPermissionGranted();
                        }
                        break;
                    }
                    case "MUSIC":
                        loadSettings();
                        updateMusicInfo();
                        startMusicSessionIfAllowed();
                        break;
                    case "NIGHT_MODE_NOT_START":
                        toggleNightMode(true);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Every close method follows the same steps: refresh state, clear the flag, show the controls
     * again and remove the panel view.
     */
    private void closeBrightnessPanel() {
        refreshState();
        brightnessPanelShown = false;
        controlLayout.setVisibility(View.VISIBLE);
        brightnessSlider.setProgress(deviceHelper.getBrightness());
        ((RelativeLayout) rootView).removeView(brightnessPanel);
    }

    /**
     * The request code comes from the current time cast to int, so each saved recording gets its
     * own PendingIntent; the notification id is random below 100000. A tap opens MainActivity with
     * the video-list extra set.
     */
    private void showRecordSavedNotification(String text) {
        createVideoChannel();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(ListVideoActivity.class.getSimpleName(), true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) new Date().getTime(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, videoChannelId);
        builder.setSmallIcon(R.drawable.ic_video_library_black_24dp);
        builder.setContentTitle(getString(R.string.screen_recorder));
        builder.setContentText(getString(R.string.tap_to_open_your_video_recorder));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat.from(this).notify(new Random().nextInt(100000), builder.build());
    }

    /**
     * Turns night shift on or off. On: sends the night-mode broadcast with -2, starts
     * NightModeService, marks the UI and saves settings. Off: sends -1, clears the flag and
     * restores the normal brightness sliders.
     */
    private void toggleNightMode(boolean showMessage) {
        final Intent intent = new Intent(this, NightModeService.class);
        if (!nightShiftOn) {
            sendNightModeBroadcast(-2);
            startService(intent);
            if (brightnessPanelShown) {
                brightnessPanel.setButtonNightShift(true);
            }
            nightModeLayout.setSelected(true);
            settings.save();
            setNightShiftOn();
            if (showMessage) {
                showMessage(getString(R.string.state_turn_on_night_mode));
            }
        } else {
            sendNightModeBroadcast(-1);
            nightShiftOn = false;
            if (brightnessPanelShown) {
                brightnessPanel.setButtonNightShift(false);
            }
            nightModeLayout.setSelected(false);
            setupBrightnessSliders();
            if (showMessage) {
                showMessage(getString(R.string.state_turn_off_night_mode));
            }
        }
    }

    /**
     * The icon's selected state is flipped first and flipped back when the torch call fails, so
     * the tile shows on only after the torch really changed.
     */
    final void toggleFlashlight() {
        flashlightIcon.setSelected(!flashlightIcon.isSelected());
        if (!deviceHelper.setTorch(flashlightIcon.isSelected())) {
            showMessage(getString(R.string.error_camera_using_fail_turn_flashlight));
            flashlightIcon.setSelected(!flashlightIcon.isSelected());
            return;
        }
        updateFlashlightUi();
    }

    /**
     * musicLayout is set to null so progressRunnable and updateMusicInfo stop touching the removed
     * panel.
     */
    private void closeMusicPanel() {
        refreshState();
        controlLayout.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(musicLayout);
        musicPanelShown = false;
        musicLayout = null;
    }

    /**
     * Session tracking needs notification access.
     */
    public void startMusicSessionIfAllowed() {
        if (QuickToggles.isNotificationListenerEnabled(this)) {
            startMediaSessionTracking();
        }
    }

    /**
     * Runs on every save; creating a channel that already exists does not make a second one.
     */
    private void createVideoChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.channel_name_view_video);
            String channelDescription = getString(R.string.channel_description_view_video);
            NotificationChannel channel = new NotificationChannel(videoChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void closeVolumePanel() {
        refreshState();
        volumePanelShown = false;
        controlLayout.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(volumeLayout);
        volumeSlider.setProgress(deviceHelper.getMusicVolume());
    }

    /**
     * Flips the tile, sets auto-rotation to match, spins the arrow once over 500 ms and shows the
     * new state.
     */
    private void toggleRotationLock() {
        rotationLayout.setSelected(!rotationLayout.isSelected());
        deviceHelper.changeAutoRotation(rotationLayout.isSelected());
        updateRotationUi(true);
        ObjectAnimator animation = ObjectAnimator.ofFloat(rotationArrowIcon, "rotation", 0.0f, 360f);
        animation.setDuration(500);
        animation.start();
        if (rotationLayout.isSelected()) {
            showMessage(getString(R.string.state_screen_rotation_on));
        } else {
            showMessage(getString(R.string.state_screen_rotation_off));
        }
    }

    /**
     * Schedules this service as job 1 to run 50 to 100 ms from now; scheduling with the same id
     * replaces a pending job.
     */
    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, MainService.class);
        JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
        builder.setMinimumLatency(50);
        builder.setOverrideDeadline(100);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    private void closeExtraPanel() {
        refreshState();
        extraPanelShown = false;
        controlLayout.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(extraPanelView);
    }

    /**
     * START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
     * without promising another onStartCommand call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Used for ACTION_SHOW: grows the window first, puts the scroll view back and places the panel
     * at its current top, then opens it.
     */
    private void showPanelAnimated() {
        moveCustomView();
        expandWindowHeight();
        resetScrollPosition();
        mainLayoutParams.topMargin = currentPanelY;
        mainLayout.setLayoutParams(mainLayoutParams);
        openPanel();
    }

    /**
     * Central panel move. It closes every sub-panel and the dialog, blocks touches for the
     * duration plus 400 ms, animates the panel to panelY and fades the background out. After the
     * duration plus 100 ms the window shrinks to the home bar, and the pill stays hidden until
     * touches resume. For hidePanel (300 ms): the background fades in 250 ms, the window shrinks
     * at 400 ms and touches resume at 700 ms.
     */
    private void animatePanel(final int panelY, int duration) {
        if (brightnessPanelShown) {
            closeBrightnessPanel();
        }
        if (volumePanelShown) {
            closeVolumePanel();
        }
        if (musicPanelShown) {
            closeMusicPanel();
        }
        if (dialogShown) {
            hideDialog();
        }
        if (extraPanelShown) {
            closeExtraPanel();
        }
        if (timeoutPanelShown) {
            closeTimeoutPanel();
        }
        // Removes the dialog even when dialogShown is false.
        hideDialog();
        messageText.setText("");
        touchEnabled = false;
        long touchDelay = duration + 400;
        mHandler.postDelayed(() -> touchEnabled = true, touchDelay);
        mainLayout.animate().y(panelY).setDuration(duration).setInterpolator(new AccelerateInterpolator());
        if (duration > 100) {
            backgroundView.animate().alpha(0).setDuration(duration - 50).setInterpolator(new AccelerateInterpolator());
        } else {
            backgroundView.animate().alpha(0).setDuration(0);
        }

        new Handler().postDelayed(() -> {
            positionScrollView();
            updateWindowHeight();
            resetCustomViewMargin();
            // With a random built-in background, a new blurred image for the current orientation
            // is set while the background is transparent.
            if (settings.getBackground().isImageIos() && settings.getBackground().getRandomImage() == -1) {
                // Redraw the default background for the current orientation
                backgroundView.setBackground(QuickToggles.getRandomBlurBackground(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
                backgroundView.setAlpha(0);
                backgroundView.invalidate();
            }
            // The root starts invisible and becomes visible after the first move.
            if (rootView.getVisibility() == View.INVISIBLE) {
                rootView.setVisibility(View.VISIBLE);
            }
            isDragging = false;
        }, duration + 100);
        // When no pill exists yet, the same hide and show are done later, by which time one may
        // have been added.
        if (settings.isShowHomeBar()) {
            if (bottomBarView != null) {
                bottomBarView.setVisibility(View.INVISIBLE);
                rootView.postDelayed(() -> bottomBarView.setVisibility(View.VISIBLE), touchDelay);
            } else {
                rootView.postDelayed(() -> {
                    if (bottomBarView != null) {
                        bottomBarView.setVisibility(View.INVISIBLE);
                    }
                }, 100);
                rootView.postDelayed(() -> {
                    if (bottomBarView != null) {
                        bottomBarView.setVisibility(View.VISIBLE);
                    }
                }, touchDelay);
            }
        }
    }

    /**
     * Rotation tile look; selected means auto-rotation is on.
     */
    private void updateRotationUi(boolean showMessage) {
        if (rotationLayout.isSelected()) {
            rotationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_rotate_lock_off));
            rotationArrowIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
            if (showMessage) {
                showMessage(getString(R.string.state_screen_rotation_on));
            }
        } else {
            rotationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_rotate_lock_on));
            rotationArrowIcon.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_light), PorterDuff.Mode.MULTIPLY);
            if (showMessage) {
                showMessage(getString(R.string.state_screen_rotation_off));
            }
        }
    }

    /**
     * On Android 6 and later the tile follows the Do Not Disturb filter through updateDndMode.
     * Older versions use the ringer mode: silent selects the tile, vibrate and normal do not.
     */
    private void updateDndUi(boolean showMessage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            updateDndMode(mNotificationManager.getCurrentInterruptionFilter(), showMessage);
        } else {
            switch (deviceHelper.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    vibrationIcon.setImageResource(R.drawable.ic_moon);
                    vibrationLayout.setSelected(true);
                    if (showMessage) {
                        showMessage(getString(R.string.state_silent));
                    }
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrationIcon.setImageResource(R.drawable.ic_vibration_60dp);
                    vibrationLayout.setSelected(false);
                    if (showMessage) {
                        showMessage(getString(R.string.state_vibration_only));
                    }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    vibrationIcon.setImageResource(R.drawable.ic_moon);
                    vibrationLayout.setSelected(false);
                    if (showMessage) {
                        showMessage(getString(R.string.state_sound));
                    }
                    break;
            }
        }
    }

    /**
     * Sends the value to the night mode side as the extra of the app's ".ACTION_NIGHT_MODE"
     * broadcast.
     */
    private void sendNightModeBroadcast(int brightness) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        intent.putExtra(".ACTION_NIGHT_MODE", brightness);
        sendBroadcast(intent);
    }

    /**
     * Shows a message for about two seconds. It fades in only when the previous message has
     * expired, and each message pushes lastToastTime 1900 ms ahead. The check 2000 ms later fades
     * out only if no newer message moved the deadline: messages at 0 and 1000 ms set deadlines
     * 1900 and 2900, so the first check does nothing and the second, at 3000, fades out.
     */
    private void showMessage(final String message) {
        if (isDragging) {
            return;
        }
        if (System.currentTimeMillis() > lastToastTime) {
            messageText.startAnimation(fadeInAnimation);
        }
        lastToastTime = System.currentTimeMillis() + 1900;
        messageText.setText(message);
        mHandler.postDelayed(() -> {
            if (System.currentTimeMillis() > lastToastTime) {
                messageText.startAnimation(fadeOutAnimation);
            }
        }, 2000);
    }

    /**
     * Stores the default display's size in pixels; Display.getSize may leave out system
     * decorations such as the navigation bar.
     */
    public void measureScreen(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        screenWidth = displaySize.x;
        screenHeight = displaySize.y;
    }

    private void closeTimeoutPanel() {
        refreshState();
        timeoutPanelShown = false;
        controlLayout.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(timeoutLayout);
    }

    private void setRecordSelected(boolean selected) {
        recordScreenLayout.setSelected(selected);
    }

    /**
     * Shows the Do Not Disturb level: all means sound and the tile off; priority, alarms and any
     * other value select the tile with their own icon.
     */
    private void updateDndMode(int dndInterruptionFilter, boolean showMessage) {
        switch (dndInterruptionFilter) {
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                if (showMessage) {
                    showMessage(getString(R.string.state_sound));
                }
                vibrationIcon.setImageResource(R.drawable.ic_moon);
                vibrationLayout.setSelected(false);
                break;
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                if (showMessage) {
                    showMessage(getString(R.string.call_message_alarm));
                }
                vibrationIcon.setImageResource(R.drawable.ic_telephone);
                vibrationLayout.setSelected(true);
                break;
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                if (showMessage) {
                    showMessage(getString(R.string.state_alarm_only));
                }
                vibrationIcon.setImageResource(R.drawable.ic_alarm_clock);
                vibrationLayout.setSelected(true);
                break;
            default:
                if (showMessage) {
                    showMessage(getString(R.string.state_silent));
                }
                vibrationIcon.setImageResource(R.drawable.ic_moon);
                vibrationLayout.setSelected(true);
                break;
        }
    }

    /**
     * Chooses one of four icons from a 0..1 fraction: above 0.8, above 0.4, above 0, or the zero
     * icon. Exactly 0.8 and 0.4 fall to the lower icon.
     */
    private void setVolumeIcon(ImageView volumeIcon, float volume) {
        if (volume > 0.8) {
            volumeIcon.setImageResource(R.drawable.ic_volume_3);
        } else if (volume > 0.4) {
            volumeIcon.setImageResource(R.drawable.ic_volume_2);
        } else if (volume > 0.0) {
            volumeIcon.setImageResource(R.drawable.ic_volume_1);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume_0);
        }
    }

    /**
     * Same idea for brightness, with bounds 0.7 and 0.1, on the tile and, when open, the
     * brightness panel: 26/255 ≈ 0.102 picks the middle icon and 25/255 ≈ 0.098 the lowest.
     */
    private void setBrightnessIcon(float brightness) {
        if (brightness > 0.7) {
            if (brightnessPanelShown) {
                brightnessPanel.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_3);
            }
            brightnessIcon.setImageResource(R.drawable.ic_brightness_3);
        } else if (brightness > 0.1) {
            if (brightnessPanelShown) {
                brightnessPanel.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_2);
            }
            brightnessIcon.setImageResource(R.drawable.ic_brightness_2);
        } else {
            if (brightnessPanelShown) {
                brightnessPanel.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_1);
            }
            brightnessIcon.setImageResource(R.drawable.ic_brightness_1);
        }
    }

    /**
     * showDialogView attaches the dialog and fills default labels first; the button texts given
     * here then replace those defaults.
     */
    private void showDialog(String title, String des, String okText, String cancelText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        dialogShown = true;
        showDialogView(title, des, okListener, cancelListener, false);
        TextView btn_ok = dialogView.findViewById(R.id.txt_ok);
        TextView btn_cancel = dialogView.findViewById(R.id.txt_cancel);
        if (okText != null && !okText.equals("")) {
            btn_ok.setText(okText);
        }
        if (cancelText != null && !cancelText.equals("")) {
            btn_cancel.setText(cancelText);
        }
    }

    /**
     * Attaches the shared dialog view to the root at full size, sets the texts and button actions
     * and fills default labels where a button is empty. Touches on the surrounding area dismiss
     * it, while the inner card consumes its own touches so they do not.
     */
    private void showDialogView(String title, String des, View.OnClickListener okListener, View.OnClickListener cancelListener, boolean singleButton) {
        if (singleButton) {
            setDialogSingleButton();
        } else {
            setDialogTwoButtons();
        }
        dialogShown = true;
        // Adding a view that already has a parent throws IllegalStateException; the dialog is then
        // removed and added again, which also puts it on top.
        try {
            ((RelativeLayout) rootView).addView(dialogView);
        } catch (IllegalStateException e) {
            if (rootView != null) {
                ((RelativeLayout) rootView).removeView(dialogView);
                ((RelativeLayout) rootView).addView(dialogView);
            }
        }
        dialogParams = (RelativeLayout.LayoutParams) dialogView.getLayoutParams();
        dialogParams.width = MATCH_PARENT;
        dialogParams.height = MATCH_PARENT;
        dialogView.setLayoutParams(dialogParams);
        TextView txt_title = dialogView.findViewById(R.id.txt_title_turn_on);
        TextView txt_des = dialogView.findViewById(R.id.txt_message);
        TextView btn_ok = dialogView.findViewById(R.id.txt_ok);
        TextView btn_cancel = dialogView.findViewById(R.id.txt_cancel);
        RelativeLayout rl_main = dialogView.findViewById(R.id.rl_main);

        if (title != null && !title.equals("")) {
            txt_title.setText(title);
        }
        if (des != null && !des.equals("")) {
            txt_des.setText(des);
        }

        btn_ok.setOnClickListener(okListener);
        btn_cancel.setOnClickListener(cancelListener);
        if (TextUtils.isEmpty(btn_ok.getText().toString())) {
            btn_ok.setText(R.string.str_ok);
        }
        if (TextUtils.isEmpty(btn_cancel.getText().toString())) {
            btn_cancel.setText(R.string.cancel);
        }

        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideDialog();
                return true;
            }
        });
        rl_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Detaches the dialog and resets it to two empty buttons, so the next showDialogView fills in
     * default labels.
     */
    public void hideDialog() {
        dialogShown = false;
        if (dialogView == null) {
            return;
        }
        setDialogTwoButtons();
        TextView txt_ok = dialogView.findViewById(R.id.txt_ok);
        TextView txt_cancel = dialogView.findViewById(R.id.txt_cancel);
        txt_ok.setText("");
        txt_cancel.setText("");
        try {
            if (rootView != null) {
                ((RelativeLayout) rootView).removeView(dialogView);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing while suppressListeners is set, so sliders updated from code never write
     * brightness.
     */
    private void setBrightness(int brightness) {
        if (suppressListeners)
            return;
        deviceHelper.setBrightness(brightness);
        updateBrightnessFromSettings();
    }

    /**
     * Starts a recording from the projection result carried by the intent. The seconds counter
     * first fires after one second on recordHandler, then reposts itself on mHandler each second
     * while a recorder exists.
     */
    private void startRecording(Intent data) {
        recordTimerRunnable = new Runnable() {
            @Override
            public void run() {
                recordSeconds++;
                if (screenRecorder != null) {
                    updateRecordingTime();
                    mHandler.postDelayed(this, 1000);
                }
            }
        };
        recordHandler.postDelayed(recordTimerRunnable, 1000);

        // The current display rotation is handed to the recorder.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        screenRecorder = new ScreenRecorder(this, rotation);
        int resultCode = data.getIntExtra("RESULT_CODE", 0);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        screenRecorder.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
        screenRecorder.start();
    }

    /**
     * Marks the chosen option, writes the timeout in milliseconds and closes the timeout panel; if
     * the helper refuses the write, the whole panel hides too.
     */
    public void setScreenTimeout(View v, int selectedTime) {
        v.setSelected(true);
        if (!deviceHelper.setScreenOffTimeout(selectedTime * 1000)) {
            hidePanel();
        }
        closeTimeoutPanel();
    }

    /**
     * Decides whether the gesture ended moving up by comparing the third-last and second-last
     * samples; the newest sample is ignored and equal values count as up. With fewer than three
     * samples the first lookup throws, both values stay null and the result is false.
     */
    boolean isFlingUp(ArrayList<Float> history) {
        Float endY = null;
        Float startY = null;
        try {
            startY = history.get(history.size() - 3);
            endY = history.get(history.size() - 2);
        } catch (Exception e) {
            if (history.size() > 2) {
                startY = history.get(history.size() - 2);
                endY = history.get(history.size() - 1);
            }
        }
        if (startY != null && endY != null) {
            return !(endY > startY);
        }
        return false;
    }

    /**
     * Like showMessage, but the message stays for the given duration and is checked 100 ms after
     * it.
     */
    private void showMessageFor(final String message, int duration) {
        if (isDragging) {
            return;
        }
        if (System.currentTimeMillis() > lastToastTime) {
            messageText.startAnimation(fadeInAnimation);
        }
        lastToastTime = System.currentTimeMillis() + duration;
        messageText.setText(message);
        mHandler.postDelayed(() -> {
            if (System.currentTimeMillis() > lastToastTime) {
                messageText.startAnimation(fadeOutAnimation);
            }
        }, duration + 100);
    }

    /**
     * A service cannot request runtime permissions itself, so PermissionActivity asks; the grant
     * comes back as the PERMISSON_GRANTED command.
     */
    public void requestPermission(String permission) {
        startActivity(PermissionActivity.createIntent(this, permission).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
