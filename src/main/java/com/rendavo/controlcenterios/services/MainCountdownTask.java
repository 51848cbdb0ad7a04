package com.rendavo.controlcenterios.services;

import android.content.Intent;

import com.rendavo.controlcenterios.activtities.RecordingScreenActivity;

/**
 * One tick of the 3-2-1 record countdown, posted every second on countdownHandler. It shows the
 * seconds left on the record tile; at zero it hides the panel and opens the recording consent
 * screen. A tap on the tile clears recordCountdownActive, which ends the countdown.
 */
final class MainCountdownTask implements Runnable {
    private final MainService service;

    MainCountdownTask(MainService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.recordCountdownActive) return;
        service.countdownSeconds--;
        if (service.countdownSeconds > 0) {
            service.recordTimerText.setText(String.valueOf(service.countdownSeconds));
            service.countdownHandler.postDelayed(this, 1000);
        } else {
            service.recordCountdownActive = false;
            service.hidePanel();
            service.startActivity(RecordingScreenActivity.createBottomIntent(service).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}
