/*
 * Custom view that draws a fixed number of rounded signal bars, each taller than the one to its
 * left. Bar rectangles are computed once in onMeasure and reused by onDraw. The first signalLevel
 * bars are painted in the current color and the rest in the empty color. setSignalStrength changes
 * the level and requests a redraw.
 */
package com.rendavo.controlcenterios.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.rendavo.controlcenterios.R;

import com.rendavo.controlcenterios.screencapture.QuickToggles;

public class SignalStrengthView extends View {
    Paint currentPaint;
    Paint emptyPaint;

    RectF[] bars;
    int measuredWidth;
    int measuredHeight;
    float barGap;
    float barWidth;
    int signalLevel = 3;
    int barCount = 4;
    float cornerRadius = 4;

    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setColor(getResources().getColor(R.color.color_current_signal));

        emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        emptyPaint.setColor(getResources().getColor(R.color.color_empty_signal));
        // Shifting right by one halves the pixel value of 3dp with integer rounding down, e.g. 9px
        // gives a 4px radius.
        cornerRadius = QuickToggles.dpToPx(context, 3) >> 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < bars.length; i++) {
            // A level of zero or less leaves every bar empty, and any level at or above the bar
            // count fills all of them.
            if (i < signalLevel) {
                canvas.drawRoundRect(bars[i], cornerRadius, cornerRadius, currentPaint);
            } else {
                canvas.drawRoundRect(bars[i], cornerRadius, cornerRadius, emptyPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is taken whatever the measure mode, so the view fills whatever it is
        // offered.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
        // Geometry is built only on the first measure pass; later size changes keep the original
        // rectangles.
        if (bars == null) {
            bars = new RectF[barCount];
            // Four bars of width/5.5 leave 1.5 bar widths for three gaps: width 110 gives bars of
            // 20 and gaps of 10, lefts at 0, 30, 60 and 90. Tops fall by a fifth of the height per
            // bar, from 0.6h for the first bar to 0 for the fourth.
            barWidth = measuredWidth / 5.5f;
            barGap = (measuredWidth - barWidth * barCount) / 3f;

            for (int i = 0; i < barCount; i++) {
                bars[i] = new RectF(
                        i * (barWidth + barGap),
                        measuredHeight * 0.6f -(i* measuredHeight *0.2f) ,
                        i * (barWidth + barGap) + barWidth,
                        measuredHeight
                );
            }
        }
    }

    public void setSignalStrength(int level) {
        signalLevel = level;
        invalidate();
    }
}
