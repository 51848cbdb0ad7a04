package com.rendavo.controlcenterios.model;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;

import java.io.Serializable;

/**
 * Encoder preset stored as JSON under VIDEO_ENCODER with short field names; renaming them breaks
 * reading saved data.
 */
public class VideoEncoder implements Serializable {

    @SerializedName("o")
    private int profile;

    @SerializedName("v")
    private int level;

    @SerializedName("run")
    private boolean enabled = true;

    /**
     * First use builds defaults, and setDefaults also saves them.
     */
    public static VideoEncoder load() {
        String videoEncoderJson = (String) PreferencesStore.getValue("VIDEO_ENCODER", "");
        if (TextUtils.isEmpty(videoEncoderJson)) {
            VideoEncoder videoEncoder = new VideoEncoder();
            videoEncoder.setEnabled(true);
            videoEncoder.setDefaults();
            return videoEncoder;
        }
        return new Gson().fromJson(videoEncoderJson, VideoEncoder.class);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @SerializedName("a")
    private int quality;

    public int getProfile() {
        return profile;
    }

    public int getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void save() {
        PreferencesStore.putValue("VIDEO_ENCODER", toJson());
    }

    public void setDefaults() {
        profile = 2;
        level = 2;
        quality = 3;
        save();
    }

    /**
     * Quality 7 is chosen only on Android Q or later, otherwise 6.
     */
    public void setHighQuality() {
        profile = 9;
        level = 4;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            quality = 7;
        else
            quality = 6;
        save();
    }

    /**
     * False only when the high profile 9 is set on a device older than Android Q.
     */
    public boolean isHighQualitySupported() {
        return profile != 9
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public int getQuality() {
        return quality;
    }
}
