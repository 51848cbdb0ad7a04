/*
 * Restarts the overlay service after the device boots, but only when the app may draw overlays.
 * The saved top-right setting picks TopMainService over MainService. On Android M and later the
 * chosen service is scheduled as a job; on older versions it is started directly through
 * startServiceFor.
 */
package com.rendavo.controlcenterios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.TopMainService;

public class BootDeviceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) && MainActivity.canDrawOverlays(context)) {
                boolean isTopRight = false;
                // If the settings can't be loaded, isTopRight stays false, so the boot falls back
                // to MainService.
                try {
                    isTopRight = ControlCenterSettings.load().isTopRight();
                } catch (Exception e) {
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isTopRight) {
                        TopMainService.scheduleJob(context);
                    } else {
                        MainService.scheduleJob(context);
                    }

                } else {
                    startServiceFor(context, isTopRight);
                }
            }
        }
    }

    /**
     * Builds an explicit intent for the service that topRight picks and starts it at once.
     */
    private void startServiceFor(Context context, boolean topRight) {
        Intent serviceIntent = topRight ? new Intent(context, TopMainService.class) : new Intent(context, MainService.class);
        context.startService(serviceIntent);
    }
}
