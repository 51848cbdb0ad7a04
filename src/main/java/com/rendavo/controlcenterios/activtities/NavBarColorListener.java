package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.f_2;

/**
 * Writes the picked color into the gradient center color, then redraws the background
 * preview.
 */
class NavBarColorListener extends f_2.e_2{

    final ApprearanceActivity activity;

    NavBarColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.settings.getBackground().setCenterColor(selectedColor);
        activity.refreshBackgroundState();
    }
}
