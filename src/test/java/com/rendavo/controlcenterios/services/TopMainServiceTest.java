package com.rendavo.controlcenterios.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rendavo.controlcenterios.activtities.ShowActivity;
import com.rendavo.controlcenterios.activtities.SplashActivity;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TopMainServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferencesStore.putValue("SAVED_DATA", "");
        TopMainService.serviceRunning = false;
        TopMainService.screenRecorder = null;
        MainService.nightShiftOn = false;
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the job that scheduleJob put in the JobScheduler, as the system would. */
    private TopMainService runScheduledJob() {
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertNotNull(job);
        assertEquals(TopMainService.class.getName(), job.getService().getClassName());
        TopMainService service = Robolectric.buildService(TopMainService.class).create().get();
        idle(500);
        return service;
    }

    private TopMainService start() {
        TopMainService.scheduleJob(app);
        return runScheduledJob();
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, fromY, 0));
        idle(20);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, toY, 0));
        idle(20);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, toY, 0));
    }

    @Test
    public void showActivitySchedulesJobThatAddsTriggerStripAndNotification() throws Exception {
        Robolectric.buildActivity(ShowActivity.class).create();
        TopMainService service = runScheduledJob();

        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) service.rootView.getLayoutParams();
        int bar = QuickToggles.getStatusBarHeight(app);
        assertEquals(6 * bar, lp.height);
        assertEquals((int) (bar * 0.5f), lp.width);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        System.out.println("screen " + service.screenWidth + "x" + service.screenHeight + " bar " + bar);

        Notification n = shadowOf(service).getLastForegroundNotification();
        n.actions[0].actionIntent.send();
        idle(100);
        assertEquals(View.GONE, service.rootView.getVisibility());
        assertEquals("Open", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
        n.actions[1].actionIntent.send();
        idle(100);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
