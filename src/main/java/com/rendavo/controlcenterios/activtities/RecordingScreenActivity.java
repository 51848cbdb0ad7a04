/*
 * Obtains screen-capture consent for a recording and passes it on by broadcast. Launches count
 * only when built by createBottomIntent or createTopRightIntent, which raise the static
 * startRequested flag. onCreate then asks for write-storage access, then audio recording, then the
 * capture prompt, finishing on any refusal. An approved result is broadcast on the package's
 * ACTION action with the position extra from the launch intent.
 */
package com.rendavo.controlcenterios.activtities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.controlcenterios.R;

public class RecordingScreenActivity extends AppCompatActivity {
    private static String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Static so the factory methods can set it before the activity exists; onDestroy clears it, so
     * a launch from any other intent finishes at once.
     */
    static boolean startRequested = false;
    private MediaProjectionManager projectionManager;

    public static Intent createBottomIntent(Context context) {
        Intent i = new Intent(context, RecordingScreenActivity.class);
        i.putExtra(".ACTION", "START_RECORD_SCREEN_BOTTOM");
        startRequested = true;
        return i;
    }

    public static Intent createTopRightIntent(Context context) {
        Intent i = new Intent(context, RecordingScreenActivity.class);
        i.putExtra(".ACTION", "START_RECORD_SCREEN_TOP_RIGHT");
        startRequested = true;
        return i;
    }

    private void startScreenCapture() {
        projectionManager = (MediaProjectionManager) getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
        // 1234 ties this request to its branch in onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 1234);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1234 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String action = getIntent().getStringExtra(".ACTION");
                // The system's result intent is itself reused as the broadcast, so whatever the
                // system put in it travels along; setPackage limits delivery to this app.
                data.setAction(getString(R.string.package_app) + ".ACTION");
                data.setPackage(getPackageName());
                // The launch position and result code are added so the receiver gets them
                // alongside the capture data.
                data.putExtra(".ACTION", action);
                data.putExtra("RESULT_CODE", resultCode);
                sendBroadcast(data);
            }
            // Finishing happens on approval and refusal alike.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (startRequested) {
            checkPermissionsAndStart();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        startRequested = false;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write access granted: checkPermissionsAndStart runs again and moves on to
                    // the audio check.
                    checkPermissionsAndStart();
                } else {
                    finish();
                }
                break;
            }
            case 121: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Audio granted here means write access was already held, since request 121 is
                    // only sent after that check passes.
                    startScreenCapture();
                } else {
                    finish();
                }
                break;
            }

        }
    }

    public void checkPermissionsAndStart() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112);
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        121);
            } else {
                startScreenCapture();
            }
        }
    }
}
