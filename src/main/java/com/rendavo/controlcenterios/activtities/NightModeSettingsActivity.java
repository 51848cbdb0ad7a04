/*
 * Lets the user switch a night filter on and off and set its color and intensity, storing each
 * change through PreferencesStore and broadcasting it on the package's ACTION_NIGHT_MODE action.
 * MainService.nightShiftOn records whether the filter is on: switching on starts NightModeService,
 * switching off broadcasts -1. The same action comes back into updateReceiver, which moves the
 * switch or intensity bar to match; suppressUpdates is raised meanwhile, so listeners fired by
 * those widget changes store values but broadcast nothing.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.NightMode;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.NightModeService;

public class NightModeSettingsActivity extends AppCompatActivity {
    Switch nightModeSwitch;
    SeekBar temperatureBar;
    SeekBar intensityBar;
    BroadcastReceiver updateReceiver;
    /**
     * Twelve color values, one per temperature step; the bar's maximum of 11 keeps progress a
     * valid index, and a saved color maps back through findTemperatureIndex.
     */
    String[] hexColors = new String[]{"fefd8c", "fdf07b", "fde774", "fcd05e", "fcc252", "fcb548", "fba840", "fb9c36", "fb902e", "fb8121", "fa6a10", "fa700b"};
    boolean suppressUpdates = false;

    private void resetSettings() {
        ControlCenterSettings settings = PreferencesStore.loadSettings(this);
        // Moving the bars below fires their change listeners whenever a value differs, and each
        // listener stores the value it receives.
        settings.getNightMode().reset();

        temperatureBar.setProgress(findTemperatureIndex(settings.getNightMode().getColor()));
        intensityBar.setProgress(settings.getNightMode().getIntensity());
        if (suppressUpdates) return;
        broadcastConfig(settings.getNightMode());
    }

    private void sendUpdateBroadcast() {
        Intent intent = new Intent();
        // Asks listeners on the package's general ACTION action to reload night mode; sent only
        // from the intensity listener while the filter is on.
        intent.setAction(getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", "UPDATE_NIGHT_MODE");
        sendBroadcast(intent);
    }

    private void toggleNightMode() {
        Intent intent = new Intent(this, NightModeService.class);
        // The flag flips right after the start or the -1 broadcast, so intensity changes made next
        // see the new state.
        if (!MainService.nightShiftOn) {
            startService(intent);
            MainService.nightShiftOn = true;
        } else {
            // -1 is the off signal; this activity's own receiver gets it too and unchecks the
            // switch with updates suppressed.
            broadcastIntensity(-1);
            MainService.nightShiftOn = false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_mode);

        ControlCenterSettings controlCenterSettings = PreferencesStore.loadSettings(NightModeSettingsActivity.this);

        nightModeSwitch = findViewById(R.id.switch_turn_on);
        temperatureBar = findViewById(R.id.seekBar_temperature);
        intensityBar = findViewById(R.id.seekBar_intensity);

        temperatureBar.setMax(11);
        temperatureBar.setProgress(findTemperatureIndex(controlCenterSettings.getNightMode().getColor()));
        intensityBar.setMax(220);
        intensityBar.setProgress(controlCenterSettings.getNightMode().getIntensity());
        // The switch is set before its listener is attached, so showing the current state does not
        // toggle the filter.
        nightModeSwitch.setChecked(MainService.nightShiftOn);

        nightModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (suppressUpdates) return;
            toggleNightMode();
        });

        temperatureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ControlCenterSettings controlCenterSettings = PreferencesStore.loadSettings(NightModeSettingsActivity.this);
                // The color is stored even while suppressUpdates is set, and only the broadcast is
                // skipped; unlike intensity, color is broadcast whether or not the filter is on.
                controlCenterSettings.getNightMode().setColor(hexColors[progress]);
                PreferencesStore.saveSettings(controlCenterSettings, NightModeSettingsActivity.this);
                if (suppressUpdates) return;
                broadcastConfig(controlCenterSettings.getNightMode());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ControlCenterSettings controlCenterSettings = PreferencesStore.loadSettings(NightModeSettingsActivity.this);
                controlCenterSettings.getNightMode().setIntensity(progress);
                PreferencesStore.saveSettings(controlCenterSettings, NightModeSettingsActivity.this);
                if (suppressUpdates) return;
                // Intensity changes reach the filter only while it is on, as an UPDATE_NIGHT_MODE
                // request plus the full configuration.
                if (MainService.nightShiftOn) {
                    sendUpdateBroadcast();
                    broadcastConfig(controlCenterSettings.getNightMode());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.txt_reset).setOnClickListener(v -> {
            resetSettings();
        });

        findViewById(R.id.img_back).setOnClickListener(v -> {
            finish();
        });

        updateReceiver = createReceiver();
        registerReceiver(updateReceiver, new IntentFilter(getString(R.string.package_app) + ".ACTION_NIGHT_MODE"));

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    private int findTemperatureIndex(String color) {
        for (int i = 0; i < hexColors.length; i++) {
            if (hexColors[i].equals(color)) {
                return i;
            }
        }
        // Unknown or null colors fall back to index 0; "fcd05e", for example, gives 3.
        return 0;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, NightModeSettingsActivity.class);
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                suppressUpdates = true;
                // The int extra picks the update: 0, which a configuration-only broadcast also
                // yields by lacking the extra, changes nothing; -1 unchecks the switch; -2 checks
                // it; any other value becomes the intensity bar's progress.
                int value = intent.getIntExtra(".ACTION_NIGHT_MODE", 0);
                if (value == 0) {

                } else if (value == -1) {
                    nightModeSwitch.setChecked(false);
                    // Each early return must lower suppressUpdates itself, or later user changes
                    // would be stored but never broadcast.
                    suppressUpdates = false;
                    return;
                } else if (value == -2) {
                    nightModeSwitch.setChecked(true);
                    suppressUpdates = false;
                    return;
                } else {
                    intensityBar.setProgress(value);
                }
                suppressUpdates = false;
            }
        };
    }

    private void broadcastIntensity(int intensity) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        intent.putExtra(".ACTION_NIGHT_MODE", intensity);
        sendBroadcast(intent);
    }

    private void broadcastConfig(NightMode mode) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        // The whole NightMode goes in one extra, so putExtra accepts it only as a Parcelable or
        // Serializable.
        intent.putExtra("NIGHT_MODE_VALUE", mode);
        sendBroadcast(intent);
    }
}
