package com.rendavo.controlcenterios.activtities;

import com.rendavo.controlcenterios.screencapture.QuickToggles;

import top.defaults.colorpicker.f_2;

class ButtonDrawableColorListener extends f_2.e_2{

    final ApprearanceActivity activity;

    ButtonDrawableColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.buttonSelectedColorView.setBackground(QuickToggles.createStrokedDrawable(selectedColor));
        this.activity.settings.setBackgroundButtonSelected(selectedColor);
        activity.applyRowBackgrounds();
    }
}
