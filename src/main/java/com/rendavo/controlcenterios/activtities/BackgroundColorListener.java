package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Writes the picked color into the plain background color, then redraws the background
 * preview.
 */
class BackgroundColorListener extends ColorPickerPopup.ColorPickerObserver {

    final ApprearanceActivity activity;

    BackgroundColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.settings.getBackground().setBackgroundColor(selectedColor);
        this.activity.refreshBackgroundState();
    }
}
