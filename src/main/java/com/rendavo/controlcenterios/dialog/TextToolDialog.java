/*
 * A non-cancelable dialog for typing text and picking its color, starting from the color given to
 * the constructor. Picker changes are kept in textColor. OK sends the trimmed text and that color
 * to the listener, and Cancel calls onCancel. The listener must be set before any tap and must
 * dismiss the dialog itself.
 */
package com.rendavo.controlcenterios.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.rendavo.controlcenterios.R;

import top.defaults.colorpicker.ColorPickerView;

public class TextToolDialog extends Dialog {
    private TextListener listener;
    private ColorPickerView colorPicker;
    private EditText textField;
    private int textColor;

    public interface TextListener {
        void onConfirm(String text, int color);

        void onCancel();
    }

    public TextToolDialog(Activity activity, int textColor) {
        super(activity);
        this.textColor = textColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tool_text);
        colorPicker = findViewById(R.id.colorPicker);
        textField = findViewById(R.id.edt);
        colorPicker.setInitialColor(textColor);

        colorPicker.subscribe((color, fromUser, shouldPropagate) -> {
            textColor = color;
        });
        findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            listener.onCancel();
        });

        findViewById(R.id.txt_ok).setOnClickListener(v -> {
            // Because of trim(), whitespace-only input arrives as an empty string; nothing here
            // blocks an empty confirm.
            listener.onConfirm(textField.getText().toString().trim(), textColor);
        });
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }
}
