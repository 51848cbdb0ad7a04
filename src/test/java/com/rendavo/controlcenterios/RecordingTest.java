/*
 * Exercises screen recording under Robolectric: the permission and consent steps of
 * RecordingScreenActivity, ScreenRecorder with a faked MediaProjection, and the VideoTestActivity
 * encoder self-test. It also covers the video list with VideoAdapter, the VideoViewActivity player
 * and ScreenRecordedSettingActivity. consent() builds the result data the system would return,
 * around a proxy projection whose start call stores projectionCallback, so a test can end the
 * projection itself. No encoder runs, so writeClipAndCatchCopy writes the clip file by hand and
 * catches what stop() copies into MediaStore, and controlCenterVideos reads those rows back. The
 * list loads on another thread, so tests loop idle and sleep until its adapter appears.
 */
package com.rendavo.controlcenterios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.controlcenterios.activtities.ListVideoActivity;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.activtities.RecordingScreenActivity;
import com.rendavo.controlcenterios.activtities.ScreenRecordedSettingActivity;
import com.rendavo.controlcenterios.activtities.VideoTestActivity;
import com.rendavo.controlcenterios.activtities.VideoViewActivity;
import com.rendavo.controlcenterios.adapters.VideoAdapter;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.VideoEncoder;
import com.rendavo.controlcenterios.model.VideoSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;
import com.rendavo.controlcenterios.screencapture.ScreenRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen recording: consent step, recorder, encoder self-test, video list, player and recording
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    Application app;
    ShadowContentResolver resolver;
    /**
     * Stored when the recorder starts the projection through the proxy; calling onStop on it plays
     * the part of the system ending the projection.
     */
    IMediaProjectionCallback projectionCallback;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PreferencesStore keeps its first SharedPreferences for the whole JVM: use this test's.
        ReflectionHelpers.setStaticField(PreferencesStore.class, "preferencesFuture", null);
        // Must follow the field reset, so that init builds the preferences for this test's
        // application.
        PreferencesStore.init(app);
        ControlCenterSettings.loadOrCreate(app); // MainActivity saves the defaults first
        // The shadow resolver lets tests register streams that capture writes to MediaStore rows.
        resolver = shadowOf(app.getContentResolver());
        ShadowSettings.setCanDrawOverlays(true);
    }

    // Job 1: storage, then microphone, then consent; the result goes to the services as
    // START_RECORD_SCREEN_BOTTOM and the invisible step closes.
    @Test
    public void consentStepBroadcastsStartRecord() {
        // createBottomIntent picks the bottom variant, which appears as START_RECORD_SCREEN_BOTTOM
        // in the broadcast below.
        RecordingScreenActivity step = Robolectric.buildActivity(RecordingScreenActivity.class,
                RecordingScreenActivity.createBottomIntent(app)).setup().get();
        ShadowActivity shadow = shadowOf(step);
        // Storage is requested first with code 112. Only once that is granted is the microphone
        // requested with 121, and only then is consent asked with 1234.
        assertEquals(112, shadow.getLastRequestedPermission().requestCode);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric only records the permission request, so the test grants in the shadow and
        // then calls the result callback by hand.
        step.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted());
        assertEquals(121, shadow.getLastRequestedPermission().requestCode);
        grant(Manifest.permission.RECORD_AUDIO);
        step.onRequestPermissionsResult(121, new String[]{Manifest.permission.RECORD_AUDIO}, granted());
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(1234, ask.requestCode);
        // Answers the consent request with RESULT_OK and projection data, as the system does once
        // the user accepts.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, consent());

        Intent sent = lastBroadcast();
        assertEquals(app.getString(R.string.package_app) + ".ACTION", sent.getAction());
        assertEquals("START_RECORD_SCREEN_BOTTOM", sent.getStringExtra(".ACTION"));
        // The broadcast carries the consent result code under RESULT_CODE.
        assertEquals(Activity.RESULT_OK, sent.getIntExtra("RESULT_CODE", 0));
        assertTrue(step.isFinishing());
    }

    // Refused consent closes the invisible step (it would swallow touches) and sends nothing.
    @Test
    public void refusedConsentFinishesWithoutBroadcast() {
        // With both permissions already granted, setup goes straight to the consent request.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        RecordingScreenActivity step = Robolectric.buildActivity(RecordingScreenActivity.class,
                RecordingScreenActivity.createTopRightIntent(app)).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(step).getNextStartedActivityForResult();
        shadowOf(step).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(step.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    // Job 2: the recorder takes format and encoders from VideoEncoder, rates from VideoSettings and
    // the microphone when sound is on; stop() saves the clip into MediaStore Movies/Control Center.
    @Test
    public void recorderRecordsAndStopSavesVideo() throws Exception {
        // Indexes 2 and 3 are stored, and the recorder turns them into 60 fps and 5000000 bps, as
        // asserted below.
        ControlCenterSettings settings = ControlCenterSettings.loadOrCreate(app);
        settings.getVideoSettings().setFrameRate(2);
        settings.getVideoSettings().setBitRate(3);
        settings.save();
        ScreenRecorder recorder = startRecorder();
        // The recorder's MediaRecorder is read by reflection so that its shadow can report the
        // configured sources, encoders and rates.
        ShadowMediaRecorder media = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder"));
        VideoEncoder encoder = VideoEncoder.load();
        assertEquals(MediaRecorder.AudioSource.MIC, media.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, media.getVideoSource());
        assertEquals(encoder.getOutputFormat(), media.getOutputFormat());
        assertEquals(encoder.getVideoEncoder(), media.getVideoEncoder());
        assertEquals(encoder.getAudioEncoder(), media.getAudioEncoder());
        assertEquals(60, media.getVideoFrameRate());
        assertEquals(5000000, media.getVideoEncodingBitRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, media.getState());
        assertTrue(recorder.isEnabled());

        // Four bytes stand in as the clip. stop() must copy them into MediaStore under the file
        // name of the recorder's relative path and delete the temporary output file.
        ByteArrayOutputStream saved = writeClipAndCatchCopy(recorder, 4);
        recorder.stop();
        assertEquals(Arrays.asList(new File(recorder.getRelativePath()).getName()), controlCenterVideos());
        assertEquals(4, saved.size());
        assertFalse(new File(recorder.getOutputPath()).exists());

        // the "saved" notification opens MainActivity, which marks the video row and opens the list
        QuickToggles.markNewScreenRecordingVideo();
        // The extra keyed by ListVideoActivity's simple name makes MainActivity start the list at
        // once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(ListVideoActivity.class.getSimpleName(), true)).setup().get();
        assertTrue(main.findViewById(R.id.rl_video).isSelected());
        assertEquals(ListVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Sound off records no microphone; when the system ends the projection the recording stops
    // and is saved by itself, and a later stop (the record tile) saves nothing more.
    @Test
    public void silentRecordingStopsWhenSystemEndsProjection() throws Exception {
        ControlCenterSettings settings = ControlCenterSettings.loadOrCreate(app);
        settings.getVideoSettings().setEnableSound(false);
        settings.save();
        ScreenRecorder recorder = startRecorder();
        ShadowMediaRecorder media = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder"));
        // With sound off the recorder must not set the microphone as its audio source.
        assertNotEquals(MediaRecorder.AudioSource.MIC, media.getAudioSource());
        ByteArrayOutputStream saved = writeClipAndCatchCopy(recorder, 3);

        // Plays the system ending the projection. After the looper runs, the recorder has released
        // MediaRecorder and copied the three-byte clip.
        projectionCallback.onStop();
        idle(10);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, media.getState());
        assertEquals(3, saved.size());
        // A later stop() from the tile must not add a second row, so the count stays at one.
        recorder.stop();
        assertEquals(1, controlCenterVideos().size());
    }

    // stop() from the record tile ends the recording before releasing the recorder, so the clip
    // is finished (the system-ended path already did).
    @Test
    public void stopEndsRecordingBeforeRelease() {
        ScreenRecorder recorder = startRecorder();
        List<String> calls = new ArrayList<>();
        // A subclass replaces the recorder's MediaRecorder to log the order of stop and release,
        // still calling the shadowed methods.
        ReflectionHelpers.setField(recorder, "mediaRecorder", new MediaRecorder(app) {
            @Override public void stop() { calls.add("stop"); super.stop(); }
            @Override public void release() { calls.add("release"); super.release(); }
        });
        recorder.stop();
        assertEquals(Arrays.asList("stop", "release"), calls);
    }

    // Job 3: the encoder self-test runs before the first recording, stores its verdict and removes
    // its clip, also the copy stop() put into MediaStore.
    @Test
    public void encoderTestStoresVerdictAndRemovesClip() throws Exception {
        // A fresh settings store still has the self-test pending, so it runs before any recording.
        assertTrue(VideoEncoder.load().isTestPending());
        VideoTestActivity test = startEncoderTest();
        ScreenRecorder recorder = ReflectionHelpers.getField(test, "recorder");
        // A 150 KiB clip counts as a clip that grew, so the current encoder is kept.
        writeClipAndCatchCopy(recorder, 150 * 1024);
        // Running the looper a second ahead lets the self-test's scheduled checking, verdict and
        // clean-up run.
        idle(1000);

        VideoEncoder encoder = VideoEncoder.load();
        assertFalse(encoder.isTestPending());
        assertEquals(2, encoder.getOutputFormat()); // the encoder works: no fallback
        // No Control Center row remains, even though stop() had copied the test clip into
        // MediaStore.
        assertTrue(controlCenterVideos().isEmpty());
        Dialog verdict = ShadowDialog.getLatestDialog();
        verdict.findViewById(R.id.txt_ok).performClick();
        assertTrue(test.isFinishing());
    }

    // A clip that does not grow in the first seconds switches to the fallback encoder preset.
    @Test
    public void encoderTestFallsBackWhenClipStaysEmpty() throws Exception {
        VideoTestActivity test = startEncoderTest();
        ScreenRecorder recorder = ReflectionHelpers.getField(test, "recorder");
        // An empty clip is the case where it never grows, so the stored preset changes, shown here
        // by output format 9.
        writeClipAndCatchCopy(recorder, 0);
        idle(1000);
        VideoEncoder encoder = VideoEncoder.load();
        assertFalse(encoder.isTestPending());
        assertEquals(9, encoder.getOutputFormat());
    }

    // On a tall screen the test screen keeps the bit-rate index 3 (it compared a bit rate in bps
    // with the index and always overwrote it with 5).
    @Test
    @Config(qualifiers = "w400dp-h900dp-xhdpi")
    public void encoderTestKeepsBitRateIndexThreeOnTallScreen() {
        // Index 3 is saved before the screen opens on a 400x900 dp display, and the stored index
        // must be unchanged afterwards.
        ControlCenterSettings settings = ControlCenterSettings.loadOrCreate(app);
        settings.getVideoSettings().setBitRate(3);
        settings.save();
        Robolectric.buildActivity(VideoTestActivity.class, VideoTestActivity.createIntent(app)).setup();
        assertEquals(3, ControlCenterSettings.loadOrCreate(app).getVideoSettings().getBitRate());
    }

    // Job 4: the list shows MediaStore's Control Center videos newest first with name, size and
    // duration, date; a tap opens the player; the menu deletes after confirmation and refreshes.
    @Test
    public void listShowsVideosNewestFirstAndDeletes() {
        // Granting both storage permissions lets the list load at once instead of showing the
        // grant row.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three rows sit in two folders. Only the two under Movies/Control Center may show, and
        // the DCIM row must be left out even though it is the newest.
        Uri newer = addVideo("Movies/Control Center", "video-new.mp4", 1700000500L);
        addVideo("DCIM/Camera", "holiday.mp4", 1700000900L);
        addVideo("Movies/Control Center", "video-old.mp4", 1700000100L);
        ListVideoActivity list = Robolectric.buildActivity(ListVideoActivity.class, ListVideoActivity.createIntent(app)).setup().get();
        RecyclerView rcv = list.findViewById(R.id.rcv);
        waitForAdapter(rcv);
        assertEquals(2, rcv.getAdapter().getItemCount());

        View first = rcv.getChildAt(0);
        assertEquals("video-new.mp4", text(first, R.id.txt_name));
        // The duration line joins the 1080x1920 size with the 65000 ms duration from addVideo,
        // formatted as 01:05.
        assertEquals("1080x1920 - 01:05", text(first, R.id.txt_duration));
        assertEquals("video-old.mp4", text(rcv.getChildAt(1), R.id.txt_name));
        first.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the row's content URI as a string extra.
        assertEquals(newer.toString(), play.getStringExtra("VIDEO_URI"));

        first.findViewById(R.id.img_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 3 leads to the delete confirmation; after its OK the row is gone and the
        // list shows one row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        idle(10);
        assertEquals(Arrays.asList("video-old.mp4"), controlCenterVideos());
        assertEquals(1, rcv.getAdapter().getItemCount());
    }

    // A refresh (as on coming back from the player) loads in the background: the adapter on show
    // keeps its rows until the main thread puts the new list on show, as RecyclerView requires.
    @Test
    public void refreshLeavesTheShownListAloneUntilTheNewOneIsShown() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addVideo("Movies/Control Center", "video-1.mp4", 1700000100L);
        ActivityController<ListVideoActivity> controller = Robolectric.buildActivity(ListVideoActivity.class,
                ListVideoActivity.createIntent(app)).setup();
        RecyclerView rcv = controller.get().findViewById(R.id.rcv);
        waitForAdapter(rcv);
        // Keeps the adapter on show before a second video is added, to check that this adapter is
        // never changed in place.
        RecyclerView.Adapter<?> shown = rcv.getAdapter();
        addVideo("Movies/Control Center", "video-2.mp4", 1700000200L);
        // Pausing and resuming starts the background refresh.
        controller.pause().resume();
        // For about half a second the shown adapter must keep one row. The loop ends early only if
        // the count changed, which the next assertion catches.
        for (int i = 0; i < 50 && shown.getItemCount() == 1; i++) Thread.sleep(10);
        assertEquals(1, shown.getItemCount());
        // Sleeping and idling together let the background load finish and post the new adapter,
        // which must hold both videos.
        for (int i = 0; i < 500 && rcv.getAdapter() == shown; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertEquals(2, rcv.getAdapter().getItemCount());
    }

    // Without storage access the list offers the grant row; it asks for READ, which the list
    // needs, and loads once granted.
    @Test
    public void listAsksForReadPermissionBeforeLoading() {
        // No permission is granted here, so the list shows the grant row instead of loading.
        ListVideoActivity list = Robolectric.buildActivity(ListVideoActivity.class, ListVideoActivity.createIntent(app)).setup().get();
        View grantRow = list.findViewById(R.id.txt_grant_permission);
        assertEquals(View.VISIBLE, grantRow.getVisibility());
        grantRow.performClick();
        List<String> asked = Arrays.asList(shadowOf(list).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Code 112 and results 0, the value of PERMISSION_GRANTED, are passed by hand as the
        // system would pass them after the grant.
        list.onRequestPermissionsResult(112, asked.toArray(new String[0]), new int[]{0, 0});
        waitForAdapter(list.findViewById(R.id.rcv));
        assertEquals(View.GONE, grantRow.getVisibility());
        // With permission but no videos, the empty view shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.txt_empty).getVisibility());
    }

    // Below Q the list reads the Control Center folder: only mp4 files, newest first.
    @Test
    public void folderListingKeepsMp4NewestFirst() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Control Center");
        folder.mkdirs();
        File older = touch(folder, "video-1.mp4", 1000);
        touch(folder, "notes.txt", 2000);
        File newer = touch(folder, "video-2.mp4", 3000);
        // Only getVideoFiles is called, so the other three constructor arguments are left null.
        VideoAdapter adapter = new VideoAdapter(app, null, null, null);
        // Modification times 1000 and 3000 put the mp4 files newest first, and notes.txt at 2000
        // is dropped.
        assertEquals(Arrays.asList(newer, older), adapter.getVideoFiles());
    }

    // Below Q, a Control Center entry that can't be listed gives an empty list.
    @Test
    public void folderThatCannotBeListedGivesNoVideos() throws Exception {
        // A plain file stands where the folder would be, so listing it yields nothing, and
        // getVideoFiles must return an empty list rather than fail.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Control Center").createNewFile());
        assertTrue(new VideoAdapter(app, null, null, null).getVideoFiles().isEmpty());
    }

    // Job 4: "open in file manager" hands the video itself to a viewer, not a content picker.
    @Test
    public void listOpensVideoInFileManager() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri video = addVideo("Movies/Control Center", "video-1.mp4", 1700000100L);
        ListVideoActivity list = Robolectric.buildActivity(ListVideoActivity.class, ListVideoActivity.createIntent(app)).setup().get();
        RecyclerView rcv = list.findViewById(R.id.rcv);
        waitForAdapter(rcv);
        rcv.getChildAt(0).findViewById(R.id.img_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 1 is the file-manager entry. The started intent wraps under EXTRA_INTENT a VIEW
        // intent whose data is the row's own URI.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        Intent open = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(video, open.getData());
    }

    // Job 5: the player fits the view to the video's aspect ratio, shares the file through the
    // FileProvider and deletes it after confirmation.
    @Test
    public void playerFitsVideoSharesAndDeletes() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Control Center");
        folder.mkdirs();
        File video = touch(folder, "video-5.mp4", 1000);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                VideoViewActivity.createIntent(app, video.getAbsolutePath(), null)).setup().get();
        // Idling lets layout give the view a width, which the fit is based on.
        idle(10);
        VideoView view = player.findViewById(R.id.video_view);
        int width = view.getWidth();
        assertTrue(width > 0);
        MediaPlayer mp = new MediaPlayer();
        // Preparing registers the size listener on the given MediaPlayer; the test reads it by
        // reflection and feeds it 1920x1080.
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
        size.onVideoSizeChanged(mp, 1920, 1080);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        assertEquals(width, params.width);
        // The height follows the video's ratio with one pixel of rounding allowed: a width of 480
        // would give 480*1080/1920 = 270.
        assertEquals(width * 1080 / 1920, params.height, 1);

        // imageView10 shares through a URI whose authority is the package name plus .fileprovider.
        player.findViewById(R.id.imageView10).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", shared.getAuthority());

        // imageView11 deletes after confirmation, removing the file and closing the player.
        player.findViewById(R.id.imageView11).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        assertFalse(video.exists());
        assertTrue(player.isFinishing());
    }

    // Job 6: the settings screen opens with its labels, and each choice is saved.
    @Test
    public void settingsShowAndSaveRecordingOptions() {
        ScreenRecordedSettingActivity screen = Robolectric.buildActivity(ScreenRecordedSettingActivity.class,
                ScreenRecordedSettingActivity.createIntent(app)).setup().get();
        // The defaults show as 10 Mbps and 30 fps.
        assertEquals("10 Mbps", text(screen.getWindow().getDecorView(), R.id.txt_des_bit_rate));
        assertEquals("30 fps", text(screen.getWindow().getDecorView(), R.id.txt_des_frame_rate));

        // Bit-rate item 8 shows 50 Mbps and frame-rate item 2 shows 60 fps; item 1 in the audio
        // and countdown lists turns each of them off.
        choose(screen, R.id.rl_bit_rate, 8);
        choose(screen, R.id.rl_frame_rate, 2);
        choose(screen, R.id.rl_audio, 1);
        choose(screen, R.id.rl_countdown, 1);
        VideoSettings saved = ControlCenterSettings.loadOrCreate(app).getVideoSettings();
        assertEquals(8, saved.getBitRate());
        assertEquals(2, saved.getFrameRate());
        assertFalse(saved.isEnableSound());
        assertFalse(saved.isEnableCountdown());
        assertEquals("50 Mbps", text(screen.getWindow().getDecorView(), R.id.txt_des_bit_rate));
        assertEquals("60 fps", text(screen.getWindow().getDecorView(), R.id.txt_des_frame_rate));
        assertEquals(app.getString(R.string.disable), text(screen.getWindow().getDecorView(), R.id.txt_des_audio));
    }

    /**
     * Opens the row's list dialog and clicks position item, with an id equal to the position; the
     * idle lets the save and the label update run.
     */
    private void choose(Activity screen, int row, int item) {
        screen.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        idle(10);
    }

    /**
     * Granting both permissions sends the button straight to the consent request, which consent()
     * then answers so the self-test starts recording.
     */
    private VideoTestActivity startEncoderTest() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        VideoTestActivity test = Robolectric.buildActivity(VideoTestActivity.class, VideoTestActivity.createIntent(app)).setup().get();
        test.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(test).getNextStartedActivityForResult();
        assertEquals(1234, ask.requestCode);
        shadowOf(test).receiveResult(ask.intent, Activity.RESULT_OK, consent());
        return test;
    }

    /** As the services do on START_RECORD_SCREEN_*. */
    private ScreenRecorder startRecorder() {
        // The projection comes from consent(), so its start call records projectionCallback for
        // the test that ends it.
        ScreenRecorder recorder = new ScreenRecorder(app, 0);
        MediaProjectionManager manager = app.getSystemService(MediaProjectionManager.class);
        recorder.setMediaProjection(manager.getMediaProjection(Activity.RESULT_OK, consent()));
        recorder.start();
        return recorder;
    }

    /** Stands in for the encoder's output and catches what stop() copies into MediaStore. */
    private ByteArrayOutputStream writeClipAndCatchCopy(ScreenRecorder recorder, int bytes) throws Exception {
        // Writes the given number of zero bytes at the recorder's output path in place of encoder
        // output; the self-test tests read this count as clip growth or none.
        try (FileOutputStream out = new FileOutputStream(recorder.getOutputPath())) {
            out.write(new byte[bytes]);
        }
        // MediaStore is empty, so the clip gets row 1. (Writing through the row's own file would
        // need --add-opens java.base/java.io for Robolectric's ParcelFileDescriptor.)
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Any write stop() makes to row 1 lands in the returned buffer.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), saved);
        return saved;
    }

    /** The consent result the system gives: RESULT_OK data carrying a projection token. */
    private Intent consent() {
        Binder token = new Binder();
        // The proxy keeps the callback passed to start and returns the token for asBinder. Every
        // other call gets true, 0 or null according to its return type.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    if (m.getName().equals("start")) projectionCallback = (IMediaProjectionCallback) a[0];
                    if (m.getName().equals("asBinder")) return token;
                    return m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
                });
        // Attaching the proxy to the token lets the framework read the token back as this
        // projection without a real service.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** A video row in MediaStore (Robolectric's MediaStore keeps rows in SQLite). */
    private Uri addVideo(String folder, String name, long modifiedSeconds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.RELATIVE_PATH, folder);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_MODIFIED, modifiedSeconds);
        // The 65000 ms duration and the 1080x1920 size feed the list's duration line.
        values.put(MediaStore.Video.Media.DURATION, 65000L);
        values.put(MediaStore.Video.Media.WIDTH, 1080);
        values.put(MediaStore.Video.Media.HEIGHT, 1920);
        return app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private List<String> controlCenterVideos() {
        List<String> names = new ArrayList<>();
        // Matches any relative path containing Control Center, so rows from other folders are
        // ignored.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DISPLAY_NAME}, MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?",
                new String[]{"%Control Center%"}, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /** The list loads on a background thread and hands the adapter to the main thread. */
    private static void waitForAdapter(RecyclerView rcv) {
        // Up to 500 rounds of a 10 ms idle plus a 10 ms sleep give the background load about ten
        // seconds to post the adapter.
        for (int i = 0; i < 500 && rcv.getAdapter() == null; i++) {
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull(rcv.getAdapter());
        // Measuring and laying out at 480x800 makes RecyclerView bind its rows, so getChildAt
        // returns them.
        rcv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rcv.layout(0, 0, 480, 800);
    }

    private static File touch(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        new FileOutputStream(file).close();
        // The modification time, in milliseconds, is what orders the listing.
        file.setLastModified(modified);
        return file;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if no broadcast has been sent.
        return sent.get(sent.size() - 1);
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private static int[] granted() {
        // One result for one permission, matching the single-permission requests of the consent
        // step.
        return new int[]{PackageManager.PERMISSION_GRANTED};
    }

    private static void idle(long ms) {
        // Advances the main looper by the given time, running the posted work due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
