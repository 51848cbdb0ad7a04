/*
 * Applies a picked text color. The swatch gets a stroked drawable, the setting stores the color
 * and the status text is recolored at once, with no row or background rebuild.
 */
package com.rendavo.controlcenterios.activtities;

import com.rendavo.controlcenterios.screencapture.QuickToggles;

import top.defaults.colorpicker.ColorPickerPopup;

class TextColorListener extends ColorPickerPopup.ColorPickerObserver{

    final ApprearanceActivity activity;

    TextColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.textColorView.setBackground(QuickToggles.createStrokedDrawable(selectedColor));
        this.activity.settings.setTextColor(selectedColor);
        this.activity.statusText.setTextColor(selectedColor);
    }
}
