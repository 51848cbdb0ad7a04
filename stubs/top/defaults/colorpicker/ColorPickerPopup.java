// Stand-in for the colour picker library top.defaults.colorpicker (duanhong169/ColorPicker 1.1.6), which
// is on no reachable registry: its ColorPickerPopup, with its Builder and ColorPickerObserver.
// The popup is a dialog holding a ColorPickerView, an optional colour indicator and OK / Cancel;
// OK reports the picked colour to the observer, Cancel reports nothing.
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Builds a dialog from the Builder's settings, holding a picker, an optional indicator strip kept
 * in step with the picker, and OK / Cancel buttons. OK passes the picker's colour to the observer,
 * and Cancel only dismisses.
 */
public class ColorPickerPopup {
    private final Context context;
    private final int initialColor;
    private final boolean enableBrightness;
    private final boolean enableAlpha;
    private final String okTitle;
    private final String cancelTitle;
    private final boolean showIndicator;

    ColorPickerPopup(Builder builder) {
        context = builder.context;
        initialColor = builder.initialColor;
        enableBrightness = builder.enableBrightness;
        enableAlpha = builder.enableAlpha;
        okTitle = builder.okTitle;
        cancelTitle = builder.cancelTitle;
        showIndicator = builder.showIndicator;
    }

    /**
     * The parent view is never used here: an AlertDialog is shown on its own, whereas the
     * library's popup is a PopupWindow placed over that parent.
     */
    public void show(View parent, ColorPickerObserver observer) {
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
            picker.subscribe((color, fromUser, shouldPropagate) -> indicator.setBackgroundColor(color));
        }
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(okTitle, (dialog, which) -> observer.onColorPicked(picker.getColor()))
                .setNegativeButton(cancelTitle, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static class Builder {
        final Context context;
        int initialColor = 0xff000000;
        boolean enableBrightness = true;
        boolean enableAlpha = false;
        String okTitle = "OK";
        String cancelTitle = "Cancel";
        boolean showIndicator = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            enableBrightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }

    public abstract static class ColorPickerObserver {
        public abstract void onColorPicked(int color);
    }
}
