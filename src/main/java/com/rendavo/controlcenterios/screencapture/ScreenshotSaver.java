/*
 * Stores image bytes as a picture in shared storage and maps saved paths back to Uris. On API 29
 * and later, saveScreenshot inserts a MediaStore row under Pictures/Control Center and streams the
 * bytes to it. On older versions it makes a "Control Center" folder in the external storage root,
 * writes a file there and asks the media scanner to index it. It returns a relative path, an
 * absolute path, or "" on failure, and getContentUri accepts the path form that matches the API
 * level.
 */
package com.rendavo.controlcenterios.screencapture;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rendavo.controlcenterios.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenshotSaver {
    private Context context;

    public ScreenshotSaver(Context context) {
        this.context = context;
    }

    /**
     * Used by createScreenshotFile and ensureDirectory, which run only on the pre-29 path.
     */
    public static String getScreenshotDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/Control Center";
    }

    private File createScreenshotFile() {
        File directory = new File(getScreenshotDirectory());
        return new File(directory.getPath() + File.separator + generateFileName());
    }

    /**
     * Names are "ControlCenter_" plus day, month, year, "_", hours, minutes, seconds and
     * milliseconds, then ".jpg", taken from the current time.
     */
    public String generateFileName() {
        // Milliseconds in the pattern keep two saves within one second apart.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmssSSS");
        return "ControlCenter_" + dateFormat.format(new Date()) + ".jpg";
    }

    public static Uri getContentUri(Context context, String imagePath) {
        // On API 29 and later the content URI is looked up by display name, and only the first
        // match is used. null is returned when there is no match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Images.Media.DISPLAY_NAME + "=?";
            // The row is found by its display name, so only the part after the last "/" is needed;
            // for a path returned by saveScreenshot, that is the generated file name.
            String imageName = getFileName(imagePath);
            Cursor cursor = context.getContentResolver().query(uri, new String[]{BaseColumns._ID,
                    MediaStore.Images.Media.DISPLAY_NAME}, selection, new String[]{imageName}, null);
            if (cursor != null && cursor.moveToNext()) {
                @SuppressLint("Range") int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cursor.close();
                return ContentUris.withAppendedId(baseUri, id);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".fileprovider". FileProvider throws
            // IllegalArgumentException if no provider with that authority covers the file.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(imagePath));
        } else {
            return Uri.fromFile(new File(imagePath));
        }
    }

    /**
     * With no "/" in the path, lastIndexOf gives -1 and the whole string is returned.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * mkdir creates only the last folder, so its parent must exist. On failure a toast is shown,
     * the write that follows fails, and saveScreenshot returns "".
     */
    public void ensureDirectory() {
        File projectDirectory = new File(ScreenshotSaver.getScreenshotDirectory());
        if (!projectDirectory.exists()) {
            if (!projectDirectory.mkdir()) {
                Toast.makeText(context, context.getString(R.string.folder_cant_be_created), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns "Pictures/Control Center/<name>" on API 29 and later, the file's absolute path
     * before that, and "" whenever writing fails.
     */
    public String saveScreenshot(byte[] image, ContentResolver resolver) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues contentValues = new ContentValues();
                String imageName = generateFileName();
                String relativeLocation = Environment.DIRECTORY_PICTURES
                        + File.separator + "Control Center";
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation);
                // insert may return null, in which case the exception is caught below and "" is
                // returned. A failed write removes the row it inserted.
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                    outputStream.write(image);
                    outputStream.flush();
                } catch (IOException e) {
                    resolver.delete(imageUri, null, null);
                    throw e;
                }
                return relativeLocation + File.separator + imageName;
            } else {
                ScreenshotSaver screenshotSaver = new ScreenshotSaver(context);
                screenshotSaver.ensureDirectory();
                File destination = screenshotSaver.createScreenshotFile();
                try {
                    try (FileOutputStream out = new FileOutputStream(destination)) {
                        out.write(image);
                        out.flush();
                        // sync pushes the bytes to storage before the media scanner reads the
                        // file.
                        out.getFD().sync();
                    }
                    // The scan runs only after the stream is closed, so the scanner sees the
                    // complete file.
                    scanMedia(destination);
                    return destination.getAbsolutePath();
                } catch (IOException e) {
                    // A partly written file is not left behind.
                    destination.delete();
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Requests indexing twice, by broadcast and through MediaScannerConnection; the scan callback
     * does nothing.
     */
    private void scanMedia(File screenshotFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(screenshotFile.getAbsolutePath()));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);

        MediaScannerConnection.scanFile(context, new String[]{screenshotFile.getAbsolutePath()}, null,
                (path, uri) -> {

                });
    }
}
