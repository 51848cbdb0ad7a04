package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.f_2;

/**
 * Writes the picked color into the gradient start color, then redraws the background
 * preview.
 */
class StatusBarColorListener extends f_2.e_2{

    final ApprearanceActivity activity;

    StatusBarColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.settings.getBackground().setStartColor(selectedColor);
        activity.refreshBackgroundState();
    }
}
