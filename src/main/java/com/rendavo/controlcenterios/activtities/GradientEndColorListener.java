package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Writes the picked color into the gradient end color, then redraws the background
 * preview.
 */
class GradientEndColorListener extends ColorPickerPopup.ColorPickerObserver {

    final ApprearanceActivity activity;

    GradientEndColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.settings.getBackground().setEndColor(selectedColor);
        activity.refreshBackgroundState();
    }
}
