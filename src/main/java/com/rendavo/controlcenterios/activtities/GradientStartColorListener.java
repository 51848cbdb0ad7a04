package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Writes the picked color into the gradient start color, then redraws the background
 * preview.
 */
class GradientStartColorListener extends ColorPickerPopup.ColorPickerObserver{

    final ApprearanceActivity activity;

    GradientStartColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.settings.getBackground().setStartColor(selectedColor);
        activity.refreshBackgroundState();
    }
}
