/*
 * Lets the user choose which installed app backs the camera, note, calculator and music shortcuts.
 * onCreate loads the shared ControlCenterSettings and shows each saved choice's icon through
 * setIcon. It then registers row listeners that open a FavoriteAppsDialog. A selection updates the
 * icon, saves settings and broadcasts DEFAULT_APPLICATION. An intent action built by
 * createActionIntent opens the matching picker straight away, and the QR-code install prompt is
 * hidden when that package is already present.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.FavoriteAppsDialog;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.AppShortcuts;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

public class DefaultApplicationActivity extends AppCompatActivity {
    ControlCenterSettings settings;
    private QuickToggles packageHelper;
    private AppShortcuts iconLoader;
    ImageView cameraIcon;
    ImageView noteIcon;
    ImageView calculatorIcon;
    ImageView musicIcon;

    public static Intent createIntent(Context context) {
        return new Intent(context, DefaultApplicationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_application);
        // The icon loader must exist before the setIcon calls below, which use it for every
        // non-empty saved name.
        iconLoader = new AppShortcuts(this);
        settings = ControlCenterSettings.load();
        cameraIcon = findViewById(R.id.img_camera);
        noteIcon = findViewById(R.id.img_note);
        calculatorIcon = findViewById(R.id.img_calculator);
        musicIcon = findViewById(R.id.img_music);

        setIcon(cameraIcon, settings.getCameraApplication());
        setIcon(noteIcon, settings.getNoteApplication());
        setIcon(calculatorIcon, settings.getCalculatorApplication());
        setIcon(musicIcon, settings.getMediaApplication());

        packageHelper = new QuickToggles(this);

        setupClickListeners();

        // When the QR-code package is installed, both its description and its install link are
        // hidden; otherwise they stay as laid out.
        if (packageHelper.isPackageInstalled(getString(R.string.package_qr_code), getPackageManager())) {
            findViewById(R.id.txt_des_qr_code).setVisibility(View.GONE);
            findViewById(R.id.txt_install_qr_code).setVisibility(View.GONE);
        }

        // This runs after setupClickListeners because performClick only opens a picker once the
        // row listener is registered. A missing or empty action, or any action other than the four
        // handled, leaves the screen idle.
        String action = getIntent().getAction();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "CAMERA":
                    findViewById(R.id.txt_camera).performClick();
                    break;
                case "CALCULATOR":
                    findViewById(R.id.txt_calculator).performClick();
                    break;
                case "MUSIC":
                    findViewById(R.id.txt_music).performClick();
                    break;
                case "NOTE":
                    findViewById(R.id.txt_note).performClick();
                    break;
            }
        }
    }

    /**
     * Builds an intent whose action, for example "MUSIC", makes onCreate open the music picker
     * immediately; the string must match one of the four switch cases exactly.
     */
    public static Intent createActionIntent(Context context, String action) {
        Intent i = new Intent(context, DefaultApplicationActivity.class);
        i.setAction(action);
        return i;
    }

    private void setupClickListeners() {
        findViewById(R.id.img_back).setOnClickListener(view1 -> {
            onBackPressed();
        });
        findViewById(R.id.txt_camera).setOnClickListener(view -> {
            // Each row builds a fresh dialog with its own title and keyword list and excludes
            // system apps; the other three rows repeat this pattern with a different icon and
            // settings field.
            FavoriteAppsDialog df = new FavoriteAppsDialog(this, getString(R.string.camera),
                    new String[]{"cam", "beau", "selfie"});
            df.setIncludeSystemApps(false);
            // The selected entry's title becomes the stored name and is also passed to getAppIcon,
            // so the icon on screen, the saved value and the broadcast all agree.
            df.setListener(status -> {
                df.dismiss();
                String name = status.getTitle();
                setIcon(cameraIcon, name);
                settings.setCameraApplication(name);
                settings.save();
                broadcastAction("DEFAULT_APPLICATION");
            });
            df.show();
        });
        findViewById(R.id.txt_note).setOnClickListener(view -> {

            FavoriteAppsDialog df = new FavoriteAppsDialog(this, getString(R.string.note),
                    new String[]{"note"});
            df.setIncludeSystemApps(false);
            df.setListener(status -> {
                df.dismiss();
                String name = status.getTitle();
                setIcon(noteIcon, name);
                settings.setNoteApplication(name);
                settings.save();
                broadcastAction("DEFAULT_APPLICATION");
            });
            df.show();
        });
        findViewById(R.id.txt_calculator).setOnClickListener(view -> {

            FavoriteAppsDialog df = new FavoriteAppsDialog(this, getString(R.string.calculator),
                    new String[]{"cal"});
            df.setIncludeSystemApps(false);
            df.setListener(status -> {
                df.dismiss();
                String name = status.getTitle();
                setIcon(calculatorIcon, name);
                settings.setCalculatorApplication(name);
                settings.save();
                broadcastAction("DEFAULT_APPLICATION");
            });
            df.show();
        });
        findViewById(R.id.txt_music).setOnClickListener(view -> {

            FavoriteAppsDialog df = new FavoriteAppsDialog(this, getString(R.string.music_player),
                    new String[]{"music", "mp3"});
            df.setIncludeSystemApps(false);
            df.setListener(status -> {
                df.dismiss();
                String name = status.getTitle();
                setIcon(musicIcon, name);
                settings.setMediaApplication(name);
                settings.save();
                broadcastAction("DEFAULT_APPLICATION");
            });
            df.show();
        });
        findViewById(R.id.txt_install_qr_code).setOnClickListener(view -> {

            packageHelper.openQrCodeStore();
        });

    }

    /**
     * Other components receive the update as an intent whose action is the app's package string
     * plus ".ACTION", with the specific event carried in the ".ACTION" extra.
     */
    private void broadcastAction(String action) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(getString(R.string.package_app) + ".ACTION");
        updateIntent.putExtra(".ACTION", action);
        sendBroadcast(updateIntent);
    }

    /**
     * An empty or null name hides the view instead of showing a blank image. Any other name makes
     * it visible again, which matters when a row goes from unset to set.
     */
    private void setIcon(ImageView imageView, String appName) {
        if (TextUtils.isEmpty(appName)) {
            imageView.setVisibility(View.GONE);
            return;
        }
        Drawable icon = iconLoader.getAppIcon(appName);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(icon);
    }
}
