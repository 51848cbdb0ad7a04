/*
 * Applies a picked home bar color on the home bar screen by painting the swatch and saving the
 * setting. It then empties the preview layout before rebuilding it.
 */
package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class HomebarColorListener extends ColorPickerPopup.ColorPickerObserver {

    final HomebarActivity activity;

    HomebarColorListener(HomebarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int selectedColor) {
        this.activity.colorView.setBackgroundColor(selectedColor);
        this.activity.settings.setHomeBarColor(selectedColor);
        // Clearing first means the rebuild starts from an empty layout.
        this.activity.previewLayout.removeAllViews();
        this.activity.rebuildPreview();
    }


}
