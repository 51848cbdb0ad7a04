/*
 * Stores the night filter tint as a color string and an integer intensity, both serialized by
 * Gson; a new object holds null and 0 until reset applies the preset.
 */
package com.rendavo.controlcenterios.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NightMode implements Serializable {
    @SerializedName("color")
    @Expose
    private String color;

    @SerializedName("intensity")
    @Expose
    private int intensity;

    public String getColor() {
        return color;
    }

    public int getIntensity() {
        return intensity;
    }

    public void reset() {
        // Stored as six hex digits with no '#' and no alpha, unlike the int ARGB colors in
        // BackgroundStyle.
        color = "fb902e";
        intensity = 60;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }
}
