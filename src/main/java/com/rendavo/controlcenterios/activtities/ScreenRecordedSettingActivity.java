/*
 * Shows and edits the screen-recording preferences: countdown and sound toggles, frame rate and
 * bit rate, plus read-only labels for resolution and save folder. onCreate loads the settings
 * object once, caches its video settings in recordingConfig, fills each label and wires each row
 * to a dialog. Each dialog writes the choice into settings.getVideoSettings(), calls
 * settings.save(), then refreshes its label from recordingConfig. The labels therefore show the
 * new value only while getVideoSettings() returns the same object recordingConfig holds. The
 * locate row hands off to a system content chooser aimed at the recording folder.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.VideoSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;

public class ScreenRecordedSettingActivity extends AppCompatActivity {
    /**
     * Loaded in onCreate; every dialog writes through it and persists the change with save().
     */
    ControlCenterSettings settings;
    /**
     * Video settings taken from settings at load time; the labels read from it, while the dialogs
     * change settings.getVideoSettings().
     */
    VideoSettings recordingConfig;
    TextView countdownText;
    TextView sizeText;
    TextView frameRateText, bitRateText;
    TextView locateText;
    TextView audioText;
    /**
     * Rebuilt each time a dialog opens; index 0 is enable and index 1 is disable, matching the
     * switch cases in the listeners.
     */
    CharSequence[] countdownOptions, audioOptions;
    /**
     * Kept in fields so each item listener can dismiss its own dialog after a choice.
     */
    AlertDialog countdownDialog, audioDialog;

    private void refreshCountdownText() {
        if (recordingConfig.isEnableCountdown()) {
            countdownText.setText(R.string.enable);
        } else {
            countdownText.setText(R.string.disable);
        }
    }

    private void refreshAudioText() {
        if (recordingConfig.isEnableSound()) {
            audioText.setText(R.string.enable);
        } else {
            audioText.setText(R.string.disable);
        }
    }

    private void showCountdownDialog() {
        countdownOptions = new CharSequence[]{getString(R.string.enable), getString(R.string.disable)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.countdown);
        // Preselects row 0 (enable) and moves to row 1 only when countdown is off, matching the
        // order of countdownOptions.
        int checkedItem = 0;
        if (!settings.getVideoSettings().isEnableCountdown()) {
            checkedItem = 1;
        }
        builder.setSingleChoiceItems(countdownOptions, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // An index other than 0 or 1 saves nothing, but the label is still refreshed and
                // the dialog closed.
                switch (index) {
                    case 0:
                        settings.getVideoSettings().setEnableCountdown(true);
                        settings.save();
                        break;
                    case 1:
                        settings.getVideoSettings().setEnableCountdown(false);
                        settings.save();
                }
                // Reads recordingConfig rather than settings, so the new value shows only if both
                // refer to the same video settings object.
                refreshCountdownText();
                // Closing on the first tap makes the list act as a one-shot picker with no OK
                // button.
                countdownDialog.dismiss();
            }
        });
        countdownDialog = builder.create();
        countdownDialog.show();
    }

    private void showAudioDialog() {
        audioOptions = new CharSequence[]{getString(R.string.enable), getString(R.string.disable)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sound);
        // Same preselection rule as the countdown dialog: row 1 only when sound is off.
        int checkedItem = 0;
        if (!settings.getVideoSettings().isEnableSound()) {
            checkedItem = 1;
        }
        builder.setSingleChoiceItems(audioOptions, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                switch (index) {
                    case 0:
                        settings.getVideoSettings().setEnableSound(true);
                        settings.save();
                        break;
                    case 1:
                        settings.getVideoSettings().setEnableSound(false);
                        settings.save();
                }
                refreshAudioText();
                // The dialog closes right after the choice is saved and the label refreshed.
                audioDialog.dismiss();
            }
        });
        audioDialog = builder.create();
        audioDialog.show();
    }

    /**
     * Plain explicit intent with no extras or flags; a caller outside an activity must add
     * FLAG_ACTIVITY_NEW_TASK itself.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ScreenRecordedSettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_recorded_settings);
        // Settings must be loaded before any label or dialog uses them.
        settings = PreferencesStore.loadSettings(this);
        recordingConfig = settings.getVideoSettings();
        countdownText = findViewById(R.id.txt_des_countdown);
        sizeText = findViewById(R.id.txt_des_size);
        frameRateText = findViewById(R.id.txt_des_frame_rate);
        bitRateText = findViewById(R.id.txt_des_bit_rate);
        locateText = findViewById(R.id.txt_des_locate);
        audioText = findViewById(R.id.txt_des_audio);

        // Needs sizeText, so it has to run after the view lookups above.
        showResolution(getWindowManager());
        // getBitRate returns an index: it picks the label here and is the checked row in
        // showBitRateDialog.
        bitRateText.setText(recordingConfig.getBitRateLabel(recordingConfig.getBitRate()));
        frameRateText.setText(recordingConfig.getFrameRateLabel(recordingConfig.getFrameRate()));

        refreshCountdownText();
        refreshAudioText();

        // From API 29 the folder label is the localized videos string; older versions show a fixed
        // label, e.g. on API 28 the text reads Internal Storage/Control Center.
        String folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getString(R.string.videos) : "Internal Storage";

        locateText.setText(String.format("%s/%s", folder, "Control Center"));

        findViewById(R.id.rl_countdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountdownDialog();
            }
        });

        findViewById(R.id.rl_frame_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrameRateDialog();
            }
        });
        findViewById(R.id.rl_bit_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBitRateDialog();
            }
        });
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.rl_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioDialog();
            }
        });

        findViewById(R.id.rl_locate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory().getPath()
                        + "/Control Center/");
                intent.setDataAndType(selectedUri, "*/*");
                startActivity(Intent.createChooser(intent, "Open Screen Recorded folder"));
            }
        });
    }

    void showBitRateDialog() {
        final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        // The checked row is the stored bit-rate index; each tap stores the new index, updates the
        // label and saves at once.
        dlgAlert.setSingleChoiceItems(settings.getVideoSettings().getBitRateLabels(), settings.getVideoSettings().getBitRate(), (dialog, which) -> {
            settings.getVideoSettings().setBitRate(which);
            bitRateText.setText(recordingConfig.getBitRateLabel(recordingConfig.getBitRate()));
            settings.save();
        });

        // A null listener means OK only closes the dialog, because every tap has already been
        // saved.
        dlgAlert.setPositiveButton(R.string.str_ok, null);
        dlgAlert.setTitle(R.string.select_bit_rate);
        dlgAlert.show();
    }

    void showFrameRateDialog() {
        final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        // Same flow as the bit-rate dialog: the stored frame-rate index is preselected and each
        // tap stores, relabels and saves.
        dlgAlert.setSingleChoiceItems(settings.getVideoSettings().getFrameRateLabels(), settings.getVideoSettings().getFrameRate(), (dialog, which) -> {
            settings.getVideoSettings().setFrameRate(which);
            frameRateText.setText(recordingConfig.getFrameRateLabel(recordingConfig.getFrameRate()));
            settings.save();
        });

        dlgAlert.setPositiveButton(R.string.str_ok, null);
        dlgAlert.setTitle(R.string.select_frame_rate);
        dlgAlert.show();
    }

    /**
     * Reads the default display size in pixels and shows it as height x width, e.g. a portrait
     * 1080 x 2340 screen is shown as 2340x1080.
     */
    public void showResolution(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        sizeText.setText(height + "x" + width);
    }
}
