package com.rendavo.controlcenterios.services;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.rendavo.controlcenterios.activtities.CropScreenShotActivity;

/**
 * Hands a saved screenshot to the editor. MainService and TopMainService set imagePath from the
 * STOP_SCREEN_SHOT broadcast and start this service; it opens CropScreenShotActivity on that file
 * and stops. ScreenshotSaver returns a path relative to external storage on API 29 and later
 * ("Pictures/Control Center/..."), and an absolute one below; the editor needs the file path.
 */
public class ScreenShotService extends Service {
    public static String imagePath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = imagePath.startsWith("/") ? imagePath
                : Environment.getExternalStorageDirectory() + "/" + imagePath;
        startActivity(new Intent(this, CropScreenShotActivity.class)
                .putExtra("SCREEN_SHOT_PATH", path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopSelf();
        return START_NOT_STICKY;
    }
}
