package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.controlcenterios.R;

/**
 * About screen: the app's name and version.
 */
public class AuthorActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AuthorActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author);
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txt_version)).setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
