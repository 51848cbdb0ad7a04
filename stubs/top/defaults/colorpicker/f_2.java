// Stand-in for the colour picker library top.defaults.colorpicker (duanhong169/ColorPicker 1.1.6), which
// is on no reachable registry: its ColorPickerPopup under the obfuscated names the app calls
// (f_2 = the popup, d_2 = its Builder, e_2 = ColorPickerObserver, f_2.a(View, e_2) = show).
// The popup is a dialog holding a ColorPickerView, an optional colour indicator and OK / Cancel;
// OK reports the picked colour to the observer, Cancel reports nothing.
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class f_2 {
    private final Context context;
    private final int initialColor;
    private final boolean enableBrightness;
    private final boolean enableAlpha;
    private final String okTitle;
    private final String cancelTitle;
    private final boolean showIndicator;

    f_2(d_2 builder) {
        context = builder.context;
        initialColor = builder.initialColor;
        enableBrightness = builder.enableBrightness;
        enableAlpha = builder.enableAlpha;
        okTitle = builder.okTitle;
        cancelTitle = builder.cancelTitle;
        showIndicator = builder.showIndicator;
    }

    /** show(parent, observer). */
    public void a(View parent, e_2 observer) {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        ColorPickerView picker = new ColorPickerView(context);
        picker.setEnabledBrightness(enableBrightness);
        picker.setEnabledAlpha(enableAlpha);
        picker.setInitialColor(initialColor);
        layout.addView(picker);
        if (showIndicator) {
            View indicator = new View(context);
            indicator.setBackgroundColor(picker.getColor());
            layout.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2 * padding));
            picker.b((color, fromUser, shouldPropagate) -> indicator.setBackgroundColor(color));
        }
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(okTitle, (dialog, which) -> observer.a(picker.getColor()))
                .setNegativeButton(cancelTitle, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** ColorPickerPopup.Builder. */
    public static class d_2 {
        final Context context;
        int initialColor = 0xff000000;
        boolean enableBrightness = true;
        boolean enableAlpha = false;
        String okTitle = "OK";
        String cancelTitle = "Cancel";
        boolean showIndicator = true;

        public d_2(Context context) {
            this.context = context;
        }

        /** initialColor. */
        public d_2 a(int color) {
            initialColor = color;
            return this;
        }

        /** enableBrightness. */
        public d_2 b(boolean enable) {
            enableBrightness = enable;
            return this;
        }

        /** enableAlpha. */
        public d_2 a(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        /** okTitle. */
        public d_2 b(String title) {
            okTitle = title;
            return this;
        }

        /** cancelTitle. */
        public d_2 a(String title) {
            cancelTitle = title;
            return this;
        }

        /** showIndicator. */
        public d_2 c(boolean show) {
            showIndicator = show;
            return this;
        }

        /** build. */
        public f_2 a() {
            return new f_2(this);
        }
    }

    /** ColorPickerObserver: a(color) is onColorPicked. */
    public abstract static class e_2 {
        public abstract void a(int color);
    }
}
