package com.rendavo.controlcenterios.activtities;

import com.rendavo.controlcenterios.screencapture.QuickToggles;

import top.defaults.colorpicker.f_2;

class TitleColorListener extends f_2.e_2{

    final ApprearanceActivity activity;

    TitleColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.textColorView.setBackground(QuickToggles.createStrokedDrawable(selectedColor));
        this.activity.settings.setTextColor(selectedColor);
        this.activity.statusText.setTextColor(selectedColor);
    }
}
