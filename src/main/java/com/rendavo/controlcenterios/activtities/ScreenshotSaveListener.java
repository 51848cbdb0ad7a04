/*
 * Reacts to the photo editor's save result. On success it has the media scanner index the file at
 * the activity's screenshotPath as a PNG and also sends the media-scan broadcast for that file. It
 * then finishes the activity. On failure it shows a long toast and the activity stays open.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import com.rendavo.controlcenterios.R;

import ja.burhanrashid52.photoeditor.PhotoEditor;

import java.io.File;

class ScreenshotSaveListener implements PhotoEditor.OnSaveListener {

    final CropScreenShotActivity activity;

    ScreenshotSaveListener(CropScreenShotActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String path) {
        MediaScannerConnection.scanFile(this.activity,
                new String[]{this.activity.screenshotPath},
                new String[]{"image/png"},
                null);
        this.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(this.activity.screenshotPath))));
        this.activity.finish();
    }

    @Override
    public void onFailure(Exception e) {
        Toast.makeText(this.activity, this.activity.getString(R.string.fail_to_save_your_image), Toast.LENGTH_LONG).show();

    }
}
