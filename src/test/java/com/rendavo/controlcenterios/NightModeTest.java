/*
 * Drives night mode under Robolectric: the settings screen's switch and its temperature and
 * intensity bars, the NightModeService tint window, and the night tile and brightness-panel button
 * of TopMainService and MainService. The tests share state through the static
 * MainService.nightShiftOn flag, the saved ControlCenterSettings and Robolectric's record of
 * started intents, broadcasts and window-manager views. So setUp resets the settings and the flag
 * and grants overlay permission. Robolectric only records services started through startService.
 * startFilter takes that recorded intent, checks its target and builds NightModeService itself,
 * and overlay() then finds its window as the one added with FLAG_NOT_TOUCHABLE.
 */
package com.rendavo.controlcenterios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;

import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.activtities.NightModeSettingsActivity;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.NightMode;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.NightModeService;
import com.rendavo.controlcenterios.services.TopMainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;

/**
 * Night mode: the settings screen, the NightModeService filter overlay, and the night tile and
 * night-shift button of both overlay services.
 */
@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
    /**
     * The Robolectric application, used as the context for every intent, broadcast, string and
     * settings load.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Puts saved night mode back to its defaults, colour fb902e and intensity 60, which the
        // first colour checks of each test expect.
        new ControlCenterSettings().resetToDefaults(app);
        // The flag is static and so outlives a test; without this reset a value left by an earlier
        // test would leak into the next.
        MainService.nightShiftOn = false;
        // Lets NightModeService and the overlay services add windows; the permission test turns
        // this off again.
        ShadowSettings.setCanDrawOverlays(true);
    }

    // Job 1: MainActivity row rl_night_mode -> switch on/off, bars saved and sent to the filter, Reset.
    @Test
    public void settingsScreenSwitchesFilterAndBarsReachIt() {
        // Opening MainActivity can start activities or services by itself; drainStarted discards
        // them so that the next recorded start is the one the row click caused.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        drainStarted();
        main.findViewById(R.id.rl_night_mode).performClick();
        idle();
        // Robolectric only records the started intent, so the screen is built from that intent
        // once nextStarted has checked that it names NightModeSettingsActivity.
        NightModeSettingsActivity screen = Robolectric.buildActivity(NightModeSettingsActivity.class,
                nextStarted(NightModeSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity())).setup().get();
        Switch onOff = screen.findViewById(R.id.switch_turn_on);
        assertFalse(onOff.isChecked());

        // Turning the switch on sets the flag at once and starts NightModeService, whose recorded
        // intent startFilter then runs.
        onOff.performClick();
        assertTrue(MainService.nightShiftOn);
        startFilter(shadowOf(app).getNextStartedService());
        // The tint colour is the intensity as alpha byte ahead of the RGB hex: default intensity
        // 60 is 0x3c, so colour fb902e gives 0x3cfb902e.
        assertEquals(0x3cfb902e, overlayColor());

        ((SeekBar) screen.findViewById(R.id.seekBar_temperature)).setProgress(0);
        ((SeekBar) screen.findViewById(R.id.seekBar_intensity)).setProgress(150);
        // Temperature progress 0 selects colour fefd8c and intensity 150 becomes alpha 0x96. After
        // the looper runs, both the saved NightMode and the live tint (0x96fefd8c) must reflect
        // the bars.
        idle();
        NightMode saved = PreferencesStore.loadSettings(app).getNightMode();
        assertEquals("fefd8c", saved.getColor());
        assertEquals(150, saved.getIntensity());
        assertEquals(0x96fefd8c, overlayColor());

        // Reset rewrites the stored defaults and also resends them to the running tint, so its
        // colour returns to 0x3cfb902e.
        screen.findViewById(R.id.txt_reset).performClick();
        idle();
        saved = PreferencesStore.loadSettings(app).getNightMode();
        assertEquals("fb902e", saved.getColor());
        assertEquals(60, saved.getIntensity());
        assertEquals(0x3cfb902e, overlayColor());

        // Switching off removes the tint window and clears the flag. Switching on again must start
        // a fresh NightModeService, checked here only through its recorded intent.
        onOff.performClick();
        idle();
        assertNull(overlay());
        assertFalse(MainService.nightShiftOn);
        onOff.performClick();
        assertTrue(MainService.nightShiftOn);
        nextStarted(NightModeService.class.getName(), shadowOf(app).getNextStartedService());
    }

    // Job 2: the overlay as startService starts it; re-tint by NIGHT_MODE_VALUE and intensity; -1 ends it.
    @Test
    public void filterDrawsUntouchableTintAndRemovesItselfOnMinusOne() {
        // The flag is set as the switch would set it, and the service is started from a new intent
        // rather than from a recorded start.
        MainService.nightShiftOn = true;
        NightModeService filter = startFilter(new Intent(app, NightModeService.class));
        // The tint must fill the screen as an application overlay that takes neither touches nor
        // focus, so the screen beneath it stays usable.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertEquals(0x3cfb902e, overlayColor());

        NightMode mode = new NightMode();
        mode.setColor("fa6a10");
        mode.setIntensity(200);
        // A NIGHT_MODE_VALUE extra replaces both colour and intensity: intensity 200 is alpha
        // 0xc8, giving 0xc8fa6a10.
        app.sendBroadcast(nightIntent().putExtra("NIGHT_MODE_VALUE", mode));
        idle();
        assertEquals(0xc8fa6a10, overlayColor());
        // An int under the .ACTION_NIGHT_MODE key changes intensity only: 120 is 0x78, and colour
        // fa6a10 is kept.
        app.sendBroadcast(nightIntent().putExtra(".ACTION_NIGHT_MODE", 120));
        idle();
        assertEquals(0x78fa6a10, overlayColor());

        // The value -1 is the off signal: the service removes its window, clears the flag and
        // stops itself.
        app.sendBroadcast(nightIntent().putExtra(".ACTION_NIGHT_MODE", -1));
        idle();
        assertNull(overlay());
        assertFalse(MainService.nightShiftOn);
        assertTrue(shadowOf(filter).isStoppedBySelf());
    }

    // Without the overlay permission: NIGHT_MODE_NOT_START goes out while the flag is still on,
    // and the service waits for the -1 that answer brings to clear it.
    @Test
    public void filterWithoutOverlayPermissionAsksServicesToTurnOff() {
        // With no overlay permission the service adds no window and instead broadcasts
        // NIGHT_MODE_NOT_START on the app's .ACTION action.
        ShadowSettings.setCanDrawOverlays(false);
        MainService.nightShiftOn = true;
        startFilter(new Intent(app, NightModeService.class));
        assertNull(overlay());
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getString(R.string.package_app) + ".ACTION", sent.getAction());
        assertEquals("NIGHT_MODE_NOT_START", sent.getStringExtra(".ACTION"));
        // After the looper runs the flag is still set; the service does not clear it, and only the
        // -1 broadcast below does.
        idle();
        assertTrue(MainService.nightShiftOn);
        app.sendBroadcast(nightIntent().putExtra(".ACTION_NIGHT_MODE", -1));
        idle();
        assertFalse(MainService.nightShiftOn);
    }

    // Job 3: the night tile and the brightness panel's night-shift button in both overlay services
    // toggle the one filter (the open settings screen follows); a long press opens that screen.
    @Test
    public void nightTileAndPanelButtonOfBothServicesToggleTheFilter() {
        // One settings screen stays open across both service checks, so each check can confirm
        // that the switch follows the tile.
        Switch onOff = Robolectric.buildActivity(NightModeSettingsActivity.class, NightModeSettingsActivity.createIntent(app))
                .setup().get().findViewById(R.id.switch_turn_on);
        // TopMainService is checked with the top-right setting on and MainService with it off;
        // each service is destroyed before the next is built.
        checkNightControls(TopMainService.class, true, onOff);
        checkNightControls(MainService.class, false, onOff);
    }

    // Night shift on with no filter running to hear the -1 (stopped, or never up): the tiles and
    // the settings switch still turn it off.
    @Test
    public void nightShiftTurnsOffWithNoFilterRunning() {
        // Each service type is built with the flag already set, so its tile click has to clear
        // night shift without any NightModeService to hear a -1.
        for (Class<? extends JobService> type : Arrays.asList(TopMainService.class, MainService.class)) {
            ControlCenterSettings settings = ControlCenterSettings.load();
            settings.setTopRight(type == TopMainService.class);
            settings.save();
            MainService.nightShiftOn = true;
            ServiceController<? extends JobService> controller = Robolectric.buildService(type).create();
            idle();
            View tile = null;
            // Every added window is searched because the test does not know which one holds the
            // tile; the last match is kept.
            for (View v : windowManager().getViews()) {
                if (v.findViewById(R.id.rl_night_mode) != null) tile = v.findViewById(R.id.rl_night_mode);
            }
            tile.performClick();
            idle();
            assertFalse(MainService.nightShiftOn);
            assertFalse(tile.isSelected());
            // Destroying the service and idling removes its windows before the next type adds its
            // own.
            controller.destroy();
            idle();
        }
        MainService.nightShiftOn = true;
        Switch onOff = Robolectric.buildActivity(NightModeSettingsActivity.class, NightModeSettingsActivity.createIntent(app))
                .setup().get().findViewById(R.id.switch_turn_on);
        // The switch must clear the flag by itself here, since no running filter would answer with
        // a -1.
        onOff.setChecked(false);
        idle();
        assertFalse(MainService.nightShiftOn);
    }

    /**
     * Saves the topRight choice, builds the given overlay service and finds the window holding the
     * night tile. A tile click must then turn night shift on in four places: the flag, the tile,
     * the open settings switch and a running tint. The brightness panel's night-shift view must
     * turn it off in all four, and a long press must start NightModeSettingsActivity. The service
     * is destroyed at the end so the next call begins without its windows.
     */
    private void checkNightControls(Class<? extends JobService> type, boolean topRight, Switch onOff) {
        ControlCenterSettings settings = ControlCenterSettings.load();
        settings.setTopRight(topRight);
        settings.save();
        ServiceController<? extends JobService> controller = Robolectric.buildService(type).create();
        idle();
        // Drops the starts made while the service was created, so getNextStartedService below
        // returns the one caused by the tile.
        drainStarted();
        View root = null;
        for (View v : windowManager().getViews()) {
            if (v.findViewById(R.id.rl_night_mode) != null) root = v;
        }
        View tile = root.findViewById(R.id.rl_night_mode);

        tile.performClick();
        idle();
        assertTrue(MainService.nightShiftOn);
        assertTrue(tile.isSelected());
        assertTrue(onOff.isChecked());
        startFilter(shadowOf(app).getNextStartedService());
        assertNotNull(overlay());

        // A touch-down on the brightness seekbar opens the panel holding the night-shift view, and
        // that view must already show the on state the tile set.
        root.findViewById(R.id.seekbar_brightness).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        View nightShift = root.findViewById(R.id.imageView3);
        assertTrue(nightShift.isSelected());
        // Turning off from the panel has to reach the tint, the tile and the open settings switch
        // alike.
        nightShift.performClick();
        idle();
        assertFalse(MainService.nightShiftOn);
        assertNull(overlay());
        assertFalse(nightShift.isSelected());
        assertFalse(tile.isSelected());
        assertFalse(onOff.isChecked());

        tile.performLongClick();
        nextStarted(NightModeSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity());
        controller.destroy();
        idle();
    }

    /**
     * Fails if no start was recorded or if it targets another class; otherwise returns the intent
     * so callers can build the component from it.
     */
    private Intent nextStarted(String className, Intent intent) {
        assertNotNull(intent);
        assertEquals(className, intent.getComponent().getClassName());
        return intent;
    }

    /** Drops what the opening screen or service started on its own. */
    private void drainStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /**
     * Robolectric does not run services started through startService, so this creates the service
     * from the intent and delivers onStartCommand with flags 0 and start id 1.
     */
    private NightModeService startFilter(Intent intent) {
        nextStarted(NightModeService.class.getName(), intent);
        ServiceController<NightModeService> controller = Robolectric.buildService(NightModeService.class, intent);
        return controller.create().startCommand(0, 1).get();
    }

    /**
     * The night-mode action is the package_app string plus .ACTION_NIGHT_MODE, the action whose
     * broadcasts the tests see the tint respond to.
     */
    private Intent nightIntent() {
        return new Intent(app.getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
    }

    /** The filter's window: the one added as not touchable. */
    private View overlay() {
        // Returns the last untouchable window if there are several; null means no tint is shown,
        // which the off checks rely on.
        View found = null;
        for (View v : windowManager().getViews()) {
            if ((((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
                found = v;
            }
        }
        return found;
    }

    /**
     * The shadow exposes the views added through the window manager, which the tests scan for the
     * tint and the tiles.
     */
    private static ShadowWindowManagerImpl windowManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
    }

    private int overlayColor() {
        // Throws if there is no tint or its background is not a ColorDrawable, so callers use it
        // only while the filter is on.
        return ((ColorDrawable) overlay().getBackground()).getColor();
    }

    private static void idle() {
        // Advances the main looper 500 ms, running the posted tasks and delivered broadcasts that
        // fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
