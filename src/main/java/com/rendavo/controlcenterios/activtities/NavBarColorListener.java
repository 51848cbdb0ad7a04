package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.f_2;

/**
 * Writes the picked color into the nav bar slot of the bar colors, then redraws the background
 * preview.
 */
class NavBarColorListener extends f_2.e_2{

    final ApprearanceActivity activity;

    NavBarColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.settings.getBarColors().setNavBarColor(selectedColor);
        activity.refreshBackgroundState();
    }
}
