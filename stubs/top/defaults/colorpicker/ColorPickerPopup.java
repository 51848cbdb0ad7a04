// Stand-in for the colour picker library top.defaults.colorpicker (duanhong169/ColorPicker 1.1.6), which
// is on no reachable registry: ColorPickerPopup with the half-restored names the app calls
// (initialColor, build, show); the rest of the builder and the popup itself are those of f_2.
package top.defaults.colorpicker;

import android.content.Context;
import android.view.View;

public class ColorPickerPopup extends f_2 {

    ColorPickerPopup(Builder builder) {
        super(builder);
    }

    public void show(View parent, f_2.e_2 observer) {
        a(parent, observer);
    }

    public static class Builder extends f_2.d_2 {

        public Builder(Context context) {
            super(context);
        }

        public Builder initialColor(int color) {
            a(color);
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }
}
