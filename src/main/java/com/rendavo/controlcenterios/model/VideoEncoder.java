/*
 * Holds the MediaRecorder output format, video encoder and audio encoder constants, plus a flag
 * marking a pending test. With nothing stored, load returns the MPEG-4, H.264 and AAC preset;
 * setHighQuality switches to WebM with VP8. Both preset methods save at once, so calling either
 * one overwrites the stored preset.
 */
package com.rendavo.controlcenterios.model;

import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;

import java.io.Serializable;

/**
 * Encoder preset stored as JSON under VIDEO_ENCODER with short JSON names; renaming them breaks
 * reading saved data.
 */
public class VideoEncoder implements Serializable {

    @SerializedName("o")
    private int outputFormat;

    @SerializedName("v")
    private int videoEncoder;

    /**
     * Starts as true on any object Gson or the constructor builds; a stored value for "run"
     * overrides it on load.
     */
    @SerializedName("run")
    private boolean testPending = true;

    public static VideoEncoder load() {
        String videoEncoderJson = (String) PreferencesStore.getValue("VIDEO_ENCODER", "");
        // The defaults returned here are also persisted, because setDefaults calls save.
        if (TextUtils.isEmpty(videoEncoderJson)) {
            VideoEncoder videoEncoder = new VideoEncoder();
            videoEncoder.setTestPending(true);
            videoEncoder.setDefaults();
            return videoEncoder;
        }
        // Stored values are returned as parsed, with no check against the current SDK;
        // isHighQualitySupported covers the WebM case.
        return new Gson().fromJson(videoEncoderJson, VideoEncoder.class);
    }

    public void setTestPending(boolean testPending) {
        this.testPending = testPending;
    }

    @SerializedName("a")
    private int audioEncoder;

    public int getOutputFormat() {
        return outputFormat;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    public boolean isTestPending() {
        return testPending;
    }

    public void save() {
        PreferencesStore.putValue("VIDEO_ENCODER", toJson());
    }

    public void setDefaults() {
        outputFormat = MediaRecorder.OutputFormat.MPEG_4;
        videoEncoder = MediaRecorder.VideoEncoder.H264;
        audioEncoder = MediaRecorder.AudioEncoder.AAC;
        save();
    }

    /**
     * The Opus audio encoder is chosen only on Android Q or later, otherwise Vorbis.
     */
    public void setHighQuality() {
        outputFormat = MediaRecorder.OutputFormat.WEBM;
        videoEncoder = MediaRecorder.VideoEncoder.VP8;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            audioEncoder = MediaRecorder.AudioEncoder.OPUS;
        else
            audioEncoder = MediaRecorder.AudioEncoder.VORBIS;
        save();
    }

    /**
     * False only when the WebM output format is set on a device older than Android Q.
     */
    public boolean isHighQualitySupported() {
        return outputFormat != MediaRecorder.OutputFormat.WEBM
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public int getAudioEncoder() {
        return audioEncoder;
    }
}
