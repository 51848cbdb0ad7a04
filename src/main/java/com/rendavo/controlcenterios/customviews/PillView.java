/*
 * Draws a filled, anti-aliased pill of a fixed size and color at the view's top-left corner, using
 * barWidth and barHeight rather than the measured size.
 */
package com.rendavo.controlcenterios.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class PillView extends View {
    int barWidth=300, barHeight=20;
    int color = Color.RED;

    public PillView(Context context, int width, int height, int color) {
        super(context);
        this.barWidth = width;
        this.barHeight = height;
        this.color = color;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        // two end circles joined by a rectangle form the pill shape
        int circleRadius = barHeight/2;

        // With width 300 and height 20, the radius is 10: the circles are centred at x 10 and x
        // 290, and a rectangle joins them from x 10 to x 290.
        canvas.drawCircle(circleRadius,circleRadius,circleRadius,paint);
        canvas.drawCircle(barWidth-circleRadius,circleRadius,circleRadius,paint);
        canvas.drawRect(circleRadius,0,barWidth-circleRadius,barHeight,paint);
        super.onDraw(canvas);
    }

    /**
     * New sizes are used only on the next onDraw; nothing here requests a redraw.
     */
    public void setHeight(int barHeight) {
        this.barHeight = barHeight;
    }

    public void setWidth(int barWidth) {
        this.barWidth = barWidth;
    }
}
