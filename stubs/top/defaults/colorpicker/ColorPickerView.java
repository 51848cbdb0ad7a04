// Stand-in for the colour picker library top.defaults.colorpicker (duanhong169/ColorPicker 1.1.6), which
// is on no reachable registry: the picker view. It draws a hue/saturation palette, a brightness bar and,
// when enabled, an alpha bar; touching them picks a colour, which goes to every subscribed observer.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the picked colour as an hsv array plus an alpha value, which the setters fill, the draw
 * pass reads and touches change. Measuring sizes the view from its width: a palette 0.6 of the
 * width tall, then one strip per enabled bar. A touch-down decides which area the gesture edits,
 * and later moves keep editing it. Each change is redrawn and sent to every subscriber. The hue
 * and saturation area here is a flat rectangle, whereas the library picks them on a round colour
 * wheel.
 */
public class ColorPickerView extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xff;
    private boolean enabledBrightness = true;
    private boolean enabledAlpha = false;
    private int touchArea = -1; // 0 palette, 1 brightness bar, 2 alpha bar
    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitialColor(int color) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        invalidate();
    }

    public void setEnabledBrightness(boolean enabled) {
        enabledBrightness = enabled;
        requestLayout();
    }

    public void setEnabledAlpha(boolean enabled) {
        enabledAlpha = enabled;
        requestLayout();
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public int getColor() {
        return Color.HSVToColor(enabledAlpha ? alpha : 0xff, hsv);
    }

    private float paletteHeight(int width) {
        return width * 0.6f;
    }

    private float barHeight(int width) {
        return width / 10f;
    }

    private float gap(int width) {
        return width / 25f;
    }

    private int[] bars() {
        if (enabledBrightness && enabledAlpha) return new int[]{1, 2};
        if (enabledBrightness) return new int[]{1};
        if (enabledAlpha) return new int[]{2};
        return new int[0];
    }

    private float barTop(int index) {
        int w = getWidth();
        return paletteHeight(w) + gap(w) + index * (barHeight(w) + gap(w));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            width = (int) (300 * getResources().getDisplayMetrics().density);
        }
        int height = (int) (paletteHeight(width) + bars().length * (gap(width) + barHeight(width)));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        float ph = paletteHeight(w);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, ph, paint);
        // saturation falls to white towards the bottom
        paint.setShader(new LinearGradient(0, 0, 0, ph, 0x00ffffff, Color.WHITE, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, ph, paint);
        paint.setShader(null);
        drawMarker(canvas, hsv[0] / 360f * w, (1f - hsv[1]) * ph);

        int[] bars = bars();
        for (int i = 0; i < bars.length; i++) {
            float top = barTop(i);
            float bottom = top + barHeight(w);
            float position;
            if (bars[i] == 1) {
                int full = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
                paint.setShader(new LinearGradient(0, 0, w, 0, Color.BLACK, full, Shader.TileMode.CLAMP));
                position = hsv[2];
            } else {
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(0, top, w, bottom, paint);
                int opaque = Color.HSVToColor(hsv);
                paint.setShader(new LinearGradient(0, 0, w, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
                position = alpha / 255f;
            }
            canvas.drawRect(0, top, w, bottom, paint);
            paint.setShader(null);
            drawMarker(canvas, position * w, (top + bottom) / 2);
        }
    }

    private void drawMarker(Canvas canvas, float x, float y) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getWidth() / 100f + 1);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, y, barHeight(getWidth()) / 3, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        if (w == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchArea = -1;
            if (event.getY() < paletteHeight(w)) {
                touchArea = 0;
            } else {
                int[] bars = bars();
                int index = (int) ((event.getY() - paletteHeight(w)) / (gap(w) + barHeight(w)));
                if (index < bars.length) {
                    touchArea = bars[index];
                }
            }
        }
        float fx = Math.max(0f, Math.min(1f, event.getX() / w));
        switch (touchArea) {
            case 0:
                hsv[0] = Math.min(fx * 360f, 359.9f);
                hsv[1] = 1f - Math.max(0f, Math.min(1f, event.getY() / paletteHeight(w)));
                if (!enabledBrightness) {
                    hsv[2] = 1f; // the palette shows full brightness
                }
                break;
            case 1:
                hsv[2] = fx;
                break;
            case 2:
                alpha = Math.round(fx * 255);
                break;
            default:
                return false;
        }
        invalidate();
        int color = getColor();
        for (ColorObserver observer : observers) {
            observer.onColor(color, true, true);
        }
        return true;
    }
}
