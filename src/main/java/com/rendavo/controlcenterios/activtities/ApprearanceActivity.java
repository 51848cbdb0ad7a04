/*
 * Lets the user edit the control center's look and shows each change at once on live previews:
 * home bar pill size, padding and color, toggle button colors and corner radius, status text size
 * and color, and the panel background. onCreate loads the stored ControlCenterSettings from JSON,
 * measures the screen, binds views and seeds every control from the settings, then attaches
 * listeners. Every listener writes into the one shared settings object and refreshes the matching
 * preview through rebuildPreview, applyRowBackgrounds, applyTextStyle or refreshBackgroundState. A
 * background image goes through an image picker and then a crop step, whose result returns in
 * onActivityResult. Saving persists the settings, broadcasts an update action and closes the
 * screen.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import app.picker.ImagePickCallback;
import app.picker.ImagePicker;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.customviews.PillView;
import com.rendavo.controlcenterios.model.BackgroundStyle;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;
import com.yalantis.ucrop.UCrop;

import top.defaults.colorpicker.ColorPickerPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ApprearanceActivity extends AppCompatActivity {

    /**
     * Screen size in pixels from readScreenSize; it sets the width seek bar's maximum, centers the
     * home bar preview, sizes the phone background preview and fixes the crop aspect ratio and
     * size.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Absolute path of the file the crop step writes to; set by createImageFile when an image is
     * picked and read back in onActivityResult once the crop succeeds.
     */
    private String imagePath;
    /**
     * Created at the end of onCreate; permission and activity results are forwarded to it.
     */
    ImagePicker imagePicker;


    //settings
    ControlCenterSettings settings;

    //previews and update values
    PillView preview;
    /**
     * Seek bars hold offsets, not raw values: width, height and text size show the value minus 10,
     * while padding and radius show the value itself.
     */
    SeekBar widthSeekBar;
    SeekBar heightSeekBar;
    SeekBar radiusSeekBar;
    SeekBar paddingSeekBar;
    SeekBar textSizeSeekBar;
    LinearLayout homeBarPreview;
    TextView statusText;
    /**
     * Swatches that open a color picker and show the stored color as a stroked drawable.
     */
    View homeBarColorView, buttonColorView, buttonSelectedColorView, textColorView;
    /**
     * Each of these restores one section of the settings to its defaults.
     */
    TextView resetBackgroundText, resetButtonText, resetHomeBarText, resetTextStatusText;

    //buttons
    RelativeLayout vibrationLayout, rotationLayout, lookLayout, wifiLayout, bluetoothLayout
            , hotspotLayout, flashlightLayout, nightModeLayout;

    //background
    // color and gradient
    LinearLayout backgroundPreview;
    ImageView changeImageButton;
    TextView backgroundImageNameText;
    /**
     * Picks the background mode by position: 0 color, 1 own image, 2 built-in iOS image.
     */
    Spinner backgroundSpinner;
    CheckBox gradientCheckBox;
    /**
     * The gradient group holds the three stop swatches and the normal group the single color
     * swatch; in color mode refreshBackgroundState shows one of the two.
     */
    Group gradientGroup, normalColorGroup;
    View backgroundColorView, backgroundTopColorView, backgroundCenterColorView, backgroundEndColorView;
    /**
     * Checked means a random built-in image (stored index -1); unchecked shows iosImageSpinner to
     * pick one of the six.
     */
    CheckBox randomImageCheckBox;
    Spinner iosImageSpinner;

    /**
     * Intent that opens this screen from any context.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ApprearanceActivity.class);
    }

    /**
     * Sends a broadcast whose action is the package_app string plus ".ACTION", carrying data under
     * the extra key ".ACTION"; a receiver must register for that exact action to get it.
     */
    private void sendUpdateBroadcast(String data) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", data);
        sendBroadcast(intent);
    }

    /**
     * Replaces the home bar pill with a new PillView sized from the settings; the pill's height is
     * bar height minus padding, so height 20 with padding 4 draws a pill 16 high inside a slot 20
     * high set by updatePreviewLayout.
     */
    void rebuildPreview() {
        // Clears only once a preview exists, so the container never holds more than one pill.
        if (preview != null) {
            homeBarPreview.removeAllViews();
        }
        preview = new PillView(this, settings.getHomeBarWidth(), settings.getHomeBarHeight() - settings.getHomeBarPadding(), settings.getHomeBarColor());
        homeBarPreview.addView(preview);
        updatePreviewLayout();

    }


    /**
     * Gives each of the eight toggle rows the drawable from its own createSelectorDrawable call,
     * built from the normal color, the selected color and the corner radius; rerun after any of
     * those three changes.
     */
    void applyRowBackgrounds() {
        wifiLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        bluetoothLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        hotspotLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));

        rotationLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        lookLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vibrationLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));

        flashlightLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        nightModeLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
    }

    /**
     * Seeds the two button color swatches and the radius seek bar from the settings.
     */
    private void loadButtonColors() {
        buttonColorView.setBackground(QuickToggles.createStrokedDrawable(settings.getBackgroundButton()));
        buttonSelectedColorView.setBackground(QuickToggles.createStrokedDrawable(settings.getBackgroundButtonSelected()));
        // The maximum is set before the progress because a SeekBar clamps progress to its current
        // maximum; with the default maximum of 100, a stored radius of 150 would be cut to 100.
        radiusSeekBar.setMax(200);
        radiusSeekBar.setProgress(settings.getButtonRadius());
    }


    private void loadSizeSettings() {
        homeBarColorView.setBackground(QuickToggles.createStrokedDrawable(settings.getHomeBarColor()));
        // The width range is 10 to screenWidth + 10 because the listener adds 10 back; a width of
        // 300 sits at progress 290.
        widthSeekBar.setMax(screenWidth);
        widthSeekBar.setProgress(settings.getHomeBarWidth() - 10);
        // The height range is 10 to 60; padding runs from 0 to 10.
        heightSeekBar.setMax(50);
        heightSeekBar.setProgress(settings.getHomeBarHeight() - 10);
        paddingSeekBar.setMax(10);
        paddingSeekBar.setProgress(settings.getHomeBarPadding());
    }

    private void updatePreviewLayout() {
        // The cast holds because the pill was added to a LinearLayout with addView and no params,
        // which gives it LinearLayout.LayoutParams.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) preview.getLayoutParams();
        layoutParams.width = settings.getHomeBarWidth();
        layoutParams.height = settings.getHomeBarHeight();
        layoutParams.topMargin = 0;
        // Centers the bar horizontally: on a 1080-wide screen a 400-wide bar gets a left margin of
        // 340.
        layoutParams.leftMargin = (screenWidth - settings.getHomeBarWidth()) / 2;
        preview.setLayoutParams(layoutParams);
    }

    /**
     * Run once from onCreate after bindViews, so the seek bar and checkbox values set while
     * seeding do not reach these listeners.
     */
    private void setupListeners() {
        setupSeekBarListeners();
        setupButtonListeners();
        setupTextSizeListeners();
        setupBackgroundListeners();
        setupResetListeners();
        // This handler is the one place shown that calls settings.save(); the broadcast follows
        // the save, so a receiver that rereads the stored settings sees the new values.
        findViewById(R.id.txt_save).setOnClickListener(view -> {
            settings.save();
            sendUpdateBroadcast("UPDATE_NEW_DATA");
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            finish();
        });
        // Closes without calling settings.save() or sending the update broadcast.
        findViewById(R.id.img_back).setOnClickListener(view -> {
            finish();
        });
    }

    private void setupBackgroundListeners() {
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Both mode flags are cleared first so each position leaves one mode: 0 sets the
                // color flag, 2 sets the iOS image flag, and 1 leaves both false, which
                // refreshBackgroundState treats as a custom image. The positions follow the list
                // order built in setupBackgroundSpinners.
                settings.getBackground().setImageIos(false);
                settings.getBackground().setUseBackgroundColor(false);
                switch (i) {
                    case 0:
                        //background color
                        settings.getBackground().setUseBackgroundColor(true);
                        break;
                    case 1:
                        //use background image
                        settings.getBackground().setUseBackgroundColor(false);
                        break;
                    case 2:
                        //random background image
                        settings.getBackground().setImageIos(true);
                        break;
                }

                refreshBackgroundState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The listener runs only when the checked state actually changes; refreshBackgroundState
        // then sets the box to the stored value, which already equals b, so no loop follows.
        gradientCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            settings.getBackground().setGradient(b);
            refreshBackgroundState();
        });

        // Each swatch opens a color picker that starts on its current stored color, with alpha on
        // and brightness off; the chosen color goes to the listener object passed to show.
        backgroundColorView.setOnClickListener(view -> {
            ColorPickerPopup.Builder dialog = new ColorPickerPopup.Builder(ApprearanceActivity.this);
            dialog.initialColor(settings.getBackground().getBackgroundColor());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new BackgroundColorListener(ApprearanceActivity.this));
        });

        // The three gradient stops use the same popup setup, each with its own listener.
        backgroundTopColorView.setOnClickListener(view -> {
            ColorPickerPopup.Builder dialog = new ColorPickerPopup.Builder(ApprearanceActivity.this);
            dialog.initialColor(settings.getBackground().getStartColor());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new GradientStartColorListener(ApprearanceActivity.this));
        });
        backgroundCenterColorView.setOnClickListener(view -> {
            ColorPickerPopup.Builder dialog = new ColorPickerPopup.Builder(ApprearanceActivity.this);
            dialog.initialColor(settings.getBackground().getCenterColor());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new GradientCenterColorListener(ApprearanceActivity.this));
        });
        backgroundEndColorView.setOnClickListener(view -> {
            ColorPickerPopup.Builder dialog = new ColorPickerPopup.Builder(ApprearanceActivity.this);
            dialog.initialColor(settings.getBackground().getEndColor());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new GradientEndColorListener(ApprearanceActivity.this));
        });

        // Both the icon and the file name text start the pick and crop flow.
        changeImageButton.setOnClickListener(view -> pickImage());
        backgroundImageNameText.setOnClickListener(view -> pickImage());
        randomImageCheckBox.setOnCheckedChangeListener((compoundButton, b) -> setRandomImageEnabled(b));
        iosImageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selections count only while the spinner is visible; while it is hidden in random
                // mode, a selection event would otherwise replace the -1 random marker with a
                // fixed index.
                if (iosImageSpinner.getVisibility() == View.VISIBLE) {
                    settings.getBackground().setRandomImage(i);
                    // Previews the chosen built-in image at once.
                    backgroundPreview.setBackground(QuickToggles.getBlurBackground(ApprearanceActivity.this, i, false));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        boolean randomImage = settings.getBackground().getRandomImage() == -1;
        randomImageCheckBox.setChecked(randomImage);
        // Setting the checkbox to a value it already holds fires no listener, so the spinner
        // visibility is applied here directly, in iOS-image mode only; the stored index is kept.
        if (settings.getBackground().isImageIos()) {
            iosImageSpinner.setVisibility(randomImage ? View.INVISIBLE : View.VISIBLE);
        }
        // -1 is the random marker and matches no spinner position, so a position is restored only
        // when a fixed index is stored.
        if (settings.getBackground().getRandomImage() != -1) {
            iosImageSpinner.setSelection(settings.getBackground().getRandomImage());
        }
    }

    /**
     * Wires the button color pickers, the radius seek bar and tap-to-select on the eight preview
     * rows.
     */
    private void setupButtonListeners() {
        // Button colors
        buttonColorView.setOnClickListener(view -> {
            ColorPickerPopup.Builder dialog = new ColorPickerPopup.Builder(ApprearanceActivity.this);
            dialog.initialColor(settings.getBackgroundButton());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new ButtonColorListener(ApprearanceActivity.this));
        });

        buttonSelectedColorView.setOnClickListener(view -> {
            ColorPickerPopup.Builder dialog = new ColorPickerPopup.Builder(ApprearanceActivity.this);
            dialog.initialColor(settings.getBackgroundButtonSelected());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new ButtonSelectedColorListener(ApprearanceActivity.this));
        });

        // Radius change
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress step rebuilds all eight row backgrounds with the new radius.
                settings.setButtonRadius(progress);
                applyRowBackgrounds();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Toggle selection listeners
        View.OnClickListener toggleSelectListener = view -> view.setSelected(!view.isSelected());
        // One shared listener flips a row's selected state on each tap, so each preview row can be
        // switched between its normal and its selected look.
        wifiLayout.setOnClickListener(toggleSelectListener);
        rotationLayout.setOnClickListener(toggleSelectListener);
        hotspotLayout.setOnClickListener(toggleSelectListener);
        bluetoothLayout.setOnClickListener(toggleSelectListener);
        vibrationLayout.setOnClickListener(toggleSelectListener);
        lookLayout.setOnClickListener(toggleSelectListener);
        flashlightLayout.setOnClickListener(toggleSelectListener);
        nightModeLayout.setOnClickListener(toggleSelectListener);
    }

    private void setupSeekBarListeners() {

        // Besides the width, height and padding seek bars, this method also wires the home bar
        // color swatch.
        homeBarColorView.setOnClickListener(view -> {
            ColorPickerPopup.Builder dialog = new ColorPickerPopup.Builder(ApprearanceActivity.this);
            dialog.initialColor(settings.getHomeBarColor());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new PreviewColorListener(ApprearanceActivity.this));
        });
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to width 10; any change replaces the pill through
                // rebuildPreview.
                settings.setHomeBarWidth(progress + 10);
                homeBarPreview.removeAllViews();
                rebuildPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Height is progress + 10, the inverse of the -10 in loadSizeSettings.
                settings.setHomeBarHeight(progress + 10);
                homeBarPreview.removeAllViews();
                rebuildPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        paddingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Padding is stored unshifted; it shrinks the pill's drawn height, not its slot.
                settings.setHomeBarPadding(progress);
                homeBarPreview.removeAllViews();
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

    /**
     * Each reset restores one section of the settings, then reloads that section's controls and
     * preview; where a seek bar's progress changes, its listener runs and writes the same value
     * back.
     */
    private void setupResetListeners() {
        resetBackgroundText.setOnClickListener(view -> {
            settings.resetBackground();
            // Rebuilding the spinners reselects the mode and the image entry from the reset
            // background.
            setupBackgroundSpinners();
            refreshBackgroundState();
        });
        resetButtonText.setOnClickListener(view -> {
            settings.initButtonStyle(ApprearanceActivity.this);
            loadButtonColors();
            applyRowBackgrounds();
        });
        resetHomeBarText.setOnClickListener(view -> {
            settings.initHomeBar(ApprearanceActivity.this);
            loadSizeSettings();
            rebuildPreview();
        });
        resetTextStatusText.setOnClickListener(view -> {
            settings.resetText();
            loadTextSettings();
            applyTextStyle();
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // On a successful crop the crop's output file, imagePath, becomes the background image.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            settings.getBackground().setBackgroundImage(imagePath);
            refreshBackgroundState();
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Toast.makeText(this, getString(R.string.fail_to_save_your_image), Toast.LENGTH_LONG).show();
        }
        // Every result is also passed to the picker, so it can handle the results of requests it
        // started.
        imagePicker.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: settings must exist before bindViews seeds controls from them, the layout
        // must be set before views are found, and the screen size must be read before
        // loadSizeSettings uses it as the width maximum.
        super.onCreate(savedInstanceState);
        boolean isFirst = (Boolean) PreferencesStore.getValue("IS_FIRST", true);
        // On the first launch a default settings object is built and IS_FIRST is stored as false,
        // so later reads of the flag skip this branch.
        if (isFirst) {
            settings = new ControlCenterSettings();
            settings.resetToDefaults(this);
            PreferencesStore.putValue("IS_FIRST", false);
        }
        loadSettings();
        setContentView(R.layout.activity_apprearance);
        readScreenSize(getWindowManager());
        bindViews();
        setupListeners();
        if (imagePicker == null) {
            // The file provider authority is the package_app string plus ".fileprovider", which
            // must match a provider declared for the app.
            String providerAuthority = getString(R.string.package_app) + ".fileprovider";
            imagePicker = new ImagePicker(this, providerAuthority);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the answer so the picker can go on once its permission requests are settled.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void loadSettings() {
        // Settings are stored as JSON under SAVED_DATA; Gson rebuilds the object, and the store's
        // default is an empty string when nothing is saved.
        final String json = (String) PreferencesStore.getValue("SAVED_DATA", "");
        settings = new Gson().fromJson(json, ControlCenterSettings.class);
    }

    private void bindViews() {
        widthSeekBar = findViewById(R.id.seek_bar_width);
        heightSeekBar = findViewById(R.id.seek_bar_height);
        paddingSeekBar = findViewById(R.id.seek_bar_padding);
        radiusSeekBar = findViewById(R.id.seek_bar_radius);
        textSizeSeekBar = findViewById(R.id.seek_bar_text_size);
        homeBarPreview = findViewById(R.id.preview_home_bar);
        homeBarColorView = findViewById(R.id.view_home_bar_color);
        buttonColorView = findViewById(R.id.view_button_color);
        buttonSelectedColorView = findViewById(R.id.view_button_selected_color);
        textColorView = findViewById(R.id.view_text_color);
        backgroundPreview = findViewById(R.id.ln_preview_background);
        backgroundImageNameText = findViewById(R.id.txt_background_image_name);
        changeImageButton = findViewById(R.id.img_change_image);
        backgroundSpinner = findViewById(R.id.spinner);
        // setPadding takes pixels, so this 16-pixel side inset does not scale with screen density.
        widthSeekBar.setPadding(16, 0, 16, 0);
        heightSeekBar.setPadding(16, 0, 16, 0);
        radiusSeekBar.setPadding(16, 0, 16, 0);
        paddingSeekBar.setPadding(16, 0, 16, 0);
        textSizeSeekBar.setPadding(16, 0, 16, 0);

        // Bind text views to class fields
        statusText = findViewById(R.id.txt_status);
        resetBackgroundText = findViewById(R.id.txt_reset_background);
        resetButtonText = findViewById(R.id.txt_reset_button);
        resetHomeBarText = findViewById(R.id.txt_reset_home_bar);
        resetTextStatusText = findViewById(R.id.txt_reset_text_status);

        // Bind button layouts
        vibrationLayout = findViewById(R.id.rl_vibration);
        rotationLayout = findViewById(R.id.rl_rotation);
        lookLayout = findViewById(R.id.rl_look);
        wifiLayout = findViewById(R.id.rl_wifi);
        bluetoothLayout = findViewById(R.id.rl_bluetooth);
        hotspotLayout = findViewById(R.id.rl_mobile_hotspot);
        flashlightLayout = findViewById(R.id.rl_flashlight);
        nightModeLayout = findViewById(R.id.rl_night_mode);

        // Bind background controls
        gradientCheckBox = findViewById(R.id.cb_gradient_color);
        gradientGroup = findViewById(R.id.group_gradient);
        normalColorGroup = findViewById(R.id.group_color_normal);
        backgroundColorView = findViewById(R.id.view_background_color);
        backgroundTopColorView = findViewById(R.id.view_background_color_top);
        backgroundCenterColorView = findViewById(R.id.view_background_color_center);
        backgroundEndColorView = findViewById(R.id.view_background_color_end);

        // Bind image background controls
        randomImageCheckBox = findViewById(R.id.cb_random_image);
        iosImageSpinner = findViewById(R.id.spinner_select_image_ios);

        // Controls are seeded here, before setupListeners runs.
        loadSizeSettings();
        loadButtonColors();
        loadTextSettings();
        setupBackgroundSpinners();
        // On phones the background preview is made as tall as the screen; tablets keep the height
        // from the layout.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) backgroundPreview.getLayoutParams();
            layoutParams.height = screenHeight;
            backgroundPreview.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows the controls for the current background mode and paints backgroundPreview to match it:
     * iOS image mode, color mode (plain or gradient) or custom image mode.
     */
    void refreshBackgroundState() {
        BackgroundStyle style = settings.getBackground();
        // This may fire the gradient checkbox listener, which stores the same value and calls this
        // method once more; the second call finds nothing changed.
        gradientCheckBox.setChecked(settings.getBackground().isGradient());
        backgroundColorView.setBackgroundColor(style.getBackgroundColor());
        if (style.isImageIos()) {
            // In iOS image mode the spinner is shown here only for a fixed index; otherwise its
            // visibility stays as set by setRandomImageEnabled or setupBackgroundListeners.
            if (style.getRandomImage() != -1) {
                iosImageSpinner.setVisibility(View.VISIBLE);
            }
            randomImageCheckBox.setVisibility(View.VISIBLE);
            backgroundPreview.setBackground(QuickToggles.getRandomBlurBackground(this, false));
            gradientCheckBox.setVisibility(View.GONE);
            gradientGroup.setVisibility(View.GONE);
            normalColorGroup.setVisibility(View.GONE);

            // The image controls are GONE here but only INVISIBLE in color mode, where they keep
            // their space in the layout.
            backgroundImageNameText.setVisibility(View.GONE);
            changeImageButton.setVisibility(View.GONE);
        } else {
            randomImageCheckBox.setVisibility(View.GONE);
            iosImageSpinner.setVisibility(View.GONE);
            //not use image background
            if (style.isUseBackgroundColor()) {
                // not use image background and use background color
                gradientCheckBox.setVisibility(View.VISIBLE);
                if (style.isGradient()) {
                    //use gradient
                    gradientGroup.setVisibility(View.VISIBLE);
                    normalColorGroup.setVisibility(View.GONE);

                    // Each stop swatch shows its own color, while the preview gets a gradient
                    // built from the whole style.
                    backgroundTopColorView.setBackground(QuickToggles.createStrokedDrawable(style.getStartColor()));
                    backgroundCenterColorView.setBackground(QuickToggles.createStrokedDrawable(style.getCenterColor()));
                    backgroundEndColorView.setBackground(QuickToggles.createStrokedDrawable(style.getEndColor()));

                    backgroundPreview.setBackground(QuickToggles.createGradientDrawable(style));
                } else {
                    // not use gradient
                    backgroundColorView.setBackground(QuickToggles.createStrokedDrawable(style.getBackgroundColor()));

                    gradientGroup.setVisibility(View.GONE);
                    normalColorGroup.setVisibility(View.VISIBLE);

                    backgroundPreview.setBackgroundColor(style.getBackgroundColor());
                }

                backgroundImageNameText.setVisibility(View.INVISIBLE);
                changeImageButton.setVisibility(View.INVISIBLE);
            } else {
                // not use image background and not use background color
                // -> use custom image
                gradientCheckBox.setVisibility(View.GONE);
                gradientGroup.setVisibility(View.GONE);
                normalColorGroup.setVisibility(View.GONE);
                // With no stored path the bundled bg drawable is shown; Drawable.createFromPath
                // returns null for a file it cannot decode, which leaves the preview with no
                // background.
                if (style.getBackgroundImage() == null) {
                    backgroundPreview.setBackground(ContextCompat.getDrawable(this, R.drawable.bg));
                } else {
                    Drawable d = Drawable.createFromPath(style.getBackgroundImage());
                    backgroundPreview.setBackground(d);
                }
                backgroundColorView.setVisibility(View.INVISIBLE);
                backgroundImageNameText.setVisibility(View.VISIBLE);
                changeImageButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Rebuilds both spinner adapters, selects the entries that match the stored background, then
     * refreshes every preview; the background reset also runs it.
     */
    private void setupBackgroundSpinners() {
        List<String> backgroundTypes = new ArrayList<>();
        backgroundTypes.add(getString(R.string.color));
        backgroundTypes.add(getString(R.string.image));
        backgroundTypes.add(getString(R.string.random_background));
        ArrayAdapter<String> backgroundTypeAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.item_spiner, backgroundTypes);
        backgroundSpinner.setAdapter(backgroundTypeAdapter);
        BackgroundStyle style = settings.getBackground();
        // Defaults to position 1, custom image; when both flags are set, the iOS image flag wins
        // over the color flag.
        int position = 1;
        if (style.isImageIos()) {
            position = 2;
        } else if (style.isUseBackgroundColor()) {
            position = 0;
        }
        backgroundSpinner.setSelection(position);
        gradientCheckBox.setChecked(settings.getBackground().isGradient());

        // Six names, matching the 0 to 5 range that nextInt(6) gives in setRandomImageEnabled.
        List<String> iosImageNames = new ArrayList<>();
        iosImageNames.add(getString(R.string.image_1));
        iosImageNames.add(getString(R.string.image_2));
        iosImageNames.add(getString(R.string.image_3));
        iosImageNames.add(getString(R.string.image_4));
        iosImageNames.add(getString(R.string.image_5));
        iosImageNames.add(getString(R.string.image_6));
        ArrayAdapter<String> iosImageAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.item_spiner, iosImageNames);
        iosImageSpinner.setAdapter(iosImageAdapter);
        randomImageCheckBox.setChecked(style.getRandomImage() == -1);
        applyRowBackgrounds();
        rebuildPreview();
        applyTextStyle();
        refreshBackgroundState();
    }

    /**
     * Checked stores -1 and hides the spinner but keeps its space. Unchecked picks a random index
     * from 0 to 5, shows the spinner and selects that index; the spinner, now visible, then stores
     * the same index and previews it.
     */
    private void setRandomImageEnabled(boolean b) {
        if (b) {
            settings.getBackground().setRandomImage(-1);
            iosImageSpinner.setVisibility(View.INVISIBLE);
        } else {
            iosImageSpinner.setVisibility(View.VISIBLE);
            settings.getBackground().setRandomImage(new Random().nextInt(6));
            iosImageSpinner.setSelection(settings.getBackground().getRandomImage());
        }
    }

    /**
     * Opens the picker and then registers the callback; the pick result arrives later through
     * onActivityResult.
     */
    private void pickImage() {
        imagePicker.showChooser(null, null, null);
        imagePicker.setCallback(new ImagePickCallback() {
            @Override
            public void onImagePicked(String path, int width, int height) {
                // A new destination file is made for each pick, which updates imagePath for
                // onActivityResult.
                createImageFile();
                Uri sourceUri = Uri.fromFile(new File(path));
                Uri destinationUri = Uri.fromFile(new File(imagePath));
                // Crops to the screen's aspect ratio and at most the screen's size; starting with
                // this activity sends the result back to onActivityResult under
                // UCrop.REQUEST_CROP.
                UCrop.of(sourceUri, destinationUri)
                        .withAspectRatio(screenWidth, screenHeight)
                        .withMaxResultSize(screenWidth, screenHeight)
                        .start(ApprearanceActivity.this);
            }

            @Override
            public void onError() {

            }
        });
    }

    public void setupTextSizeListeners() {
        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Text size runs from 10 to 30 sp: progress plus 10, applied to the status text
                // preview at once.
                settings.setTextSize(progress + 10);
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        textColorView.setOnClickListener(view -> {
            ColorPickerPopup.Builder dialog = new ColorPickerPopup.Builder(ApprearanceActivity.this);
            dialog.initialColor(settings.getTextColor());
            dialog.enableBrightness(false);
            dialog.enableAlpha(true);
            dialog.okTitle(getString(R.string.choose));
            dialog.cancelTitle(getString(R.string.cancel));
            dialog.showIndicator(false);
            dialog.build().show(view, new TextColorListener(ApprearanceActivity.this));
        });
    }

    private void loadTextSettings() {
        textColorView.setBackground(QuickToggles.createStrokedDrawable(settings.getTextColor()));
        textSizeSeekBar.setMax(20);
        // With a maximum of 20 and a -10 offset, a stored size of 14 shows as progress 4.
        textSizeSeekBar.setProgress(settings.getTextSize() - 10);
    }

    private void applyTextStyle() {
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTextSize());
        statusText.setTextColor(settings.getTextColor());
    }

    /**
     * Names the file after the current time in milliseconds, inside the app's private data
     * directory, which getDir creates if needed, and records its path in imagePath.
     */
    public File createImageFile() {
        ContextWrapper contextWrapper = new ContextWrapper(this);
        File directory = contextWrapper.getDir("data", Context.MODE_PRIVATE);
        File imageFile = new File(directory, "image_" + (new Date()).getTime() + ".jpg");
        imagePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Reads the default display's size in pixels into screenWidth and screenHeight.
     */
    public void readScreenSize(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }
}
