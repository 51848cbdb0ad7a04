/*
 * A non-cancelable yes/no dialog. The title and message from the constructor are put into the
 * layout when the dialog is created, and OK and Cancel call the listener's onConfirm and onCancel.
 * Nothing here dismisses the dialog, so the listener must do it. Back press and outside taps can't
 * close it either.
 */
package com.rendavo.controlcenterios.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.rendavo.controlcenterios.R;

public class ConfirmDialog extends Dialog {

    private String title;
    private String message;
    private ConfirmListener listener;

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public ConfirmDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog);
        TextView txtTitle = findViewById(R.id.txt_title_turn_on);
        TextView txtMessage = findViewById(R.id.txt_message);
        TextView txtCancel = findViewById(R.id.txt_cancel);
        TextView txtOk = findViewById(R.id.txt_ok);
        txtCancel.setText(R.string.cancel);
        txtOk.setText(R.string.str_ok);
        txtTitle.setText(title);
        txtMessage.setText(message);

        // The listener is read at click time, so setListener may come after construction but must
        // come before any tap.
        txtOk.setOnClickListener(v -> listener.onConfirm());

        txtCancel.setOnClickListener(v -> listener.onCancel());
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }
}
