/*
 * Turns the control center on, makes sure one of its overlay services is running, and asks it to
 * show itself by broadcasting ACTION_SHOW before finishing. If either service is already running,
 * the broadcast goes out at once. Otherwise, with overlay permission, it starts TopMainService or
 * MainService according to isTopRight and broadcasts 1000 ms after the start request. Without
 * overlay permission it opens MainActivity instead.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.TopMainService;

public class ShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ControlCenterSettings controlCenterSettings = ControlCenterSettings.loadOrCreate(this);
        if (!controlCenterSettings.isTurnOn()) {
            controlCenterSettings.setTurnOn(true);
        }
        // Saves unconditionally, so a freshly created settings object is persisted even when it
        // was already on.
        controlCenterSettings.save();

        if (!MainService.serviceRunning && !TopMainService.serviceRunning) {
            if (MainActivity.canDrawOverlays(this)) {
                // From API 23 the services are started through their scheduleJob helpers; older
                // versions call startService directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Picks the service position from settings read again with load(), not from
                    // controlCenterSettings.
                    ControlCenterSettings storedSettings = ControlCenterSettings.load();
                    if (storedSettings.isTopRight()) {
                        TopMainService.scheduleJob(this);
                    } else {
                        MainService.scheduleJob(this);
                    }

                } else {
                    ControlCenterSettings storedSettings = ControlCenterSettings.load();
                    if (storedSettings.isTopRight()) {
                        startService(new Intent(this, TopMainService.class));
                    } else {
                        startService(new Intent(this, MainService.class));
                    }
                }

                // The activity stays open for this delay and finishes only after the broadcast is
                // sent.
                new Handler().postDelayed(() -> {
                    Intent intent = new Intent();
                    intent.setAction(getString(R.string.package_app) + ".ACTION");
                    intent.putExtra(".ACTION", "ACTION_SHOW");
                    sendBroadcast(intent);
                    finish();
                }, 1000);


            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }


        } else {
            // A service that is already running gets the show request with no delay.
            Intent intent = new Intent();
            intent.setAction(getString(R.string.package_app) + ".ACTION");
            intent.putExtra(".ACTION", "ACTION_SHOW");
            sendBroadcast(intent);
            finish();
        }
    }
}
