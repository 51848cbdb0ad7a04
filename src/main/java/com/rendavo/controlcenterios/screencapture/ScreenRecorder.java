/*
 * Records the screen into an MP4 through a MediaRecorder fed by a MediaProjection virtual display.
 * Construct with a context and rotation, set the projection, then call start: prepareRecorder
 * reads display metrics and video settings and configures the recorder in up to three attempts,
 * and startRecording registers a stop callback, creates the display and starts the recorder. stop,
 * called directly or from the projection's onStop, releases the display, recorder and projection,
 * and on API 29 and above copies the temporary file into MediaStore. The no-argument constructor
 * leaves context null and enabled false.
 */
package com.rendavo.controlcenterios.screencapture;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.model.VideoEncoder;
import com.rendavo.controlcenterios.model.VideoSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";

    /**
     * Static, so the size set by prepareRecorder carries over to later instances; 720 by 1280
     * holds only until the first prepare.
     */
    private static int screenWidth = 720;
    private static int screenHeight = 1280;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private int screenDensity;
    private Context context;
    private int rotation = 0;
    /**
     * Set to true only by the two-argument constructor.
     */
    boolean enabled = false;
    private boolean isRecording = false;
    private String outputPath;
    private StopCallback callback;
    private String relativePath;
    private String fileName;
    private Uri videoUri;
    private static final SparseIntArray orientationHints = new SparseIntArray();

     static {
         // Keys 0 to 3 map to orientation hints in degrees; the lookups are made in
         // prepareRecorder.
         orientationHints.append(0, 90);
         orientationHints.append(1, 0);
         orientationHints.append(2, 270);
         orientationHints.append(3, 180);
     }

    public ScreenRecorder() {
        enabled = false;
    }

    private VirtualDisplay createDisplay() {
        // The surface exists only once the recorder is prepared with a SURFACE video source, so
        // this must run after prepare.
        Surface surface = mediaRecorder.getSurface();
        return mediaProjection.createVirtualDisplay("MainService",
                screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
    }

    /**
     * Unregisters before stopping the projection so StopCallback.onStop does not re-enter stop()
     * from this release path; the recording is therefore stopped here, as that callback would.
     */
    private void releaseResources(){
        // When StopCallback has already cleared the projection, only the recorder is released.
        if (mediaProjection!=null) {
            mediaProjection.unregisterCallback(callback);
            if (isRecording) {
                stopRecorder();
            }
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Assumes prepareRecorder has already created the recorder.
        mediaRecorder.release();
    }

    private void prepareRecorder() {
        DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        screenDensity = metrics.densityDpi;
        // The recording uses the full display size, so a 1080 by 2400 screen records 1080 by 2400
        // frames.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        mediaRecorder = new MediaRecorder();
        VideoSettings videoSettings = PreferencesStore
                .loadSettings(context).getVideoSettings();
        int frameRate = videoSettings.getFrameRateValue();
        int bitRate = videoSettings.getBitRateValue();

        // The name is video-<epoch millis>.mp4, unique per start unless two starts fall in the
        // same millisecond.
        fileName = "video-" + new Date().getTime() + ".mp4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            relativePath = "Control Center" + "/" + fileName;
            // On API 29 and above the recorder writes a fixed temp.mp4 in app-specific storage,
            // which stop later copies into MediaStore under the generated name; below that it
            // writes straight into the Control Center folder made by the constructor.
            outputPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/temp.mp4";
        } else {
            relativePath = "Control Center" + "/" + fileName;
            outputPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + relativePath;
        }

        // Three attempts follow: first with audio if it is enabled, then after a reset without
        // audio, then without audio after setHighQuality switches the encoder.
        VideoEncoder videoEncoder = VideoEncoder.load();
        try {
            if (videoSettings.isEnableSound()) {
                // MediaRecorder needs its sources set before the output format, and the format set
                // before the encoders, file and size.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(videoEncoder.getOutputFormat());
            mediaRecorder.setVideoEncoder(videoEncoder.getVideoEncoder());
            if (videoSettings.isEnableSound()) {
                mediaRecorder.setAudioEncoder(videoEncoder.getAudioEncoder());
            }
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoSize(screenWidth, screenHeight);
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            mediaRecorder.setVideoFrameRate(frameRate);
            mediaRecorder.setOrientationHint(orientationHints.get(rotation + 90));
            mediaRecorder.prepare();

            startRecording();

        } catch (IOException e) {
            // reset returns the recorder to its initial state so configuration can start over.
            mediaRecorder.reset();
            e.printStackTrace();
            try {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(videoEncoder.getOutputFormat());
                mediaRecorder.setVideoEncoder(videoEncoder.getVideoEncoder());
                mediaRecorder.setOutputFile(outputPath);
                mediaRecorder.setVideoSize(screenWidth, screenHeight);
                mediaRecorder.setVideoEncodingBitRate(bitRate);
                mediaRecorder.setVideoFrameRate(frameRate);
                mediaRecorder.setOrientationHint(orientationHints.get(rotation + 90));
                mediaRecorder.prepare();

                startRecording();
            } catch (Exception ex) {
                mediaRecorder.reset();
                ex.printStackTrace();

                try {
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    videoEncoder.setHighQuality();
                    mediaRecorder.setOutputFormat(videoEncoder.getOutputFormat());
                    mediaRecorder.setVideoEncoder(videoEncoder.getVideoEncoder());
                    mediaRecorder.setOutputFile(outputPath);
                    mediaRecorder.setVideoSize(screenWidth, screenHeight);
                    mediaRecorder.setVideoEncodingBitRate(bitRate);
                    mediaRecorder.setVideoFrameRate(frameRate);
                    mediaRecorder.setOrientationHint(orientationHints.get(rotation + 90));
                    mediaRecorder.prepare();

                    startRecording();
                } catch (Exception ex1) {
                    // If all three attempts fail, the recorder is left reset and isRecording stays
                    // false.
                    mediaRecorder.reset();
                    ex1.printStackTrace();
                }
            }
        }

    }

    private void startRecording() {
        callback = new StopCallback();
        // A null handler delivers onStop on the calling thread's looper.
        mediaProjection.registerCallback(callback, null);

        virtualDisplay = createDisplay();
        try {
            mediaRecorder.start();
            isRecording = true;
        }catch (IllegalStateException ex){
            // A failed start is only logged; isRecording stays false while the display remains.
            Log.e(TAG, "Cammera already used by another app");
        }
    }

    public void start() {
        prepareRecorder();
    }

    /**
     * Ends the running recording; a file that could not be finished is deleted.
     */
    private void stopRecorder() {
        try {
            // stop throws a RuntimeException when no valid frames were recorded; the unusable file
            // is then deleted.
            mediaRecorder.stop();
            mediaRecorder.reset();
            Log.v(TAG, "Recording Stopped");
        } catch (RuntimeException e) {
            File f = new File(outputPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    private class StopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Clearing the projection before calling stop makes releaseResources skip
            // unregistering and stopping it, since it has already stopped.
            if (mediaProjection != null && isRecording) {
                stopRecorder();
            }
            mediaProjection = null;
            stop();
        }
    }

    public String getRelativePath() {
        return relativePath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void stop() {
        // A null display makes repeated calls, and calls made before recording started, return at
        // once.
        if (virtualDisplay == null) {
            return;
        }
        virtualDisplay.release();
        virtualDisplay = null;
        releaseResources();
        // On API 29+ the temporary file is inserted into MediaStore under Movies/Control Center
        // and then deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            String folder = Environment.DIRECTORY_MOVIES + File.separator + "Control Center";
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);

            // The new row gets the generated file name and Movies/Control Center as its relative
            // path.
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            videoUri = uri;

            try {
                InputStream in = new FileInputStream(new File(outputPath));

                OutputStream out = context.getContentResolver().openOutputStream(uri);

                try {

                    byte [] buffer = new byte[1024];
                    int read;

                    // Copies 1 KB at a time until read returns -1 at end of file; the temp file is
                    // deleted only after a full copy, so on an IOException it remains.
                    while((read=in.read(buffer))>0){
                        out.write(buffer, 0, read);
                    }

                    File file = new File(outputPath);
                    if (file.exists()) {
                        file.delete();
                    }

                } finally {
                    in.close();
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void createFolder(String appName) {
        String imagePath = Environment.getExternalStorageDirectory() + "/" + appName;
        File dir = new File(imagePath);
        if (!dir.exists()) {
            boolean isFolderCreated = dir.mkdir();
            if (!isFolderCreated) {
                Toast.makeText(context, imagePath + context.getString(R.string.folder_cant_be_created), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public ScreenRecorder(Context context, int orientation) {
        this.context = context;
        this.rotation = orientation;
        this.enabled = true;
        // create folder if not exist
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 the video is written straight into this folder; newer versions go
            // through MediaStore instead.
            createFolder("Control Center");
        }
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    /**
     * On API 29 and above this is the temporary file, which stop deletes after copying it.
     */
    public String getOutputPath() {
        return outputPath;
    }

    /**
     * The MediaStore row stop() saved the video to on API 29+; null until then and below API 29.
     */
    public Uri getVideoUri() {
        return videoUri;
    }
}
