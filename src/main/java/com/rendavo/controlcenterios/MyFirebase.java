/*
 * Handles push messages: a data message carrying a "restart" key restarts the overlay service. A
 * restart needs overlay permission, the turn-on setting and no active screen recorder in either
 * service. It then stops MainService, broadcasts a stop request, and brings back the service
 * chosen by the top-right setting. That service comes back as a scheduled job on M and later, or
 * by a direct start before that.
 */
package com.rendavo.controlcenterios;

import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.TopMainService;

import java.util.Map;

public class MyFirebase extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        // Only the key's presence matters; its value is never read.
        if( data.get("restart") != null ){
            restartServiceIfNeeded();
        }
    }

    private void restartServiceIfNeeded(){
        if( !MainActivity.canDrawOverlays(this)){
            return;
        }
        ControlCenterSettings settings = ControlCenterSettings.loadOrCreate(this);
        if( !settings.isTurnOn()){
            return;
        }
        // No restart while either service holds a screen recorder, so a recording is never cut.
        if (MainService.screenRecorder == null
                && TopMainService.screenRecorder == null) {
            stopMainService();
            boolean isTopRight = ControlCenterSettings.load().isTopRight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isTopRight) {
                    TopMainService.scheduleJob(this);
                } else {
                    MainService.scheduleJob(this);
                }
            } else {
                Intent serviceIntent = isTopRight ? new Intent(this, TopMainService.class) : new Intent(this, MainService.class);
                startService(serviceIntent);
            }

        }
    }

    private void stopMainService() {
        stopService(new Intent(this, MainService.class));
        sendStopBroadcast();
    }

    /**
     * The action is the package_app string plus ".ACTION", and the extra stored under ".ACTION"
     * names the stop request for receivers of that action.
     */
    private void sendStopBroadcast(){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getString(R.string.package_app) + ".ACTION");
        broadcastIntent.putExtra(".ACTION", "ACTION_STOP_JOB_SEVICE");
        sendBroadcast(broadcastIntent);
    }
}
