/*
 * Handles the text tool dialog's result. On confirm it makes the tapped button the only selected
 * tool and records the color in brushColor. It then adds the text to the photo editor in that
 * color and closes the dialog.
 */
package com.rendavo.controlcenterios.activtities;

import android.view.View;

import com.rendavo.controlcenterios.dialog.TextToolDialog;

class TextSelectListener implements TextToolDialog.TextListener {

    final CropScreenShotActivity activity;
    final View view;
    final TextToolDialog dialog;

    TextSelectListener(CropScreenShotActivity activity, View view, TextToolDialog dialog) {
        this.activity = activity;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm(String text, int color) {
        activity.deselectToolButtons();
        view.setSelected(true);
        activity.brushColor = color;
        activity.photoEditor.addText(text, color);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }
}
