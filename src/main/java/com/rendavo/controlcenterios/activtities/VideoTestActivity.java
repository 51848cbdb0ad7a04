/*
 * Runs a short trial screen recording, judges the encoder settings by how the output file grows,
 * records the outcome in VideoEncoder and deletes the clip. The button starts a chain: storage
 * permission, then audio permission, then the MediaProjection consent dialog. The consent result
 * starts a ScreenRecorder and a runnable that polls once per second. The runnable advances
 * elapsedTicks, updates the percentage label and checks the output file size until a pass or fail
 * rule fires or 60 ticks pass. Every outcome clears the test-pending flag, failures also call
 * setHighQuality, and finishTest stops the recorder, cleans up, shows a dialog and logs the tick
 * count.
 */
package com.rendavo.controlcenterios.activtities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.OneButtonDialog;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.VideoEncoder;
import com.rendavo.controlcenterios.model.VideoSettings;
import com.rendavo.controlcenterios.screencapture.ScreenRecorder;

import java.io.File;
import java.util.Locale;

public class VideoTestActivity extends AppCompatActivity {
    private MediaProjectionManager projectionManager;
    ScreenRecorder recorder;
    /**
     * Seconds since recording started, one per poll; it is also the value logged as the test time.
     */
    int elapsedTicks = 0;
    /**
     * Counts the polls where the file size differed from the previous poll.
     */
    int failedCheck = 0;
    /**
     * File size seen at the previous poll; 0 means no size has been recorded yet.
     */
    long lastFileSize = 0;

    TextView progressText;
    FirebaseAnalytics analytics;

    private void requestScreenCapture() {
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        // onActivityResult matches request code 1234.
        startActivityForResult(intent, 1234);
    }

