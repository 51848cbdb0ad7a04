package com.rendavo.controlcenterios.activtities;

import top.defaults.colorpicker.f_2;

class HomebarColorListener extends f_2.e_2 {

    final HomebarActivity activity;

    HomebarColorListener(HomebarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int selectedColor) {
        this.activity.colorView.setBackgroundColor(selectedColor);
        this.activity.settings.setHomeBarColor(selectedColor);
        this.activity.previewLayout.removeAllViews();
        this.activity.rebuildPreview();
    }


}
