// Stand-in for the colour picker library top.defaults.colorpicker (duanhong169/ColorPicker 1.1.6), which
// is on no reachable registry: the listener a ColorPickerView reports each picked colour to.
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