    /**
     * Runs once from onCreate, before any test starts.
     */
    private void configureRecordingQuality() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int heightScreen = size.y;
        ControlCenterSettings settings = ControlCenterSettings.loadOrCreate(VideoTestActivity.this);
        VideoSettings videoSettings = settings.getVideoSettings();
        // On screens taller than 1500 px, sets bit rate index 5 unless the bit rate index is
        // already 3.
        if (videoSettings.getBitRate() != 3 && heightScreen > 1500) {
            videoSettings.setBitRate(5);
        }
        // Saves on every call, even when no value changed.
        settings.save();
    }

    private void startTest() {
        checkPermissions();
    }

    private void finishTest() {
        // recorder is set here because finishTest is reached only from the polling runnable, which
        // starts after the recorder is created.
        recorder.stop();
        // The local output file is removed so the trial leaves no clip behind.
        File file = new File(recorder.getOutputPath());
        if (file.exists()) {
            file.delete();
        }
        // From API 29 stop() has copied the clip into MediaStore; that copy is removed as well.
        if (recorder.getVideoUri() != null) {
            getContentResolver().delete(recorder.getVideoUri(), null, null);
        }
        // Errors while updating the UI are swallowed so that logTestTime below still runs.
        try {
            // If the user has already left, the dialog is skipped, but the cleanup above and the
            // log below still happen.
            if (!isFinishing()) {
                findViewById(R.id.img_back).setVisibility(View.VISIBLE);
                // Forces 100% no matter how far the staged progress had reached.
                progressText.setText(String.format(Locale.US, "%d%%", 100));
                findViewById(R.id.button).setEnabled(true);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                String desc = getString(R.string.des_test_screen_recorder_success_2);
                // Below API 29, WebM output also gets a note that audio may not be supported.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && VideoEncoder.load().getOutputFormat() == MediaRecorder.OutputFormat.WEBM) {
                    desc += "\n" + getString(R.string.audio_may_not_supported);
                }
                OneButtonDialog dialog = new OneButtonDialog(VideoTestActivity.this,
                        getString(R.string.screen_recorder),
                        desc);
                dialog.setListener(() -> {
                    dialog.dismiss();
                    finish();
                });
                dialog.show();
            }
        } catch (Exception e) {
        }
        logTestTime(elapsedTicks);
    }

    /**
     * Maps ticks to a rising percentage in three stages: 10% per tick up to 40% at tick 4, then 4%
     * per tick from 50% at tick 5 to 86% at tick 14, then 0.5% per tick (truncated) from 90% at
     * tick 15 to 97% at tick 29. From tick 30 on the label stays unchanged.
     */
    private void updateProgressText() {
        try {
            if (isFinishing()) return;
            if (elapsedTicks < 5) {
                progressText.setText(String.format(Locale.US, "%d%%", elapsedTicks * 10));
            } else if (elapsedTicks < 15) {
                progressText.setText(String.format(Locale.US, "%d%%", 50 + (elapsedTicks - 5) * 4));
            } else if (elapsedTicks < 30) {
                progressText.setText(String.format(Locale.US, "%d%%", 90 + (int) ((elapsedTicks - 15) * 0.5f)));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1234 == requestCode) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                findViewById(R.id.button).setEnabled(false);
                findViewById(R.id.img_back).setVisibility(View.INVISIBLE);
                WindowManager windowManager = getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                // The display rotation at consent time is passed to the recorder.
                int rotation = display.getRotation();

                recorder = new ScreenRecorder(this, rotation);
                projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                // The projection is built from this consent result code and data, so it can only
                // be created here.
                recorder.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
                recorder.start();

                // checks the output file once per second and ends the test early when it shows a result
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        elapsedTicks++;

                        updateProgressText();

                        // Ticks 1 to 59 poll the file; reaching tick 60 ends the test as a
                        // failure.
                        if (elapsedTicks < 60) {
                            File file = new File(recorder.getOutputPath());
                            if (file.exists()) {
                                // The first size reading is not counted because no earlier size
                                // exists yet.
                                if (lastFileSize != 0 && lastFileSize != file.length()) {
                                    failedCheck++;
                                }
                                // Sizes are whole KB by integer division, e.g. 51,199 bytes is 49
                                // KB. This fails the test when the size changed on more than 5
                                // polls yet stayed under 50 KB.
                                if (failedCheck > 5 && (file.length() / 1024) < 50) {
                                    VideoEncoder videoEncoder = VideoEncoder.load();
                                    videoEncoder.setTestPending(false);
                                    videoEncoder.setHighQuality();
                                    videoEncoder.save();
                                    finishTest();
                                    return;
                                }
                                lastFileSize = file.length();
                                // Passes above 100 KB: 102,500 bytes gives 100 and does not pass,
                                // while 103,424 bytes gives 101 and does.
                                if ((file.length() / 1024) > 100) {
                                    VideoEncoder videoEncoder = VideoEncoder.load();
                                    videoEncoder.setTestPending(false);
                                    videoEncoder.save();
                                    finishTest();
                                    return;
                                } else if (elapsedTicks < 5 && (file.length() / 1024) < 1) {
                                    VideoEncoder videoEncoder = VideoEncoder.load();
                                    videoEncoder.setTestPending(false);
                                    videoEncoder.setHighQuality();
                                    videoEncoder.save();
                                    finishTest();
                                    return;
                                } else if (elapsedTicks > 30 && (file.length() / 1024) < 50) {
                                    VideoEncoder videoEncoder = VideoEncoder.load();
                                    videoEncoder.setTestPending(false);
                                    videoEncoder.setHighQuality();
                                    videoEncoder.save();
                                    finishTest();
                                    return;
                                }
                            }
                            // Reschedules only when no rule fired, since each firing branch
                            // returns first.
                            handler.postDelayed(this, 1000);
                        } else {
                            // Timeout after 59 polls with no rule firing; handled the same way as
                            // the size failures.
                            VideoEncoder videoEncoder = VideoEncoder.load();
                            videoEncoder.setTestPending(false);
                            videoEncoder.setHighQuality();
                            videoEncoder.save();
                            finishTest();
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_test);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        TextView textPermission = findViewById(R.id.txt_permission);
        progressText = findViewById(R.id.txt_progress);
        progressText.setVisibility(View.GONE);
        // Names both permissions the chain in checkPermissions will ask for.
        textPermission.setText(String.format("%s WRITE_EXTERNAL_STORAGE & RECORD_AUDIO", getString(R.string.please_grant_permissions)));

        configureRecordingQuality();

        findViewById(R.id.button).setOnClickListener(v -> {
            startTest();
        });
        findViewById(R.id.img_back).setOnClickListener(v -> {
            onBackPressed();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage granted: re-enter checkPermissions, which moves on to audio or consent; a denial
        // leaves the test waiting for another button press.
        if (112 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissions();
            }
        }
        // Audio granted: go straight to consent, because storage was already granted before this
        // request was made.
        if (121 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestScreenCapture();
            }
        }
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, VideoTestActivity.class);
        // NEW_TASK lets callers start the test from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Asks for one permission at a time; each grant re-enters the chain through
     * onRequestPermissionsResult.
     */
    public void checkPermissions() {
        //check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 121);
            } else {
                requestScreenCapture();
            }

        }
    }


    /**
     * Logs manufacturer, model, SDK level and elapsed ticks as a view_test_time event, with the
     * model under the key api; any error is ignored.
     */
    private void logTestTime(int time) {
        analytics = FirebaseAnalytics.getInstance(this);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("device", Build.MANUFACTURER);
            bundle.putString("api", Build.MODEL);
            bundle.putString("sdk_version", Build.VERSION.SDK_INT + "");
            bundle.putInt("time", time);
            analytics.logEvent("view_test_time", bundle);
        } catch (Exception e) {
        }

    }
}
