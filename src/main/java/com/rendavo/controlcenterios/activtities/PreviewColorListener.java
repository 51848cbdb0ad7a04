package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.f_2;

class PreviewColorListener extends f_2.e_2{

    final ApprearanceActivity activity;

    PreviewColorListener(ApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.homeBarColorView.setBackgroundColor(selectedColor);
        this.activity.settings.setHomeBarColor(selectedColor);
        this.activity.homeBarPreview.removeAllViews();
        this.activity.rebuildPreview();
    }
}
