/*
 * Applies a picked home bar color on the appearance screen by painting homeBarColorView and
 * storing the setting. It then empties homeBarPreview and calls rebuildPreview to redraw it.
 */
package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class PreviewColorListener extends ColorPickerPopup.ColorPickerObserver{

    final ApprearanceActivity activity;

    PreviewColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.homeBarColorView.setBackgroundColor(selectedColor);
        this.activity.settings.setHomeBarColor(selectedColor);
        this.activity.homeBarPreview.removeAllViews();
        this.activity.rebuildPreview();
    }
}
