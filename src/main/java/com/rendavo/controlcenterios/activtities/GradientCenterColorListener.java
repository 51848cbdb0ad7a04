package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Writes the picked color into the gradient center color, then redraws the background
 * preview.
 */
class GradientCenterColorListener extends ColorPickerPopup.ColorPickerObserver{

    final ApprearanceActivity activity;

    GradientCenterColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.settings.getBackground().setCenterColor(selectedColor);
        activity.refreshBackgroundState();
    }
}
