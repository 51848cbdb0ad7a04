/*
 * A non-cancelable dialog for choosing a brush color and size, seeded from the constructor values.
 * The picker's changes are tracked in brushColor, while the size is read from the seek bar only
 * when OK is tapped. Both buttons hand off to the listener, which has to dismiss the dialog
 * itself. setListener must be called before any tap.
 */
package com.rendavo.controlcenterios.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.SeekBar;

import com.rendavo.controlcenterios.R;

import top.defaults.colorpicker.ColorPickerView;

public class BrushDialog extends Dialog {
    private BrushListener listener;
    private ColorPickerView colorPicker;
    private SeekBar seekBar;
    private int brushColor;
    private int brushSize;

    public interface BrushListener {
        void onConfirm(int brushColor, int brushSize);

        void onCancel();
    }

    public BrushDialog(Activity activity, int brushColor, int brushSize) {
        super(activity);
        this.brushColor = brushColor;
        this.brushSize = brushSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tool_brush);
        colorPicker = findViewById(R.id.colorPicker);
        seekBar = findViewById(R.id.seekBar);
        // The size runs from 0 to 100, and setProgress clamps an initial size outside that range.
        seekBar.setMax(100);
        seekBar.setProgress(brushSize);
        colorPicker.setInitialColor(brushColor);

        // Every picker change, user-made or not, overwrites brushColor, so OK reports the last
        // color shown.
        colorPicker.subscribe((color, fromUser, shouldPropagate) -> {
            brushColor = color;
        });
        findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            listener.onCancel();
        });

        findViewById(R.id.txt_ok).setOnClickListener(v -> {
            listener.onConfirm(brushColor, seekBar.getProgress());
        });
    }

    public void setListener(BrushListener listener) {
        this.listener = listener;
    }
}
