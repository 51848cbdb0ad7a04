/*
 * A non-cancelable message dialog with a single OK button. The title and message come from the
 * constructor, and OK calls the listener's onConfirm.
 */
package com.rendavo.controlcenterios.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.rendavo.controlcenterios.R;

public class OneButtonDialog extends Dialog {

    private String title;
    private String message;
    private OneButtonListener listener;

    public interface OneButtonListener {
        void onConfirm();
    }

    public OneButtonDialog(Activity activity, String title, String message) {
        super(activity);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_one_button);
        TextView txtTitle = findViewById(R.id.txt_title_turn_on);
        TextView txtMessage = findViewById(R.id.txt_message);
        TextView txtOk = findViewById(R.id.txt_ok);
        txtOk.setText(R.string.str_ok);
        txtTitle.setText(title);
        txtMessage.setText(message);

        // Nothing here dismisses the dialog, so onConfirm has to close it. The listener also has
        // to be set before OK is tapped.
        txtOk.setOnClickListener(v -> listener.onConfirm());
    }

    public void setListener(OneButtonListener listener) {
        this.listener = listener;
    }
}
