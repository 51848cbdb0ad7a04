package com.rendavo.controlcenterios;

import static com.rendavo.controlcenterios.services.PanelTiles.assertSlotWords;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannedString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.controlcenterios.activtities.ApprearanceActivity;
import com.rendavo.controlcenterios.activtities.DefaultApplicationActivity;
import com.rendavo.controlcenterios.activtities.FavoriteApplicationActivity;
import com.rendavo.controlcenterios.activtities.HomebarActivity;
import com.rendavo.controlcenterios.customviews.PillView;
import com.rendavo.controlcenterios.model.AppSlot;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import top.defaults.colorpicker.ColorPickerView;

/**
 * Appearance editor (with the colour-picker popup and the custom-image path through ImagePicker and
 * uCrop), home-indicator screen, favourite slots and default apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as MainActivity.initSettings on the first launch
        new ControlCenterSettings().resetToDefaults(app);
        PreferencesStore.putValue("IS_FIRST", false);
    }

    // Job 1: rl_custom -> a colour picked in the popup repaints the tiles; text size; Save stores and
    // broadcasts; a stored fixed iOS image survives opening the screen.
    @Test
    public void appearanceEditorAppliesPickedColourAndSaves() {
        ControlCenterSettings stored = PreferencesStore.loadSettings(app);
        stored.getBackground().setRandomImage(3);
        stored.save();
        ApprearanceActivity screen = open(ApprearanceActivity.class, ApprearanceActivity.createIntent(app));
        assertEquals(3, ((Spinner) screen.findViewById(R.id.spinner_select_image_ios)).getSelectedItemPosition());

        int picked = pickColour(screen.findViewById(R.id.view_button_color), 0.5f);
        assertNotEquals(stored.getBackgroundButton(), picked);
        assertEquals(picked, stateColour(screen.findViewById(R.id.rl_wifi), new int[0]));
        ((SeekBar) screen.findViewById(R.id.seek_bar_text_size)).setProgress(14);
        assertEquals(24f, ((TextView) screen.findViewById(R.id.txt_status)).getTextSize(), 0.01f);

        screen.findViewById(R.id.txt_save).performClick();
        ControlCenterSettings saved = PreferencesStore.loadSettings(app);
        assertEquals(picked, saved.getBackgroundButton());
        assertEquals(24, saved.getTextSize());
        assertEquals(3, saved.getBackground().getRandomImage());
        assertEquals("UPDATE_NEW_DATA", lastAction());
        assertTrue(screen.isFinishing());
    }

    // Job 2: custom image -> chooser (default labels from the pinned ids) -> gallery -> content Uri
    // copied to a readable file -> uCrop at the screen's aspect -> the cropped file is the background.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customImageIsPickedCroppedAndBecomesTheBackground() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ApprearanceActivity screen = open(ApprearanceActivity.class, ApprearanceActivity.createIntent(app));
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        idle();
        screen.findViewById(R.id.img_change_image).performClick();
        idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera", chooser.getListView().getAdapter().getItem(0));
        assertEquals("Gallery", chooser.getListView().getAdapter().getItem(1));
        shadowOf(chooser).clickOnItem(1);

        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri content = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(jpeg.toByteArray()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri input = crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(input.getPath()).toPath()));
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(width, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0f);

        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        ShadowActivity cropShadow = shadowOf(cropScreen);
        ImageView cropImage = ((UCropView) cropScreen.findViewById(com.yalantis.ucrop.R.id.ucrop)).getCropImageView();
        waitFor(() -> cropImage.getDrawable() != null);
        cropShadow.clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        waitFor(cropScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, cropShadow.getResultCode());
        Uri output = UCrop.getOutput(cropShadow.getResultIntent());
        assertTrue(new File(output.getPath()).length() > 0);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, cropShadow.getResultIntent());
        assertNotNull(screen.findViewById(R.id.ln_preview_background).getBackground());
        screen.findViewById(R.id.txt_save).performClick();
        ControlCenterSettings saved = PreferencesStore.loadSettings(app);
        assertEquals(output.getPath(), saved.getBackground().getBackgroundImage());
        assertFalse(saved.getBackground().isUseBackgroundColor() || saved.getBackground().isImageIos());
    }

    // The gradient stops go to BackgroundStyle through their listeners; Back keeps them out of storage.
    @Test
    public void gradientStopsReachThePreviewButBackDoesNotStoreThem() {
        ApprearanceActivity screen = open(ApprearanceActivity.class, ApprearanceActivity.createIntent(app));
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(0);
        idle();
        screen.findViewById(R.id.cb_gradient_color).performClick();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_background_color_top).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_background_color).getVisibility());

        int top = pickColour(screen.findViewById(R.id.view_background_color_top), 0.2f);
        int end = pickColour(screen.findViewById(R.id.view_background_color_end), 0.6f);
        int[] colours = ((GradientDrawable) screen.findViewById(R.id.ln_preview_background).getBackground()).getColors();
        assertEquals(top, colours[0]);
        assertEquals(end, colours[2]);

        screen.findViewById(R.id.img_back).performClick();
        assertTrue(screen.isFinishing());
        ControlCenterSettings stored = PreferencesStore.loadSettings(app);
        assertNotEquals(top, stored.getBackground().getStartColor());
        assertTrue(stored.getBackground().isImageIos());
    }

    // In colour mode a stored fixed iOS image keeps its index through opening and Save, and its
    // spinner stays hidden.
    @Test
    public void colourModeKeepsStoredIosImageIndex() {
        ControlCenterSettings stored = PreferencesStore.loadSettings(app);
        stored.getBackground().setImageIos(false);
        stored.getBackground().setUseBackgroundColor(true);
        stored.getBackground().setRandomImage(5);
        stored.save();
        ApprearanceActivity screen = open(ApprearanceActivity.class, ApprearanceActivity.createIntent(app));
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.spinner_select_image_ios).getVisibility());
        assertTrue(screen.findViewById(R.id.ln_preview_background).getBackground() instanceof ColorDrawable);
        screen.findViewById(R.id.txt_save).performClick();
        assertEquals(5, PreferencesStore.loadSettings(app).getBackground().getRandomImage());
    }

    // Each reset of the editor restores only its own part.
    @Test
    public void editorResetsRestoreOnlyTheirOwnPart() {
        ApprearanceActivity screen = open(ApprearanceActivity.class, ApprearanceActivity.createIntent(app));
        SeekBar width = screen.findViewById(R.id.seek_bar_width);
        SeekBar textSize = screen.findViewById(R.id.seek_bar_text_size);
        width.setProgress(90);
        textSize.setProgress(14);
        int picked = pickColour(screen.findViewById(R.id.view_button_color), 0.5f);

        screen.findViewById(R.id.txt_reset_text_status).performClick();
        assertEquals(5, textSize.getProgress());
        assertEquals(90, width.getProgress());
        screen.findViewById(R.id.txt_reset_home_bar).performClick();
        assertEquals(290, width.getProgress());
        assertEquals(picked, stateColour(screen.findViewById(R.id.rl_look), new int[0]));
        screen.findViewById(R.id.txt_reset_button).performClick();
        assertEquals(0x80000000, stateColour(screen.findViewById(R.id.rl_look), new int[0]));
    }

    // Job 3: rl_home_indicator -> switch saved at once; width and colour on the preview; Save.
    @Test
    public void homeIndicatorScreenSavesSwitchSizeAndColour() {
        HomebarActivity screen = open(HomebarActivity.class, HomebarActivity.createIntent(app));
        Switch onOff = screen.findViewById(R.id.switch_home_indicator);
        assertFalse(onOff.isChecked());
        onOff.performClick();
        assertTrue(PreferencesStore.loadSettings(app).isShowHomeBar());
        assertEquals("UPDATE_HOME_BAR", lastAction());

        ((SeekBar) screen.findViewById(R.id.seek_bar_width)).setProgress(190);
        RelativeLayout preview = screen.findViewById(R.id.preview_home_bar);
        assertEquals(1, preview.getChildCount());
        assertEquals(200, ((PillView) preview.getChildAt(0)).getLayoutParams().width);
        int picked = pickColour(screen.findViewById(R.id.view_home_bar_color), 0.5f);

        screen.findViewById(R.id.txt_save).performClick();
        ControlCenterSettings saved = PreferencesStore.loadSettings(app);
        assertEquals(200, saved.getHomeBarWidth());
        assertEquals(picked, saved.getHomeBarColor());
        assertEquals(2, countAction("UPDATE_HOME_BAR"));
        assertTrue(screen.isFinishing());
    }

    // The home-indicator Reset restores the home bar and nothing else (no saving of other defaults).
    @Test
    public void homeIndicatorResetTouchesOnlyTheHomeBar() {
        ControlCenterSettings stored = PreferencesStore.loadSettings(app);
        stored.setTextSize(25);
        stored.setAppFavorite(new ArrayList<>());
        stored.save();
        HomebarActivity screen = open(HomebarActivity.class, HomebarActivity.createIntent(app));
        SeekBar width = screen.findViewById(R.id.seek_bar_width);
        width.setProgress(190);
        screen.findViewById(R.id.txt_reset_home_bar).performClick();
        assertEquals(290, width.getProgress());
        ControlCenterSettings after = PreferencesStore.loadSettings(app);
        assertEquals(25, after.getTextSize());
        assertTrue(after.getAppFavorite().isEmpty());
    }

    // Job 4: rl_recent -> tiles in the button style with each slot's word; an empty slot gets a
    // built-in from the dialog, a filled slot is cleared; each change is saved and broadcast.
    @Test
    public void favoriteSlotIsFilledFromDialogAndCleared() throws Exception {
        ControlCenterSettings stored = PreferencesStore.loadSettings(app);
        stored.getAppFavorite().add(new AppSlot(app.getPackageName(), R.id.rl_slot_5, "me"));
        stored.save();
        FavoriteApplicationActivity screen = open(FavoriteApplicationActivity.class, FavoriteApplicationActivity.createIntent(app));
        View root = screen.findViewById(android.R.id.content);
        assertSlotWords(root, "QR code", "Calculator", "Camera", "Note", "Control Center", "Add");
        View slot = screen.findViewById(R.id.rl_slot_6);
        StateListDrawable style = (StateListDrawable) slot.getBackground();
        assertEquals(stored.getBackgroundButton(), stateColour(slot, new int[0]));
        assertEquals(stored.getBackgroundButtonSelected(), stateColour(slot, new int[]{android.R.attr.state_selected}));
        assertEquals(stored.getButtonRadius(), ((GradientDrawable) style.getStateDrawable(
                style.findStateDrawableIndex(new int[0]))).getCornerRadius(), 0.01f);

        slot.performClick();
        RecyclerView list = appList();
        assertEquals("QR code", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        list.getChildAt(0).performClick();
        ImageView icon = (ImageView) ((ViewGroup) slot).getChildAt(0);
        assertEquals(ContextCompat.getDrawable(screen, R.drawable.ic_qr_code).getConstantState(), icon.getDrawable().getConstantState());
        AppSlot added = find(PreferencesStore.loadSettings(app).getAppFavorite(), R.id.rl_slot_6);
        assertTrue(added.isAction());
        assertEquals("QR_CODE", added.getName());
        assertSlotWords(root, "QR code", "Calculator", "Camera", "Note", "Control Center", "QR code");
        assertEquals(1, countAction("UPDATE_FAVORITE"));

        slot.performClick();
        assertEquals(null, find(PreferencesStore.loadSettings(app).getAppFavorite(), R.id.rl_slot_6));
        assertEquals(ContextCompat.getDrawable(screen, R.drawable.ic_add_60dp).getConstantState(), icon.getDrawable().getConstantState());
        assertSlotWords(root, "QR code", "Calculator", "Camera", "Note", "Control Center", "Add");
        assertEquals(2, countAction("UPDATE_FAVORITE"));
    }

    // Job 5: the CAMERA action (as MainActivity forwards it) opens the camera row's dialog: apps only,
    // keyword matches first; the choice is saved, broadcast and shown.
    @Test
    public void cameraActionChoosesDefaultCameraApp() throws Exception {
        installLauncherApp("com.example.notes", "Notes");
        installLauncherApp("com.example.zoomcam", "Zoom Camera");
        DefaultApplicationActivity screen = open(DefaultApplicationActivity.class,
                DefaultApplicationActivity.createActionIntent(app, "CAMERA"));
        assertEquals(View.GONE, screen.findViewById(R.id.img_camera).getVisibility());
        RecyclerView list = appList();
        assertEquals("Zoom Camera", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals("com.example.zoomcam", PreferencesStore.loadSettings(app).getCameraApplication());
        assertEquals("DEFAULT_APPLICATION", lastAction());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_camera).getVisibility());
    }

    // An app whose label is styled text is listed by its words.
    @Test
    public void styledAppLabelIsListed() throws Exception {
        installLauncherApp("com.example.styledcam", new SpannedString("Styled Camera"));
        open(DefaultApplicationActivity.class, DefaultApplicationActivity.createActionIntent(app, "CAMERA"));
        assertEquals("Styled Camera", ((TextView) appList().getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
    }

    // The QR row offers the store while the scanner is missing and hides itself once installed.
    @Test
    public void qrRowOffersStoreOnlyWhileScannerMissing() {
        DefaultApplicationActivity screen = open(DefaultApplicationActivity.class, DefaultApplicationActivity.createIntent(app));
        View install = screen.findViewById(R.id.txt_install_qr_code);
        assertEquals(View.VISIBLE, install.getVisibility());
        install.performClick();
        assertEquals("market://details?id=" + app.getString(R.string.package_qr_code),
                shadowOf(app).getNextStartedActivity().getDataString());

        installLauncherApp(app.getString(R.string.package_qr_code), "QR");
        screen = open(DefaultApplicationActivity.class, DefaultApplicationActivity.createIntent(app));
        assertEquals(View.GONE, screen.findViewById(R.id.txt_install_qr_code).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txt_des_qr_code).getVisibility());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens the colour popup from a swatch, touches the palette and confirms with OK. */
    private int pickColour(View swatch, float fx) {
        swatch.performClick();
        idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView picker = findView(popup.getWindow().getDecorView(), ColorPickerView.class);
        float x = picker.getWidth() * fx, y = 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        int colour = picker.getColor();
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return colour;
    }

    private <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private int stateColour(View tile, int[] state) {
        StateListDrawable drawable = (StateListDrawable) tile.getBackground();
        GradientDrawable shape = (GradientDrawable) drawable.getStateDrawable(drawable.findStateDrawableIndex(state));
        return shape.getColor().getDefaultColor();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The FavoriteAppsDialog list, once its background load has reached the UI. */
    private RecyclerView appList() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rcv_favorite_app);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    private void installLauncherApp(String packageName, CharSequence label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private AppSlot find(List<AppSlot> slots, int resourceId) {
        for (AppSlot slot : slots) {
            if (slot.getResourceId() == resourceId) return slot;
        }
        return null;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getString(R.string.package_app) + ".ACTION").equals(sent.getAction())) {
                actions.add(sent.getStringExtra(".ACTION"));
            }
        }
        return actions;
    }

    private String lastAction() {
        List<String> actions = actions();
        return actions.isEmpty() ? null : actions.get(actions.size() - 1);
    }

    private int countAction(String action) {
        int count = 0;
        for (String sent : actions()) {
            if (action.equals(sent)) count++;
        }
        return count;
    }
}
