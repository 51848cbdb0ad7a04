/*
 * Keeps recording options as small indices rather than raw values. frameRate and bitRate select
 * entries in fixed tables; getFrameRateValue and getBitRateValue turn them into frames per second
 * and bits per second, and the label arrays give display text at the same index. Sound and
 * countdown use Boolean wrappers, so a JSON key that is missing reads as enabled.
 */
package com.rendavo.controlcenterios.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoSettings {
    @SerializedName("frame_rate")
    @Expose
    private int frameRate;

    @SerializedName("bit_rate")
    @Expose
    private int bitRate;

    @SerializedName("is_enable_sound")
    @Expose
    private Boolean isEnableSound;

    @SerializedName("is_enable_countdown")
    @Expose
    private Boolean isEnableCountdown;

    public int getBitRate() {
        return bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Index 5 gives 10000000, the same value as any index outside 0 to 8. For example, the bitRate
     * of 5 that reset stores maps to 10000000 and to the label "10 Mbps".
     */
    public int getBitRateValue() {
        switch (bitRate) {
            case 0:
                return 1000000;
            case 1:
                return 2000000;
            case 2:
                return 3000000;
            case 3:
                return 5000000;
            case 4:
                return 7000000;
            case 5:
                return 10000000;
            case 6:
                return 15000000;
            case 7:
                return 30000000;
            case 8:
                return 50000000;
            default:
                return 10000000;
        }
    }

    /**
     * Indices 0 to 2 give 24, 30 or 60; any other value falls back to 30, which is also the result
     * for reset's index 1.
     */
    public int getFrameRateValue() {
        switch (frameRate) {
            case 0:
                return 24;
            case 1:
                return 30;
            case 2:
                return 60;
        }
        return 30;
    }


    public boolean isEnableCountdown() {
        // A null value, as after parsing JSON without this key or after setEnableCountdown(null),
        // counts as enabled.
        return isEnableCountdown == null ? true : isEnableCountdown;
    }


    public boolean isEnableSound() {
        return isEnableSound == null ? true : isEnableSound;
    }

    public void reset() {
        frameRate = 1;
        bitRate = 5;
        isEnableSound = true;
        isEnableCountdown = true;
    }

    public void setEnableSound(boolean enableSound) {
        isEnableSound = enableSound;
    }

    /**
     * value must lie between 0 and 8, otherwise the array access throws
     * ArrayIndexOutOfBoundsException; the labels are in the same order as the cases in
     * getBitRateValue.
     */
    public String getBitRateLabel(int value) {
        return (String) getBitRateLabels()[value];
    }

    public void setEnableCountdown(Boolean enableCountdown) {
        isEnableCountdown = enableCountdown;
    }

    /**
     * value must lie between 0 and 2, matching the cases in getFrameRateValue, or the array access
     * throws.
     */
    public String getFrameRateLabel(int value) {
        return (String) getFrameRateLabels()[value];
    }

    /**
     * A new array is built on each call.
     */
    public CharSequence[] getBitRateLabels() {
        return new CharSequence[]{
                "1 Mbps",
                "2 Mbps",
                "3 Mbps",
                "5 Mbps",
                "7 Mbps",
                "10 Mbps",
                "15 Mbps",
                "30 Mbps",
                "50 Mbps"
        };
    }

    public CharSequence[] getFrameRateLabels() {
        return new CharSequence[]{
                "24 fps",
                "30 fps",
                "60 fps"
        };
    }
}
