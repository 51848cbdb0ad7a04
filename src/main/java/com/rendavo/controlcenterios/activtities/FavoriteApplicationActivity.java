/*
 * Edits which apps and shortcuts fill the eight favorite slots of a control center preview, and
 * restyles that preview with the saved button colors and radius. loadFavorites parses the JSON
 * settings string from PreferencesStore into ControlCenterSettings and fills each slot that a
 * stored AppSlot points at. Tapping an occupied slot removes its entry, and tapping an empty one
 * opens FavoriteAppsDialog to add the picked app or shortcut. Every change saves settings, calls
 * arrangeButtons and sends UPDATE_FAVORITE, which is also sent each time the activity stops.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.FavoriteAppsDialog;
import com.rendavo.controlcenterios.model.AppSlot;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.StatusInfo;
import com.rendavo.controlcenterios.customviews.MyScrollView;
import com.rendavo.controlcenterios.screencapture.AppShortcuts;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

import java.util.ArrayList;
import java.util.List;

public class FavoriteApplicationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each entry ties a slot view id to an app package or a shortcut name. The list is written
     * back through setAppFavorite after every add or removal.
     */
    List<AppSlot> favorites;
    ViewGroup musicPlayerLayout;
    RelativeLayout lookLayout;
    RelativeLayout recordScreenLayout;
    RelativeLayout screenShotLayout;
    RelativeLayout nightModeLayout;
    RelativeLayout wifiLayout;
    RelativeLayout airmodeLayout;
    RelativeLayout bluetoothLayout;
    RelativeLayout mobileHotspotLayout;
    RelativeLayout vibrationLayout;
    RelativeLayout screenTimeoutLayout;
    RelativeLayout settingsLayout;
    RelativeLayout slot1Layout;
    RelativeLayout slot2Layout;
    RelativeLayout slot3Layout;
    RelativeLayout slot4Layout;
    RelativeLayout slot5Layout;
    RelativeLayout slot6Layout;
    RelativeLayout slot7Layout;
    RelativeLayout slot8Layout;
    /**
     * Read from a boolean resource and passed, with the screen size, to every arrangeButtons call.
     */
    boolean isTablet;
    ViewGroup bigLeftLayout;
    ImageView backButton;
    int screenWidth, screenHeight;
    private AppShortcuts iconLoader;
    ControlCenterSettings settings;
    SeekBar brightnessBar;
    SeekBar volumeBar;

    /**
     * Sends UPDATE_FAVORITE under the app-wide action so listeners outside this screen can reload
     * the favorites.
     */
    private void sendUpdateBroadcast() {
        Intent updateIntent = new Intent();
        updateIntent.setAction(getString(R.string.package_app) + ".ACTION");
        updateIntent.putExtra(".ACTION", "UPDATE_FAVORITE");
        sendBroadcast(updateIntent);
    }

    /**
     * Styles the non-slot tiles of the preview. Each seek bar gets a progress drawable and a
     * selector background built from the same button color and radius as the tiles.
     */
    private void applyTopBackgrounds() {
        brightnessBar.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(),
                settings.getButtonRadius()));
        volumeBar.setProgressDrawable(QuickToggles.createSeekBarDrawable(this, settings.getBackgroundButton(),
                settings.getButtonRadius()));

        brightnessBar.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));
        volumeBar.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));


        // The four connectivity toggles use a fixed normal color and radius 1000 instead of the
        // saved button color and radius; only their selected color follows settings.
        wifiLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16),
                settings.getBackgroundButtonSelected(), 1000));
        airmodeLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16),
                settings.getBackgroundButtonSelected(), 1000));
        bluetoothLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16),
                settings.getBackgroundButtonSelected(), 1000));
        mobileHotspotLayout.setBackground(QuickToggles.createSelectorDrawable((int) Long.parseLong("30ffffff", 16),
                settings.getBackgroundButtonSelected(), 1000));

        bigLeftLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        musicPlayerLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));

        vibrationLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        screenTimeoutLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        lookLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        settingsLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        nightModeLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        recordScreenLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        screenShotLayout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
    }

    /**
     * Gives all eight slots the same selector from the saved normal color, selected color and
     * radius. Filled and empty slots differ only in their child icon and label.
     */
    private void applySlotBackgrounds() {
        slot1Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));

        slot2Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));
        slot3Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));
        slot4Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));
        slot5Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));
        slot6Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));
        slot7Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));
        slot8Layout.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(),
                settings.getBackgroundButtonSelected(),
                settings.getButtonRadius()));
    }

    @Override
    public void onClick(View v) {
        // Any id other than the back button is treated as a slot. The view must be a
        // RelativeLayout with an ImageView as child 0 and a TextView as child 1 for the casts
        // below to hold.
        int i = v.getId();
        if (i != R.id.img_back) {

            // An occupied slot is cleared on tap; an empty one opens the app picker.
            if (removeFavoriteBySlot(v.getId())) {
                ((ImageView) ((RelativeLayout) v).getChildAt(0))
                        .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_60dp));
                ((TextView) ((RelativeLayout) v).getChildAt(1)).setText(R.string.add);
            } else {
                // The tapped slot's view id is passed on so the chosen entry is stored against
                // this exact slot.
                showAppPicker(i);
            }
            return;
        }
        onBackPressed();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the static navigatingToSetting flag on MainActivity; nothing in this class clears
        // it again.
        MainActivity.navigatingToSetting = true;
        // The display size in pixels is read once here and reused for every arrangeButtons call
        // while this screen is open.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        screenWidth = size.x;

        isTablet = getResources().getBoolean(R.bool.isTablet);
        View v = View.inflate(this, R.layout.activity_favorite_application, null);
        setContentView(v);
        brightnessBar = v.findViewById(R.id.seekbar_brightness);
        // Zero padding lets the progress drawable set in applyTopBackgrounds span each bar's full
        // bounds.
        brightnessBar.setPadding(0, 0, 0, 0);
        volumeBar = v.findViewById(R.id.seekbar_volumn);
        volumeBar.setPadding(0, 0, 0, 0);


        MyScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.setScrolling(true);

        vibrationLayout = findViewById(R.id.rl_vibration);
        screenTimeoutLayout = findViewById(R.id.rl_screen_timeout);
        lookLayout = findViewById(R.id.rl_look);
        wifiLayout = findViewById(R.id.rl_wifi);
        bluetoothLayout = findViewById(R.id.rl_bluetooth);
        airmodeLayout = findViewById(R.id.rl_airmode);
        mobileHotspotLayout = findViewById(R.id.rl_mobile_hotspot);
        settingsLayout = findViewById(R.id.rl_settings);
        nightModeLayout = findViewById(R.id.rl_night_mode);
        recordScreenLayout = findViewById(R.id.rl_record_screen);
        screenShotLayout = findViewById(R.id.rl_screen_shot);

        backButton = v.findViewById(R.id.img_back);
        bigLeftLayout = v.findViewById(R.id.rl_big_left);
        musicPlayerLayout = v.findViewById(R.id.ct_music_player);
        slot1Layout = v.findViewById(R.id.rl_slot_1);
        slot2Layout = v.findViewById(R.id.rl_slot_2);
        slot3Layout = v.findViewById(R.id.rl_slot_3);
        slot4Layout = v.findViewById(R.id.rl_slot_4);
        slot5Layout = v.findViewById(R.id.rl_slot_5);
        slot6Layout = v.findViewById(R.id.rl_slot_6);
        slot7Layout = v.findViewById(R.id.rl_slot_7);
        slot8Layout = v.findViewById(R.id.rl_slot_8);
        // Only the eight slots use this activity as their click listener; the back button gets its
        // own lambda below.
        slot1Layout.setOnClickListener(this);
        slot2Layout.setOnClickListener(this);
        slot3Layout.setOnClickListener(this);
        slot4Layout.setOnClickListener(this);
        slot5Layout.setOnClickListener(this);
        slot6Layout.setOnClickListener(this);
        slot7Layout.setOnClickListener(this);
        slot8Layout.setOnClickListener(this);
        // loadFavorites must run first because it assigns settings and iconLoader, which the
        // background methods and arrangeButtons then read.
        loadFavorites();
        applyTopBackgrounds();
        applySlotBackgrounds();

        backButton.setOnClickListener(view -> onBackPressed());

        // Positions the tiles for the device class and screen size once every view has been found
        // and styled.
        settings.arrangeButtons(this, isTablet, screenWidth, screenHeight);
    }

    @Override
    protected void onStop() {
        // Sets the exit transition and re-sends UPDATE_FAVORITE on every stop, even when nothing
        // changed.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
        sendUpdateBroadcast();
        super.onStop();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, FavoriteApplicationActivity.class);
    }

    /**
     * resourceId is the tapped slot's view id. It selects which slot shows the new icon and label,
     * and it is stored in the new AppSlot so loadFavorites can find the view again.
     */
    private void showAppPicker(int resourceId) {
        FavoriteAppsDialog dialog = new FavoriteAppsDialog(this);
        dialog.setListener(new FavoriteAppsDialog.AppSelectListener() {
            @Override
            public void onAppSelected(StatusInfo status) {
                dialog.dismiss();
                Drawable icon;
                // Shortcuts get their label and icon through the shortcut methods and are stored
                // with the two-argument AppSlot. Apps treat the title as a package name and use
                // the three-argument form. loadFavorites tells the two kinds apart through
                // isAction.
                if (status.isShortcut()) {
                    ((TextView) ((RelativeLayout) findViewById(resourceId)).getChildAt(1))
                            .setText(iconLoader.getShortcutLabel(status.getTitle()));
                    icon = iconLoader.getShortcutIcon(status.getTitle());
                    ImageView iv = (ImageView) ((RelativeLayout) findViewById(resourceId)).getChildAt(0);
                    iv.setImageDrawable(icon);
                    favorites.add(new AppSlot(resourceId, status.getTitle()));
                } else {
                    String appPackageName = status.getTitle();
                    icon = iconLoader.getAppIcon(appPackageName);
                    ((TextView) ((RelativeLayout) findViewById(resourceId)).getChildAt(1))
                            .setText(iconLoader.getAppLabel(appPackageName));
                    ImageView iv = (ImageView) ((RelativeLayout) findViewById(resourceId)).getChildAt(0);
                    iv.setImageDrawable(icon);
                    FavoriteApplicationActivity.this.favorites.add(new AppSlot(appPackageName, resourceId, ""));

                }
                // The whole list is written back, saved, laid out again and broadcast, the same
                // sequence removeFavoriteBySlot uses.
                settings.setAppFavorite(favorites);
                settings.save();
                settings.arrangeButtons(FavoriteApplicationActivity.this, isTablet, screenWidth, screenHeight);
                sendUpdateBroadcast();
            }
        });
        dialog.show();
    }

    /**
     * With no saved JSON, a fresh ControlCenterSettings and an empty list are used, so every slot
     * keeps its layout default. Otherwise Gson rebuilds the whole settings object from the string,
     * and favorites comes from getAppFavorite.
     */
    private void loadFavorites() {
        settings = new ControlCenterSettings();
        String strSetting = (String) PreferencesStore.getValue("SAVED_DATA", "");
        if (TextUtils.isEmpty(strSetting)) {
            favorites = new ArrayList();
        } else {

            Gson gson = new Gson();
            settings = gson.fromJson(strSetting, ControlCenterSettings.class);
            favorites = settings.getAppFavorite();
        }
        iconLoader = new AppShortcuts(this);
        // Each entry resolves its icon and label by kind: shortcuts by name and apps by package
        // name.
        for (int i = 0; i < this.favorites.size(); i++) {
            Drawable icon;
            String label;
            AppSlot favorite = this.favorites.get(i);
            if (favorite.isAction()) {
                icon = iconLoader.getShortcutIcon(favorite.getName());
                label = iconLoader.getShortcutLabel(favorite.getName());
            } else {
                icon = iconLoader.getAppIcon(favorite.getPackageName());
                label = iconLoader.getAppLabel(favorite.getPackageName());
            }
            // An entry whose id matches no view in this layout is skipped instead of causing a
            // failure.
            ViewGroup slot = findViewById(favorite.getResourceId());
            if (slot != null) {
                ((ImageView) slot.getChildAt(0)).setImageDrawable(icon);
                ((TextView) slot.getChildAt(1)).setText(label);
            }
        }
    }

    /**
     * Removes only the first entry bound to the slot id, then saves, re-arranges, broadcasts and
     * returns true. If no entry matches, it returns false with no side effects, and onClick reads
     * that as an empty slot. For example, with entries for slots 3 and 5, tapping slot 5 removes
     * index 1 and leaves only slot 3.
     */
    private boolean removeFavoriteBySlot(int resourceId) {
        for (int i = 0; i < this.favorites.size(); i++) {
            AppSlot favorite = this.favorites.get(i);
            if (favorite.getResourceId() == resourceId) {

                this.favorites.remove(i);
                settings.setAppFavorite(favorites);
                settings.save();
                settings.arrangeButtons(FavoriteApplicationActivity.this, isTablet, screenWidth, screenHeight);
                this.sendUpdateBroadcast();
                return true;
            }
        }
        return false;
    }
}
