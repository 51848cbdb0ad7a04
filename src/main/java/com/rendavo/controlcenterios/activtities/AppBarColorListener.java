package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.f_2;

/**
 * Writes the picked color into the plain background color, then redraws the background
 * preview.
 */
class AppBarColorListener extends f_2.e_2 {

    final ApprearanceActivity activity;

    AppBarColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.settings.getBackground().setBackgroundColor(selectedColor);
        this.activity.refreshBackgroundState();
    }
}
