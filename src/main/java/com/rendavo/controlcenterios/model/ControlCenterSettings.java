/*
 * Holds all control panel preferences and persists the whole object, nested styles included, as
 * one Gson JSON string under the SAVED_DATA key of PreferencesStore. loadOrCreate is the entry
 * point that always returns a populated object: it parses stored JSON and checks that favorites
 * refer to known slot views, and otherwise applies resetToDefaults, which fills the fields, builds
 * the BackgroundStyle, VideoSettings and NightMode presets and saves. Setters only change memory,
 * so callers must call save afterwards. Only the reset path and arrangeButtons save on their own.
 */
package com.rendavo.controlcenterios.model;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ControlCenterSettings implements Serializable {
    /**
     * Does no validation and fills in no defaults. Gson returns null for the empty default string,
     * so with nothing stored this returns null rather than an object.
     */
    public static ControlCenterSettings load() {
        String jSavedData = (String) PreferencesStore.getValue("SAVED_DATA", "");
        return new Gson().fromJson(jSavedData, ControlCenterSettings.class);
    }

    public boolean isTurnOn() {
        return isTurnOn;
    }

    public boolean isVibrationWhenClickHomeButton() {
        return isVibrationWhenClickHomeButton;
    }

    /**
     * Replaces the whole previous SAVED_DATA entry; unsaved changes to nested objects are written
     * too, because they are serialized with this object.
     */
    public void save() {
        PreferencesStore.putValue("SAVED_DATA", toJson());
    }

    public void resetBackground() {
        background = new BackgroundStyle();
        background.reset();
    }

    public void resetText() {
        // Text size is stored as a raw number, not converted to pixels. The color goes through the
        // same long-then-int cast used for ARGB values elsewhere.
        this.textSize = 15;
        this.textColor = (int) Long.parseLong("ffffffff", 16);
    }

    @SerializedName("is_turn_on")
    @Expose
    private boolean isTurnOn;

    /**
     * Gson builds objects through the implicit no-arg constructor, so this initializer value stays
     * when stored JSON lacks the key.
     */
    @SerializedName("sensitive")
    @Expose
    private float sensitive = 0.5f;

    @SerializedName("is_top_right")
    @Expose
    private boolean isTopRight;

    @SerializedName("is_show_home_bar")
    @Expose
    private boolean isShowHomeBar;

    @SerializedName("home_bar_width")
    @Expose
    private int homeBarWidth;

    @SerializedName("home_bar_height")
    @Expose
    private int homeBarHeight;

    @SerializedName("home_bar_padding")
    @Expose
    private int homeBarPadding;

    @SerializedName("home_bar_color")
    @Expose
    private int homeBarColor;

    @SerializedName("background_button")
    @Expose
    private int backgroundButton;

    @SerializedName("background_button_selected")
    @Expose
    private int backgroundButtonSelected;

    @SerializedName("button_radius")
    @Expose
    private int buttonRadius;

    @SerializedName("is_vibration_when_click_home_button")
    @Expose
    private boolean isVibrationWhenClickHomeButton;

    @SerializedName("text_size")
    @Expose
    private int textSize;

    @SerializedName("text_color")
    @Expose
    private int textColor;

    @SerializedName("background")
    @Expose
    private BackgroundStyle background;

    @SerializedName("nightmode")
    @Expose
    private NightMode nightMode;

    @SerializedName("video_settings")
    @Expose
    private VideoSettings videoSettings;

    /**
     * Written for phones by arrangeButtons; resetToDefaults sets it to 0.
     */
    @SerializedName("min_bottom")
    @Expose
    private int minBottom;

    /**
     * Tablet panel height in pixels; arrangeButtons can only raise it, except for an empty
     * favorites list.
     */
    @SerializedName("height_button_tablet")
    @Expose
    private int heightButtonTablet;

    @SerializedName("calculator_application")
    @Expose
    private String calculatorApplication;

    @SerializedName("camera_application")
    @Expose
    private String cameraApplication;

    @SerializedName("media_application")
    @Expose
    private String mediaApplication;

    @SerializedName("note_application")
    @Expose
    private String noteApplication;

    public String toJson() {
        return new Gson().toJson(this);
    }

    public void initButtonStyle(Context context) {
        // The ARGB hex strings are parsed as longs and narrowed to int. The radius is converted
        // from 18dp to pixels using this context's density.
        backgroundButton = (int) Long.parseLong("80000000", 16);
        backgroundButtonSelected = (int) Long.parseLong("ff0279fd", 16);
        buttonRadius = QuickToggles.dpToPx(context, 18);
    }

    @SerializedName("app_favorite")
    @Expose
    private List<AppSlot> appFavorite;

    /**
     * Rewrites layout, style, hint and favorites fields and then saves. It leaves isPurchase,
     * adsRemoveTo and the calculator, camera and note package fields unchanged.
     */
    public void resetToDefaults(Context context) {
        isTurnOn = true;
        sensitive = 0.5f;
        isTopRight = true;
        isShowHomeBar = false;
        appFavorite = new ArrayList<>();
        // The four default favorites are actions on the first four slot views, so isValid accepts
        // them and arrangeButtons treats them as the smaller layout.
        appFavorite.add(new AppSlot(R.id.rl_slot_1, "QR_CODE"));
        appFavorite.add(new AppSlot(R.id.rl_slot_2, "CALCULATOR"));
        appFavorite.add(new AppSlot(R.id.rl_slot_3, "CAMERA"));
        appFavorite.add(new AppSlot(R.id.rl_slot_4, "NOTE"));
        isVibrationWhenClickHomeButton = false;
        initHomeBar(context);
        initButtonStyle(context);
        resetText();
        // Each nested object is replaced by a fresh instance and then reset, because a fresh
        // instance holds only zero or null values.
        resetBackground();
        videoSettings = new VideoSettings();
        videoSettings.reset();
        nightMode = new NightMode();
        nightMode.reset();
        minBottom = 0;
        heightButtonTablet = QuickToggles.dpToPx(context, 550);
        mediaApplication = null;
        context.getString(R.string.package_qr_code);
        isShowHintBottom = false;
        isShowHintTopRight = false;
        save();
    }

    public void initHomeBar(Context context) {
        // Width is stored as a raw 300, while height and padding are converted from dp to pixels.
        homeBarWidth = 300;
        homeBarHeight = QuickToggles.dpToPx(context, 8);
        homeBarColor = Color.BLACK;
        homeBarPadding = QuickToggles.dpToPx(context, 3);
    }

    public void setShowHomeBar(boolean showHomeBar) {
        isShowHomeBar = showHomeBar;
    }

    public void setTopRight(boolean topRight) {
        isTopRight = topRight;
    }

    public void setTurnOn(boolean turnOn) {
        isTurnOn = turnOn;
    }

    public void setHomeBarHeight(int homeBarHeight) {
        this.homeBarHeight = homeBarHeight;
    }

    public void setHomeBarPadding(int homeBarPadding) {
        this.homeBarPadding = homeBarPadding;
    }

    public void setHomeBarWidth(int homeBarWidth) {
        this.homeBarWidth = homeBarWidth;
    }

    public int getHomeBarColor() {
        return homeBarColor;
    }

    public int getHomeBarHeight() {
        return homeBarHeight;
    }

    public int getHomeBarPadding() {
        return homeBarPadding;
    }

    public int getHomeBarWidth() {
        return homeBarWidth;
    }

    public String getMediaApplication() {
        return mediaApplication;
    }

    public int getMinBottom() {
        return minBottom;
    }

    public NightMode getNightMode() {
        return nightMode;
    }

    public String getNoteApplication() {
        return noteApplication;
    }

    public float getSensitive() {
        return sensitive;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public VideoSettings getVideoSettings() {
        return videoSettings;
    }

    public boolean isPurchase() {
        return isPurchase;
    }

    @SerializedName("is_purchase")
    @Expose
    private boolean isPurchase = false;

    @SerializedName("ads_remove_to")
    @Expose
    private long adsRemoveTo;

    public boolean isShowHintBottom() {
        return isShowHintBottom;
    }

    /**
     * The JSON key here is the camelCase field name, unlike the snake_case keys elsewhere; stored
     * data depends on these exact strings.
     */
    @SerializedName("isShowHintBottom")
    @Expose
    private boolean isShowHintBottom = false;

    public boolean isShowHintTopRight() {
        return isShowHintTopRight;
    }

    @SerializedName("isShowHintTopRight")
    @Expose
    private boolean isShowHintTopRight = false;

    public boolean isShowHomeBar() {
        return isShowHomeBar;
    }

    public boolean isTopRight() {
        return isTopRight;
    }

    public int getBackgroundButton() {
        return backgroundButton;
    }

    public int getBackgroundButtonSelected() {
        return backgroundButtonSelected;
    }

    public void setHomeBarColor(int homeBarColor) {
        this.homeBarColor = homeBarColor;
    }

    public void setVibrationWhenClickHomeButton(boolean vibrationWhenClickHomeButton) {
        isVibrationWhenClickHomeButton = vibrationWhenClickHomeButton;
    }

    public String getCameraApplication() {
        return cameraApplication;
    }

    public int getHeightButtonTablet() {
        return heightButtonTablet;
    }

    public void setMinBottom(int minBottom) {
        this.minBottom = minBottom;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setButtonRadius(int buttonRadius) {
        this.buttonRadius = buttonRadius;
    }

    public void setHeightButtonTablet(int heightButtonTablet) {
        this.heightButtonTablet = heightButtonTablet;
    }

    public int getButtonRadius() {
        return buttonRadius;
    }

    public String getCalculatorApplication() {
        return calculatorApplication;
    }

    public void setAppFavorite(List<AppSlot> appFavorite) {
        this.appFavorite = appFavorite;
    }

    public void setNoteApplication(String noteApplication) {
        this.noteApplication = noteApplication;
    }

    /**
     * Empty storage creates defaults; stored data with no favorites list, or whose favorites
     * reference unknown slot views, is overwritten with defaults.
     */
    public static ControlCenterSettings loadOrCreate(Context context) {
        String jSavedData = (String) PreferencesStore.getValue("SAVED_DATA", "");
        Gson gson = new Gson();
        // Parsing is skipped for empty storage because Gson would return null there.
        if (!TextUtils.isEmpty(jSavedData)) {
            ControlCenterSettings controlCenterSettings = gson.fromJson(jSavedData, ControlCenterSettings.class);
            if (isValid(controlCenterSettings)) {
                return controlCenterSettings;
            } else {
                // The parsed object is reset rather than replaced, so values that resetToDefaults
                // does not touch, such as purchase and ad-removal state, are kept from storage.
                controlCenterSettings.resetToDefaults(context);
                controlCenterSettings.save();
                return controlCenterSettings;
            }
        } else {
            ControlCenterSettings controlCenterSettings = new ControlCenterSettings();
            controlCenterSettings.resetToDefaults(context);
            controlCenterSettings.save();
            return controlCenterSettings;
        }
    }

    public void setSensitive(float sensitive) {
        this.sensitive = sensitive;
    }

    public BackgroundStyle getBackground() {
        return background;
    }

    public void setPurchase(boolean purchase) {
        isPurchase = purchase;
    }

    public void setMediaApplication(String mediaApplication) {
        this.mediaApplication = mediaApplication;
    }

    public long getAdsRemoveTo() {
        return adsRemoveTo;
    }

    public void setShowHintTopRight(boolean showHintTopRight) {
        isShowHintTopRight = showHintTopRight;
    }

    public void setAdsRemoveTo(long adsRemoveTo) {
        this.adsRemoveTo = adsRemoveTo;
    }

    public void setBackgroundButton(int backgroundButton) {
        this.backgroundButton = backgroundButton;
    }

    public void setCalculatorApplication(String calculatorApplication) {
        this.calculatorApplication = calculatorApplication;
    }

    /**
     * Valid only when every favorite points at one of the eight slot views; an empty list counts
     * as valid, a missing one does not.
     */
    private static boolean isValid(ControlCenterSettings controlCenterSettings) {
        if (controlCenterSettings.getAppFavorite() == null) {
            return false;
        }
        for (int i = 0; i < controlCenterSettings.getAppFavorite().size(); i++) {
            switch (controlCenterSettings.getAppFavorite().get(i).getResourceId()) {
                case R.id.rl_slot_1:
                case R.id.rl_slot_2:
                case R.id.rl_slot_3:
                case R.id.rl_slot_4:
                case R.id.rl_slot_5:
                case R.id.rl_slot_6:
                case R.id.rl_slot_7:
                case R.id.rl_slot_8:
                    break;
                default: {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Recomputes minBottom on phones or heightButtonTablet on tablets from which slot views the
     * favorites use, then saves. Favorites on any slot beyond the first four call for the larger
     * layout.
     */
    public void arrangeButtons(Context context, boolean isTablet, int bottomWindowSpace, int topWindowCurrent) {
        // The values are swapped so that bottomWindowSpace is the smaller one; for example,
        // arguments 900 and 300 go on as 300 and 900.
        if (bottomWindowSpace > topWindowCurrent) {
            int t = bottomWindowSpace;
            bottomWindowSpace = topWindowCurrent;
            topWindowCurrent = t;
        }

        // appFavorite must be non-null here, which loadOrCreate ensures. An empty list puts
        // tablets back to the 550dp height, which can lower a larger stored value.
        if (appFavorite.size() == 0) {
            if (isTablet) {
                setHeightButtonTablet(QuickToggles.dpToPx(context, 550));
            } else {
                setMinBottom(QuickToggles.computeOffset(bottomWindowSpace, topWindowCurrent));
            }
            save();
        } else {
            if (!isTablet) {
                // Becomes true as soon as any favorite sits on a slot view other than slots 1 to
                // 4.
                boolean isHaveSlot = false;
                for (int i = 0; i < appFavorite.size(); i++) {
                    int resourceId = appFavorite.get(i).getResourceId();
                    if (resourceId != R.id.rl_slot_1
                            && resourceId != R.id.rl_slot_2
                            && resourceId != R.id.rl_slot_3
                            && resourceId != R.id.rl_slot_4) {
                        isHaveSlot = true;
                        break;
                    }
                }
                if (isHaveSlot) {
                    // Reserves more space for the larger grid. With bottom 200 and top 1000 the
                    // result is 1000 - 340 = 660; the cast truncates the double toward zero.
                    setMinBottom((int) (topWindowCurrent - bottomWindowSpace * 1.7));
                } else {
                    setMinBottom(QuickToggles.computeOffset(bottomWindowSpace, topWindowCurrent));
                }
                save();
            } else {
                // On tablets the height only grows: it is raised to 760dp if any favorite uses
                // slots 5 to 8, otherwise to at least 650dp. A stored value that is already larger
                // is kept.
                int smallButton = QuickToggles.dpToPx(context, 650);
                int heightButton = QuickToggles.dpToPx(context, 760);
                for (int i = 0; i < appFavorite.size(); i++) {
                    int resourceId = appFavorite.get(i).getResourceId();
                    if (resourceId != R.id.rl_slot_1
                            && resourceId != R.id.rl_slot_2
                            && resourceId != R.id.rl_slot_3
                            && resourceId != R.id.rl_slot_4) {
                        if (getHeightButtonTablet() < heightButton) {
                            setHeightButtonTablet(heightButton);
                        }
                    } else {
                        if (getHeightButtonTablet() < smallButton) {
                            setHeightButtonTablet(smallButton);
                        }
                    }
                    save();
                }
            }
        }
    }

    public List<AppSlot> getAppFavorite() {
        return appFavorite;
    }

    public void setBackgroundButtonSelected(int backgroundButtonSelected) {
        this.backgroundButtonSelected = backgroundButtonSelected;
    }

    public void setCameraApplication(String cameraApplication) {
        this.cameraApplication = cameraApplication;
    }

    public void setShowHintBottom(boolean showHintBottom) {
        isShowHintBottom = showHintBottom;
    }

    // Intentionally does nothing.
    public void setIgnoredValue(int value) {
    }
}
