/*
 * Takes one screenshot through a MediaProjection by mirroring the screen into a ScreenshotReader's
 * surface. The projection must be set before startCapture, which starts a background handler
 * thread, registers a stop callback and creates a virtual display sized by the reader. Each frame
 * the reader passes to saveScreenshot is handled there: only the first is saved on a worker thread
 * and announced by broadcast, and the projection is released. The handler thread can be started
 * only once, so an instance serves a single capture.
 */
package com.rendavo.controlcenterios.screencapture;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.WindowManager;
import android.widget.Toast;

import com.rendavo.controlcenterios.R;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public class ScreenCapture {

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    /**
     * Started by startCapture and quit in releaseProjection; calling startCapture a second time on
     * the same instance throws, since a thread cannot be started twice.
     */
    private final HandlerThread handlerThread = new HandlerThread(ScreenCapture.class.getSimpleName(), THREAD_PRIORITY_BACKGROUND);
    private Handler handler;
    private WindowManager windowManager;
    private ScreenshotReader imageReader;
    /**
     * Only the value 0 passes the check in saveScreenshot, so at most one image is saved per
     * instance.
     */
    private int captureCount = 0;
    private Context context;

    /**
     * context is assigned first so createFolder can show its failure toast.
     */
    public ScreenCapture(Context context) {
        this.context = context;
        createFolder("Control Center");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseProjection() {

        if (mediaProjection != null) {
            mediaProjection.stop();
            virtualDisplay.release();
            // Clearing the field makes every later call a no-op, which matters because
            // saveScreenshot calls this for each frame.
            mediaProjection = null;
            // quitSafely lets messages already queued run before the looper stops.
            handlerThread.quitSafely();
        }
    }

    public void createFolder(String appName) {
        String imagePath = Environment.getExternalStorageDirectory() + "/" + appName;
        File dir = new File(imagePath);
        if (!dir.exists()) {
            boolean isFolderCreated = dir.mkdir();
            if (!isFolderCreated) {
                if (context != null) {
                    Toast.makeText(context, imagePath + context.getString(R.string.folder_cant_be_created), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void startCapture() {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        imageReader = new ScreenshotReader(this);
        MediaProjection.Callback callback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Runs on the handler thread when the projection stops.
                virtualDisplay.release();
            }
        };
        // Registered before the display is created, as Android 14 requires (and ScreenRecorder does).
        mediaProjection.registerCallback(callback, handler);

        // Width and height come from the reader and density from the context's display metrics; no
        // display callback is passed.
        virtualDisplay = mediaProjection.createVirtualDisplay("andshooter",
                imageReader.getWidth(),
                imageReader.getHeight(),
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(),
                null,
                handler);
    }

    public void saveScreenshot(final byte[] bytes) {
        if (captureCount<1) {
            // Counted before the thread starts, so a second frame cannot start another save.
            captureCount++;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        ScreenshotSaver screenshotSaver = new ScreenshotSaver(context);
                        // Any failure while saving or broadcasting is swallowed, so no broadcast
                        // is sent; the broadcast action is the package_app string plus ".ACTION".
                        String path = screenshotSaver.saveScreenshot(bytes, context.getContentResolver());
                        Intent intent = new Intent();
                        intent.setAction(context.getString(R.string.package_app)+".ACTION");
                        intent.putExtra(".ACTION", "STOP_SCREEN_SHOT");
                        intent.putExtra("SCREEN_SHOT_PATH", path);
                        context.sendBroadcast(intent);
                    } catch (Exception ex)  {

                    }
                }
            };
            thread.start();
        }
        releaseProjection();
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
