/*
 * Robolectric tests drive the screenshot flow from the overlay tile to the saved, edited file. The
 * consent activity's result is broadcast as START_SCREEN_SHOT, ScreenCapture opens a virtual
 * display and saves one PNG frame through a fake MediaStore, a STOP_SCREEN_SHOT broadcast starts
 * ScreenShotService, and the editor draws, adds text and overwrites the file. Every test shares
 * the application, the action string built in setUp, and Robolectric's records of broadcasts,
 * started activities and started services, which the helpers read newest-first or queue-first.
 * Time moves through idle, which advances the main looper's clock, and waitFor, which also sleeps
 * so background capture and save threads can finish.
 */
package com.rendavo.controlcenterios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rendavo.controlcenterios.activtities.CropScreenShotActivity;
import com.rendavo.controlcenterios.activtities.ScreenShotActivity;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.ScreenCapture;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.ScreenShotService;
import com.rendavo.controlcenterios.services.TopMainService;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import top.defaults.colorpicker.ColorPickerView;

/**
 * Screenshot: the tile's consent step, the capture of one frame and its save, the hand-off to the
 * editor through ScreenShotService, and the editor with its brush and text dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    Application app;
    /**
     * Broadcast action shared by both directions of the flow: the package_app string plus
     * ".ACTION"; the actual command travels in the ".ACTION" extra.
     */
    String action;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        action = app.getString(R.string.package_app) + ".ACTION";
        // Overlay drawing and storage writing are granted by default; single tests deny storage
        // afterwards to reach the refusal and failure paths.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // Job 1: tile -> ScreenShotActivity -> consent -> START_SCREEN_SHOT reaches the service, which
    // opens a virtual display for the capture.
    @Test
    public void tileAsksConsentAndServiceStartsCapture() {
        startOverlay(true, TopMainService.class);
        // The tile lives in an overlay window added through the WindowManager, not in an activity,
        // so it is searched among the window manager's root views.
        findInWindows(R.id.rl_screen_shot).performClick();
        // Gives delayed posts on the main looper 400 ms of clock time before the started activity
        // is read.
        idle(400);
        Intent next = nextStarted(ScreenShotActivity.class, shadowOf(app).getNextStartedActivity());
        ScreenShotActivity step = Robolectric.buildActivity(ScreenShotActivity.class, next).setup().get();
        // The step activity asks for consent with startActivityForResult; only the request code is
        // checked.
        ShadowActivity.IntentForResult ask = shadowOf(step).getNextStartedActivityForResult();
        assertEquals(59706, ask.requestCode);

        // Feeding the system-like consent data makes the step finish and broadcast
        // START_SCREEN_SHOT with the result code.
        shadowOf(step).receiveResult(ask.intent, Activity.RESULT_OK, consent());
        assertTrue(step.isFinishing());
        Intent sent = lastBroadcast();
        assertEquals(action, sent.getAction());
        assertEquals("START_SCREEN_SHOT", sent.getStringExtra(".ACTION"));
        assertEquals(Activity.RESULT_OK, sent.getIntExtra("RESULT_CODE", 0));
        idle(300);
        // A display named "andshooter" only exists while a capture is running, so its presence
        // shows the service started one.
        assertNotNull(captureDisplay());
    }

    // Job 2: ScreenCapture as the services drive it opens a virtual display of screen size on the
    // ScreenshotReader. Robolectric's native ImageReader stalls when a frame is acquired on the
    // listener's thread, so the test hands on the PNG frame the reader would; the first frame goes
    // to MediaStore, the projection ends, a later frame is not saved, STOP_SCREEN_SHOT has the path.
    @Test
    public void oneFrameIsSavedAndAnnounced() throws Exception {
        // Registered under the MediaStore authority so the saver's insert and openFile calls land
        // in FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ScreenCapture capture = new ScreenCapture(app);
        capture.setMediaProjection(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, consent()));
        capture.setWindowManager(wm);
        capture.setHandler(new Handler());
        // The virtual display must match the default display's width and height, checked right
        // below.
        capture.startCapture();
        Display display = wm.getDefaultDisplay();
        assertEquals(display.getWidth(), captureDisplay().getWidth());
        assertEquals(display.getHeight(), captureDisplay().getHeight());

        // Test frame: all blue with a 20 by 20 red square at the top-left, so position survives
        // the save; PNG at quality 100 keeps the pixels exact.
        Bitmap frame = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(frame).drawRect(0, 0, 20, 20, red);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The first frame is handed on as the reader would; the display is gone right after this
        // call returns, so the projection ends synchronously.
        capture.saveScreenshot(png.toByteArray());
        assertNull(captureDisplay());
        // The STOP_SCREEN_SHOT broadcast comes from the background save, so the test polls for it.
        waitFor(() -> lastBroadcast() != null);
        // A second frame after the first must be dropped: after 300 ms the broadcast count is
        // still one.
        capture.saveScreenshot(png.toByteArray());
        Thread.sleep(300);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        Intent stop = lastBroadcast();
        assertEquals(action, stop.getAction());
        assertEquals("STOP_SCREEN_SHOT", stop.getStringExtra(".ACTION"));
        String path = stop.getStringExtra("SCREEN_SHOT_PATH");
        // Expected shape: a relative path under Pictures/Control Center, 8 digits, underscore, 9
        // digits, .jpg.
        assertTrue(path, path.matches("Pictures/Control Center/ControlCenter_\\d{8}_\\d{9}\\.jpg"));
        // FakeMediaStore wrote the row to RELATIVE_PATH/DISPLAY_NAME on external storage, so the
        // same path resolves the file.
        Bitmap saved = decode(new File(Environment.getExternalStorageDirectory(), path));
        assertEquals(display.getWidth(), saved.getWidth());
        // (5, 5) lies inside the red square; a point 5 px in from the bottom-right corner lies in
        // the blue area.
        assertEquals(Color.RED, saved.getPixel(5, 5));
        assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() - 5, saved.getHeight() - 5));
    }

    // Job 3: STOP_SCREEN_SHOT with the saver's Q+ relative path -> ScreenShotService -> the editor
    // on the absolute file path.
    @Test
    public void savedPathIsHandedToEditor() {
        // MainService with topRight false; startOverlay drains earlier starts so the next reads
        // show only what this broadcast causes.
        startOverlay(false, MainService.class);
        app.sendBroadcast(new Intent(action).putExtra(".ACTION", "STOP_SCREEN_SHOT")
                .putExtra("SCREEN_SHOT_PATH", "Pictures/Control Center/ControlCenter_01012024_10305.jpg"));
        idle(100);
        Intent start = nextStarted(ScreenShotService.class, shadowOf(app).getNextStartedService());
        // The service turns the relative path into an absolute one: "Pictures/…jpg" becomes
        // external storage dir + "/" + "Pictures/…jpg", as asserted below.
        Service service = Robolectric.buildService(ScreenShotService.class, start).create().startCommand(0, 1).get();
        Intent editor = nextStarted(CropScreenShotActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(Environment.getExternalStorageDirectory() + "/Pictures/Control Center/ControlCenter_01012024_10305.jpg",
                editor.getStringExtra("SCREEN_SHOT_PATH"));
        // FLAG_ACTIVITY_NEW_TASK is required because the editor is started from a service context,
        // not an activity.
        assertTrue((editor.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // Below Q the saver returns an absolute path, which reaches the editor unchanged.
    @Test
    public void absolutePathReachesEditorUnchanged() {
        // imagePath is a static field the service reads when started, so setting it directly skips
        // the broadcast.
        ScreenShotService.imagePath = "/sdcard/Control Center/ControlCenter_01012024_10305.jpg";
        Robolectric.buildService(ScreenShotService.class).create().startCommand(0, 1);
        Intent editor = nextStarted(CropScreenShotActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(ScreenShotService.imagePath, editor.getStringExtra("SCREEN_SHOT_PATH"));
    }

    // Refused storage or refused consent closes the invisible step and sends nothing.
    @Test
    public void refusalsCloseTheStepWithoutBroadcast() {
        ScreenShotActivity step = Robolectric.buildActivity(ScreenShotActivity.class,
                ScreenShotActivity.createStartScreenShotIntent(app)).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(step).getNextStartedActivityForResult();
        // A cancelled consent with null data must still finish the step.
        shadowOf(step).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(step.isFinishing());

        // Without storage permission the step asks for it first; Robolectric records that request
        // as a started-for-result intent.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        step = Robolectric.buildActivity(ScreenShotActivity.class,
                ScreenShotActivity.createStartScreenShotIntent(app)).setup().get();
        assertEquals(112, shadowOf(step).getNextStartedActivityForResult().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED; after it no consent request follows and the step
        // finishes within 600 ms.
        step.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertNull(shadowOf(step).getNextStartedActivityForResult());
        idle(600);
        assertTrue(step.isFinishing());
        // Neither refusal sends any broadcast.
        assertNull(lastBroadcast());
    }

    // Job 4: the editor loads the shot; text in the picked colour, clear, Cancel, brush colour and
    // size from the dialog, a stroke, then save over the same file, media scan and close.
    @Test
    public void editorDrawsAddsTextClearsAndSavesOverFile() throws Exception {
        // A 200 by 300 all-blue image; the width check below proves the editor loaded this file.
        File file = shot();
        CropScreenShotActivity editor = Robolectric.buildActivity(CropScreenShotActivity.class,
                new Intent(app, CropScreenShotActivity.class).putExtra("SCREEN_SHOT_PATH", file.getPath())).setup().get();
        PhotoEditorView photo = editor.findViewById(R.id.photoEditorView);
        View brush = editor.findViewById(R.id.imageView6);
        assertEquals(200, ((BitmapDrawable) photo.getSource().getDrawable()).getBitmap().getWidth());

        editor.findViewById(R.id.imageView8).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text dialog's colour picker is touched at two thirds of its width; the colour it
        // reports must reach the added text.
        int textColor = pick(dialog, 0.66f);
        ((EditText) dialog.findViewById(R.id.edt)).setText("  Hello ");
        dialog.findViewById(R.id.txt_ok).performClick();
        assertFalse(dialog.isShowing());
        TextView text = findText(photo, "Hello");
        assertEquals(textColor, text.getCurrentTextColor());
        // imageView7 clears the canvas, removing the text view from the PhotoEditorView.
        editor.findViewById(R.id.imageView7).performClick();
        assertNull(findText(photo, "Hello"));

        brush.performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the brush dialog and leaves brush mode off.
        dialog.findViewById(R.id.txt_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(brush.isSelected());
        brush.performClick();
        dialog = ShadowDialog.getLatestDialog();
        int brushColor = pick(dialog, 0.33f);
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(40);
        dialog.findViewById(R.id.txt_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(brush.isSelected());
        idle(100);
        // A 60 px horizontal stroke through the view's centre: down 30 px left, move to centre, up
        // 30 px right.
        int x = photo.getWidth() / 2, y = photo.getHeight() / 2;
        touch(photo, MotionEvent.ACTION_DOWN, x - 30, y);
        touch(photo, MotionEvent.ACTION_MOVE, x, y);
        touch(photo, MotionEvent.ACTION_UP, x + 30, y);

        // Length before saving; a changed length shows the file was overwritten in place.
        long before = file.length();
        editor.findViewById(R.id.imageView9).performClick();
        waitFor(editor::isFinishing);
        assertNotEquals(before, file.length());
        Bitmap saved = decode(file);
        // The bitmap's centre must carry the brush colour, while a point 40 px below stays blue,
        // bounding the stroke's thickness.
        assertEquals(brushColor, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2 + 40));
        // The last broadcast is the media scan for the saved file's URI.
        assertEquals(Uri.fromFile(file), lastBroadcast().getData());
    }

    // Saving without storage permission, or to a place that cannot be written, toasts
    // fail_to_save_your_image and keeps the editor open.
    @Test
    public void failedSaveToastsAndStaysOpen() throws Exception {
        // With storage denied the toast appears at once, with no background wait.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CropScreenShotActivity editor = Robolectric.buildActivity(CropScreenShotActivity.class,
                new Intent(app, CropScreenShotActivity.class).putExtra("SCREEN_SHOT_PATH", shot().getPath())).setup().get();
        editor.findViewById(R.id.imageView9).performClick();
        assertEquals(app.getString(R.string.fail_to_save_your_image), ShadowToast.getTextOfLatestToast());

        // Cleared so the waitFor below reacts only to the second failure's toast.
        ShadowToast.reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = shot();
        editor = Robolectric.buildActivity(CropScreenShotActivity.class, new Intent(app, CropScreenShotActivity.class)
                .putExtra("SCREEN_SHOT_PATH", file.getPath())).setup().get();
        // Replacing the file with a directory of the same name makes the write fail even with
        // permission granted.
        assertTrue(file.delete() && file.mkdir());
        editor.findViewById(R.id.imageView9).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.fail_to_save_your_image), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    /**
     * MediaStore as the system keeps it: a row's file is RELATIVE_PATH/DISPLAY_NAME on external
     * storage. (Robolectric's own fake refuses the MIME type "image/jpg" the saver gives.)
     */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Inserted rows in order; a row's id is its index in this list.
         */
        final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row file: e.g. RELATIVE_PATH "Pictures/Control Center" and DISPLAY_NAME "x.jpg" give
            // external/Pictures/Control Center/x.jpg.
            File file = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                    + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            files.add(file);
            // The first insert returns the collection URI with "/0" appended, the second "/1", and
            // so on.
            return Uri.withAppendedPath(uri, String.valueOf(files.size() - 1));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment is parsed back to the list index; the mode string becomes
            // ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment())),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The consent result the system gives: RESULT_OK data carrying a projection token. */
    private static Intent consent() {
        // Every boolean-returning projection method answers true, every int-returning one 0, and
        // all others null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? (Object) true
                        : m.getReturnType() == int.class ? (Object) 0 : null);
        Binder token = new Binder();
        // attachInterface lets queryLocalInterface return the proxy in-process, so no real IPC is
        // needed.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    private void startOverlay(boolean topRight, Class<? extends Service> service) {
        // Settings are saved before the service is created so the overlay starts turned on, on the
        // requested side.
        ControlCenterSettings settings = ControlCenterSettings.loadOrCreate(app);
        settings.setTurnOn(true);
        settings.setTopRight(topRight);
        settings.save();
        Robolectric.buildService(service).create().startCommand(0, 1);
        // After 500 ms the queues of started activities and services are drained, so later
        // nextStarted calls see only what the test triggers.
        idle(500);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /**
     * Walks the roots of all windows added through the WindowManager; throws an AssertionError
     * when no window holds the id.
     */
    private View findInWindows(int id) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View found = root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view " + id);
    }

    /**
     * Returns null when no capture display exists, which is how the tests see the projection
     * released.
     */
    private Display captureDisplay() {
        for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) {
            if ("andshooter".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }

    /** A shot as the saver leaves it: all blue, on external storage. */
    private static File shot() throws Exception {
        // Fixed path, so each call overwrites the same file; mkdirs creates the Pictures/Control
        // Center folders when missing.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Control Center/shot.jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Touches the dialog's colour picker at the given share of its width, on its top row. */
    private static int pick(Dialog dialog, float share) {
        // 10 ms of looper time lets the dialog lay out so the picker has a width to touch.
        idle(10);
        ColorPickerView picker = dialog.findViewById(R.id.colorPicker);
        // A one-element array, because the lambda can only write to an effectively final variable.
        int[] picked = {0};
        picker.subscribe((color, fromUser, propagate) -> picked[0] = color);
        // y = 1 touches the top row; a zero result fails the assertion, so a real colour must be
        // reported.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() * share, 1);
        assertNotEquals(0, picked[0]);
        return picked[0];
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event time are both 0 and the meta state is 0; each touch is followed by 10 ms
        // of looper time.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle(10);
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; null when none
     * matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Newest broadcast, or null when none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * Asserts the intent exists and targets the given class, then returns it for further checks.
     */
    private static Intent nextStarted(Class<?> type, Intent intent) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lets background threads (capture, save) run while the main looper keeps turning. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms real sleep plus 50 ms of looper time, about 10 s of wall
        // time, before the final assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
