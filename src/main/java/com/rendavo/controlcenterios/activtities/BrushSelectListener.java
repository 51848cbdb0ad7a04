/*
 * Receives the brush dialog's result for the screenshot editor. On confirm it makes the tapped
 * tool button the only selected one, stores the color and size on the activity, applies them and
 * closes the dialog. Cancel only closes the dialog.
 */
package com.rendavo.controlcenterios.activtities;

import android.view.View;

import com.rendavo.controlcenterios.dialog.BrushDialog;

class BrushSelectListener implements BrushDialog.BrushListener {

    final CropScreenShotActivity activity;
    final View view;
    final BrushDialog dialog;

    BrushSelectListener(CropScreenShotActivity activity, View view, BrushDialog dialog) {
        this.activity = activity;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm(int color, int size) {
        activity.deselectToolButtons();
        view.setSelected(true);
        activity.brushColor = color;
        activity.brushSize = size;
        activity.applyBrushSettings();
        dialog.dismiss();
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }
}
