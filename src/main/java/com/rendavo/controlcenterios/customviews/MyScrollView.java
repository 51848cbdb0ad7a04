/*
 * A ScrollView whose scrolling can be switched off. After setScrolling(false), both touch entry
 * points return false, so the view neither takes touches from its children nor scrolls;
 * setScrolling(true) restores normal ScrollView handling.
 */
package com.rendavo.controlcenterios.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    private boolean scrollingEnabled = true;

    private boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here lets touch events reach the child views instead of being taken as a
        // scroll.
        return isScrollingEnabled() ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isScrollingEnabled() ? super.onTouchEvent(event) : false;
    }

    public void setScrolling(boolean scrolling) {
        scrollingEnabled = scrolling;
    }
}
