/*
 * Obtains screen-capture consent for a screenshot and rebroadcasts the result inside the app. It
 * first checks storage write permission, then asks the MediaProjectionManager for consent, then
 * sends the consent Intent as a broadcast, and finishes. The static startRequested flag gates the
 * flow: both factory methods set it, onCreate finishes at once when it is false, and onDestroy
 * clears it. As a result, only launches built through those factories reach the permission and
 * consent steps.
 */
package com.rendavo.controlcenterios.activtities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.controlcenterios.R;

public class ScreenShotActivity extends AppCompatActivity {

    private MediaProjectionManager projectionManager;
    /**
     * Shared by all instances; set by the factories before launch and cleared in onDestroy.
     */
    static boolean startRequested = false;

    public static Intent createScreenShotIntent(Context context) {
        Intent intent = new Intent(context, ScreenShotActivity.class);
        intent.putExtra(".ACTION", "START_SCREEN_SHOT");
        startRequested = true;
        return intent;
    }

    /**
     * Builds the same Intent as createScreenShotIntent and also sets startRequested.
     */
    public static Intent createStartScreenShotIntent(Context context) {
        Intent intent = new Intent(context, ScreenShotActivity.class);
        intent.putExtra(".ACTION", "START_SCREEN_SHOT");
        startRequested = true;
        return intent;
    }

    private void requestScreenCapture() {
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        // onActivityResult matches request code 59706 to recognise this consent result.
        startActivityForResult(intent, 59706);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 59706) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // Reuses the consent Intent as the broadcast so its projection data goes with it;
                // the action is package-prefixed, and setPackage limits delivery to this app.
                data.setAction(getString(R.string.package_app) + ".ACTION");
                data.setPackage(getPackageName());
                // Forwards the launch action and the result code, because getMediaProjection needs
                // both the result code and this Intent.
                data.putExtra(".ACTION", getIntent().getStringExtra(".ACTION"));
                data.putExtra("RESULT_CODE", resultCode);
                sendBroadcast(data);
            }
            // Finishes whether consent was given or refused.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (startRequested) {
            checkStoragePermission();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared so a later launch without a factory call finishes at once in onCreate.
        startRequested = false;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112 is the request code used in checkStoragePermission.
        if (112 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestScreenCapture();
            } else {
                // On denial the activity closes after 500 ms instead of at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
            }
        }
    }

    public void checkStoragePermission() {
        // Goes straight to capture consent only when write permission is already granted;
        // otherwise the grant result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            requestScreenCapture();
        }
    }
}
