package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.f_2;

class ButtonColorListener extends f_2.e_2 {

    final ApprearanceActivity activity;

    ButtonColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.buttonColorView.setBackgroundColor(selectedColor);
        this.activity.settings.setBackgroundButton(selectedColor);
        activity.applyRowBackgrounds();
    }
}
