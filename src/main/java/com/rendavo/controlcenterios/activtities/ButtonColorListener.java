/*
 * Takes a color from the picker and shows it on the button color swatch. It saves the color as the
 * button background setting, then reapplies the row backgrounds with it.
 */
package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class ButtonColorListener extends ColorPickerPopup.ColorPickerObserver {

    final ApprearanceActivity activity;

    ButtonColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.buttonColorView.setBackgroundColor(selectedColor);
        this.activity.settings.setBackgroundButton(selectedColor);
        activity.applyRowBackgrounds();
    }
}
