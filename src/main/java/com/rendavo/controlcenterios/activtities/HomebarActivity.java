/*
 * Edits the home bar's visibility, width, height, padding and color and shows a live PillView
 * preview. onCreate loads settings, reads the screen width for the width slider's range, sets the
 * controls from settings and only then attaches listeners. Slider changes alter the in-memory
 * settings and rebuild the preview. The visibility switch saves and broadcasts UPDATE_HOME_BAR at
 * once, while slider edits are saved and broadcast only by the save button.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.customviews.PillView;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

import top.defaults.colorpicker.ColorPickerPopup;

public class HomebarActivity extends AppCompatActivity {

    ControlCenterSettings settings;
    Switch indicatorSwitch;
    SeekBar widthBar;
    SeekBar heightBar;
    SeekBar paddingBar;
    RelativeLayout previewLayout;
    View colorView;
    int screenWidth;
    TextView resetButton;

    PillView preview;

    private void initControls() {
        indicatorSwitch = findViewById(R.id.switch_home_indicator);
        widthBar = findViewById(R.id.seek_bar_width);
        heightBar = findViewById(R.id.seek_bar_height);
        paddingBar = findViewById(R.id.seek_bar_padding);
        previewLayout = findViewById(R.id.preview_home_bar);
        colorView = findViewById(R.id.view_home_bar_color);
        widthBar.setPadding(16, 0, 16, 0);
        heightBar.setPadding(16, 0, 16, 0);
        paddingBar.setPadding(16, 0, 16, 0);
        resetButton = findViewById(R.id.txt_reset_home_bar);

        indicatorSwitch.setChecked(settings.isShowHomeBar());
        refreshControls();
    }

    /**
     * Maps stored values to slider positions, with width and height offset by 10. A stored width
     * of 200 becomes progress 190, and the listeners add the 10 back. Height therefore spans 10 to
     * 60 and padding 0 to 10, and SeekBar clamps progress to its max.
     */
    private void refreshControls() {
        colorView.setBackground(QuickToggles.createStrokedDrawable(settings.getHomeBarColor()));
        widthBar.setMax(screenWidth);
        widthBar.setProgress(settings.getHomeBarWidth() - 10);
        heightBar.setMax(50);
        heightBar.setProgress(settings.getHomeBarHeight() - 10);
        paddingBar.setMax(10);
        paddingBar.setProgress(settings.getHomeBarPadding());
    }

    /**
     * Sizes the preview's layout params to the stored width and full height and centers it
     * horizontally; the pill drawn inside is shorter by the padding.
     */
    private void updatePreviewLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        lp.width = settings.getHomeBarWidth();
        lp.height = settings.getHomeBarHeight();
        lp.topMargin = 0;
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        preview.setLayoutParams(lp);
    }

    private void setListeners() {
        setSeekBarListeners();
        setResetListener();
        indicatorSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.setShowHomeBar(isChecked);
            settings.save();
            broadcastAction("UPDATE_HOME_BAR");
        });
        // Save writes settings and broadcasts before closing, while the back arrow below finishes
        // without calling save.
        findViewById(R.id.txt_save).setOnClickListener(view -> {
            settings.save();
            broadcastAction("UPDATE_HOME_BAR");
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            finish();
        });
        findViewById(R.id.img_back).setOnClickListener(view -> finish());
    }

    private void setSeekBarListeners() {
        colorView.setOnClickListener(view -> {

            // The picker starts at the stored color, allows alpha but not brightness, and hands
            // the result to a HomebarColorListener built with this activity.
            ColorPickerPopup.Builder dialog =
                    new ColorPickerPopup.Builder(HomebarActivity.this);
            dialog.initialColor(settings.getHomeBarColor());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new HomebarColorListener(HomebarActivity.this));
        });
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Adding 10 undoes the offset from refreshControls, so progress 0 stores a width
                // of 10.
                settings.setHomeBarWidth(progress + 10);
                // Every change discards the preview and builds a new one instead of resizing the
                // existing view.
                previewLayout.removeAllViews();
                rebuildPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        heightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                settings.setHomeBarHeight(progress + 10);
                previewLayout.removeAllViews();
                rebuildPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        paddingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Padding is stored as the raw progress, 0 to 10, with no offset.
                settings.setHomeBarPadding(progress);
                previewLayout.removeAllViews();
                rebuildPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setResetListener() {
        // Reset restores defaults through initHomeBar and redraws, but it neither saves nor
        // touches the switch. Any setProgress in refreshControls that moves a slider fires its
        // listener, which writes the same value back and rebuilds the preview before the explicit
        // rebuild.
        resetButton.setOnClickListener(view -> {
            settings.initHomeBar(this);
            refreshControls();
            rebuildPreview();
        });
    }

    /**
     * Drops any existing preview and adds a new PillView at the stored width whose height is the
     * stored height minus padding. For example, height 30 with padding 5 gives a pill 25 tall, and
     * updatePreviewLayout then sets its params.
     */
    final void rebuildPreview() {
        if (preview != null) {
            previewLayout.removeAllViews();
        }
        preview = new PillView(this, settings.getHomeBarWidth(),
                settings.getHomeBarHeight() - settings.getHomeBarPadding(),
                settings.getHomeBarColor());
        previewLayout.addView(preview);
        updatePreviewLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On the first run a fresh settings object is reset to defaults and the flag is cleared.
        // loadSettings reassigns settings right after, so only what resetToDefaults itself stores
        // carries over.
        if ((boolean) PreferencesStore.getValue("IS_FIRST", true)) {
            settings = new ControlCenterSettings();
            settings.resetToDefaults(this);
            PreferencesStore.putValue("IS_FIRST", false);
        }
        loadSettings();

        setContentView(R.layout.activity_homebar);
        // The screen width must be known before initControls because refreshControls uses it as
        // the width slider's max.
        readScreenWidth(getWindowManager());
        // UI
        initControls();
        // Listeners are attached after initControls so the initial setChecked and setProgress
        // calls do not save or broadcast.
        setListeners();
        rebuildPreview();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, HomebarActivity.class);
    }

    private void broadcastAction(String action) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(getString(R.string.package_app) + ".ACTION");
        updateIntent.putExtra(".ACTION", action);
        sendBroadcast(updateIntent);
    }

    public void readScreenWidth(WindowManager wm) {
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    private void loadSettings() {
        settings = ControlCenterSettings.load();
    }
}
