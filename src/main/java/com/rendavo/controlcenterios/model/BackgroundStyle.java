/*
 * Stores the control panel background as Gson-serialized fields: a flat-color flag and color, an
 * image path string, gradient flags with start, center and end colors, and two image-selection
 * values. A newly constructed object holds Java defaults (false, 0, null) until reset applies the
 * preset values, which ControlCenterSettings.resetBackground does right after construction. The
 * getters and setters only read and write fields and check nothing.
 */
package com.rendavo.controlcenterios.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BackgroundStyle implements Serializable {

    @SerializedName("is_use_background_color")
    @Expose
    private boolean isUseBackgroundColor;

    @SerializedName("background_color")
    @Expose
    private int backgroundColor;

    @SerializedName("background_image")
    @Expose
    private String backgroundImage;

    @SerializedName("is_gradient")
    @Expose
    private boolean isGradient;

    @SerializedName("is_image_ios")
    @Expose
    private boolean isImageIos;

    @SerializedName("random_image")
    @Expose
    private int randomImage;

    @SerializedName("start_color")
    @Expose
    private int startColor;

    @SerializedName("center_color")
    @Expose
    private int centerColor;

    @SerializedName("end_color")
    @Expose
    private int endColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setUseBackgroundColor(boolean useBackgroundColor) {
        isUseBackgroundColor = useBackgroundColor;
    }

    public int getEndColor() {
        return endColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public int getStartColor() {
        return startColor;
    }

    public boolean isGradient() {
        return isGradient;
    }

    public boolean isImageIos() {
        return isImageIos;
    }

    public boolean isUseBackgroundColor() {
        return isUseBackgroundColor;
    }

    public void reset() {
        isUseBackgroundColor = false;
        // Each color is parsed as a long and then cast, because an eight-digit hex value starting
        // with ff is larger than Integer.MAX_VALUE, which Integer.parseInt would reject. The cast
        // keeps the low 32 bits as an ARGB int, which comes out negative.
        backgroundColor = (int) Long.parseLong("ffa5abaa", 16);
        backgroundImage = null;
        isGradient = false;
        isImageIos = true;
        // A fresh object holds 0 here; only reset stores -1.
        randomImage = -1;
        startColor = (int) Long.parseLong("ff2a4656", 16);
        centerColor = (int) Long.parseLong("ff6fe4de", 16);
        endColor = (int) Long.parseLong("ffeab98b", 16);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCenterColor(int centerColor) {
        this.centerColor = centerColor;
    }

    public int getCenterColor() {
        return centerColor;
    }

    public void setRandomImage(int randomImage) {
        this.randomImage = randomImage;
    }

    public int getRandomImage() {
        return randomImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setImageIos(boolean imageIos) {
        isImageIos = imageIos;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setGradient(boolean gradient) {
        isGradient = gradient;
    }
}
