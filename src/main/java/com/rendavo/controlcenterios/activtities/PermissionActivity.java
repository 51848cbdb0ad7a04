/*
 * Asks for the single runtime permission named in the PERMISSION extra and reports a grant by
 * broadcasting PERMISSON_GRANTED on the package's ACTION action. It finishes at once when the
 * permission is already held, otherwise after the user answers, granted or not; a refusal sends
 * nothing.
 */
package com.rendavo.controlcenterios.activtities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.controlcenterios.R;

public class PermissionActivity extends Activity {


    String permission;

    public static Intent createIntent(Context context, String permission) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("PERMISSION", permission);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent not built by createIntent carries no extra, leaving permission null when it is
        // requested.
        permission = getIntent().getStringExtra("PERMISSION");
        requestPermission(permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 10111 matches the code requestPermission sends; only the first result is read
            // because a single permission is asked.
            case 10111: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    notifyPermissionGranted();
                    finish();

                } else {
                    finish();
                }
                break;
            }
        }
    }

    public void requestPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 10111);
        } else {
            notifyPermissionGranted();
            finish();
        }
    }

    private void notifyPermissionGranted() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", "PERMISSON_GRANTED");
        sendBroadcast(intent);
    }
}
