/*
 * Runs the app under Robolectric from its launcher entry and follows it to the main screen. It
 * resolves the one MAIN/LAUNCHER activity in the app's own package and builds it from a
 * launcher-style intent. It then advances the main looper's simulated clock so the splash's timers
 * fire, checks that the splash finished and that MainActivity was the next start, and builds
 * MainActivity from that recorded intent. Native graphics mode lets snap render real pixels for
 * each PNG.
 */
package com.rendavo.controlcenterios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.rendavo.controlcenterios.activtities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start: opens the app as a phone's launcher does (the MAIN/LAUNCHER activity the manifest
 * declares), lets the splash run on its own timers into the next screen, and writes a PNG of each
 * screen that comes up to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherOpensSplashThenMainSettingsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own components, so only launcher entries
        // declared in its manifest are resolved.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one entry is required; with two, the test could not tell which one a phone would
        // show.
        assertEquals(1, found.size());
        // The resolved class is set on the intent and NEW_TASK is added, so the activity receives
        // the same kind of intent a launcher sends.
        launch.setClassName(app, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Class.forName with asSubclass turns the manifest name into an Activity class; setup
        // drives create, start and resume, so the splash posts its timers.
        Activity splash = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        snap(splash, "1-splash");
        // The paused main looper runs nothing until told to; six simulated seconds fire every
        // delayed runnable the splash posted within that span, including its hand-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(splash.isFinishing());

        // The splash's startActivity is only recorded by the shadow application, so MainActivity
        // is built here from the recorded intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        snap(main, "2-main");
        View list = main.findViewById(R.id.rl_custom);
        assertNotNull(list);
        // isShown needs the view and each of its ancestors to be visible and attached.
        assertTrue(list.isShown());
    }

    /**
     * Forces the decor view to a fixed 1080x2160 pixel frame, whatever the configured screen,
     * draws it into an ARGB bitmap and writes name.png; measure and layout must both run before
     * draw, or the views have zero size.
     */
    private static void snap(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2160);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored, so an existing directory is fine and later runs
        // overwrite the same files.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
