package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.f_2;

/**
 * Writes the picked color into the gradient end color, then redraws the background
 * preview.
 */
class IconColorListener extends f_2.e_2 {

    final ApprearanceActivity activity;

    IconColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.settings.getBackground().setEndColor(selectedColor);
        activity.refreshBackgroundState();
    }
}
