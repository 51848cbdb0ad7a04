/*
 * Takes a color for the selected-button state and shows it on its swatch as a stroked drawable
 * rather than a flat fill. It stores the color in the settings, then reapplies the row
 * backgrounds.
 */
package com.rendavo.controlcenterios.activtities;

import com.rendavo.controlcenterios.screencapture.QuickToggles;

import top.defaults.colorpicker.ColorPickerPopup;

class ButtonSelectedColorListener extends ColorPickerPopup.ColorPickerObserver{

    final ApprearanceActivity activity;

    ButtonSelectedColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.buttonSelectedColorView.setBackground(QuickToggles.createStrokedDrawable(selectedColor));
        this.activity.settings.setBackgroundButtonSelected(selectedColor);
        activity.applyRowBackgrounds();
    }
}
