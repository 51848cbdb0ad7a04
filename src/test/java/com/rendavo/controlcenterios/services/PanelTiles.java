/*
 * Shared assertions over the opened panel's tiles, used with a service's root view: one checks
 * that each visible tile lies vertically within the overlay window, the other reads the caption of
 * each numbered slot.
 */
package com.rendavo.controlcenterios.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.rendavo.controlcenterios.R;

/** The tiles of the opened panel (layout_button_ios), as both services show them. */
public final class PanelTiles {
    /**
     * Tiles checked for placement. Each id must resolve under the root, because a null from
     * findViewById makes the isShown call throw.
     */
    private static final int[] IDS = {R.id.rl_airmode, R.id.rl_mobile_hotspot, R.id.rl_wifi, R.id.rl_bluetooth,
            R.id.ct_music_player, R.id.img_previous, R.id.img_pause, R.id.img_next, R.id.rl_rotation, R.id.rl_vibration,
            R.id.rl_screen_timeout, R.id.rl_look, R.id.seekbar_brightness, R.id.seekbar_volumn, R.id.rl_flashlight,
            R.id.rl_night_mode, R.id.rl_record_screen, R.id.rl_screen_shot, R.id.rl_slot_1, R.id.rl_slot_2,
            R.id.rl_slot_3, R.id.rl_slot_4, R.id.rl_slot_5, R.id.rl_slot_6, R.id.rl_slot_7, R.id.rl_slot_8};

    private PanelTiles() {
    }

    /** Every shown tile lies inside the overlay window whose root view is given. */
    static void assertInsideWindow(View root) {
        // The window's bottom edge is its WindowManager layout height, so root must carry
        // WindowManager.LayoutParams or this cast fails.
        int height = ((WindowManager.LayoutParams) root.getLayoutParams()).height;
        // Reused for every tile: getLocationInWindow writes x into at[0] and y into at[1].
        int[] at = new int[2];
        for (int id : IDS) {
            View tile = root.findViewById(id);
            // Tiles that are not shown, whether gone, invisible or under a hidden parent, are
            // skipped.
            if (!tile.isShown()) continue;
            tile.getLocationInWindow(at);
            String name = root.getResources().getResourceEntryName(id);
            assertTrue(name + " starts at " + at[1], at[1] >= 0);
            // For example, a tile at y 1200 that is 100 tall passes only if the window is at least
            // 1300 tall.
            assertTrue(name + " ends at " + (at[1] + tile.getHeight()) + " of " + height, at[1] + tile.getHeight() <= height);
        }
    }

    /** Slots 1, 2, ... show these words under their icons (both panels and FavoriteApplicationActivity). */
    public static void assertSlotWords(View root, String... words) {
        // words[0] is checked against rl_slot_1, words[1] against rl_slot_2, and so on. Each id is
        // looked up by name at run time.
        for (int i = 0; i < words.length; i++) {
            ViewGroup slot = root.findViewById(root.getResources().getIdentifier("rl_slot_" + (i + 1), "id",
                    root.getContext().getPackageName()));
            // The caption is read from the slot's second child, so each slot layout must keep a
            // TextView at index 1.
            assertEquals(words[i], ((TextView) slot.getChildAt(1)).getText().toString());
        }
    }
}
