/*
 * Turns AppCompatSeekBar into a vertical slider. Measuring and sizing swap width and height, and
 * drawing is rotated a quarter turn. A touch moves the progress by the vertical drag distance from
 * where the finger went down, rather than jumping to the touched spot. An optional listener is
 * told about a press that stays nearly still for 300 ms.
 */
package com.rendavo.controlcenterios.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Progress and y position captured at ACTION_DOWN; ACTION_MOVE and ACTION_UP compute the new
     * progress from them.
     */
    float touchStartY=0, touchStartProgress=0;
    // Holds the pending long-touch check, so lifting the finger can cancel it.
    Handler longTouchHandler = new Handler();

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and shifting by the height makes the horizontal track draw upward, with
        // the minimum at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent measures with the specs swapped, then the result is swapped back so the view
        // takes its vertical size.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartProgress = getProgress();
                touchStartY = event.getY();

                if(longTouchListener!=null) {
                    // Report a long touch if the progress barely moved after 300 ms; lifting the
                    // finger before then cancels the check
                    longTouchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With a max of 20 or less, a move under 2 counts as still; above 20
                            // the limit is 8. The listener always receives 10, not the progress.
                            if((getMax()<=20 && Math.abs(getProgress()-touchStartProgress)<2) ||
                                    (getMax()>20 && Math.abs(getProgress()-touchStartProgress)<8)) {
                                longTouchListener.onLongTouch(10);
                            }
                        }
                    },300);
                }

                break;

            case MotionEvent.ACTION_UP:
                longTouchHandler.removeCallbacksAndMessages(null);
                // Dragging up raises the progress. With max 100, height 500, start 40 and the
                // finger 100 px higher: 40 + 100 × 100 / 500 = 60. setProgress clamps the result
                // to 0..max.
                setProgress((int) (touchStartProgress + (touchStartY - event.getY()) * getMax() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;

            case MotionEvent.ACTION_MOVE:
                setProgress((int) (touchStartProgress + (touchStartY - event.getY()) * getMax() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;

            case MotionEvent.ACTION_CANCEL:
                longTouchHandler.removeCallbacksAndMessages(null);
                break;
        }
        // Returning true while enabled keeps the whole gesture with this view.
        return true;
    }
    OnLongTouchListener longTouchListener;
    public void setOnLongTouchListener(OnLongTouchListener longTouchListener) {
        this.longTouchListener = longTouchListener;
    }
    public static interface OnLongTouchListener {
        public void onLongTouch(long progress);
    }
}
