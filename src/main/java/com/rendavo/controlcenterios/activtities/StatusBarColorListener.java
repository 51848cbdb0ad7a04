package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Writes the picked color into the gradient start color, then redraws the background
 * preview.
 */
class StatusBarColorListener extends ColorPickerPopup.ColorPickerObserver{

    final ApprearanceActivity activity;

    StatusBarColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.settings.getBackground().setStartColor(selectedColor);
        activity.refreshBackgroundState();
    }
}
