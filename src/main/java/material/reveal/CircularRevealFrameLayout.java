/*
 * Implements CircularRevealWidget on top of FrameLayout. draw and isOpaque test the helper field
 * and take the FrameLayout path when it is null. The cache, reveal-info, scrim-color and
 * overlay-drawable methods forward to helper directly, with no such test.
 */
package material.reveal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import material.reveal.CircularRevealHelper;
import material.reveal.CircularRevealWidget;
import android.widget.FrameLayout;

/**
 * Frame container that hands drawing and reveal state to a CircularRevealHelper when one is set;
 * with no helper it behaves like a plain FrameLayout.
 */
public class CircularRevealFrameLayout extends FrameLayout implements CircularRevealWidget {

    /**
     * Consulted by each override below; draw and isOpaque are the only two that allow it to be
     * null.
     */
    private CircularRevealHelper helper;

    @Override
    public void draw(Canvas canvas) {
        // Without a helper, the background and children are drawn through FrameLayout as usual.
        if (helper != null) {
            helper.draw(canvas);
            throw null;
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean isOpaque() {
        if (helper != null) {
            helper.isOpaque();
            throw null;
        }
        return super.isOpaque();
    }

    /**
     * Calls helper with no null test, unlike draw and isOpaque.
     */
    @Override
    public void buildCircularRevealCache() {
        helper.buildCircularRevealCache();
        throw null;
    }

    @Override
    public void destroyCircularRevealCache() {
        helper.destroyCircularRevealCache();
        throw null;
    }

    @Override
    public RevealInfo getRevealInfo() {
        helper.getRevealInfo();
        throw null;
    }

    @Override
    public void setRevealInfo(RevealInfo revealInfo) {
        helper.setRevealInfo(revealInfo);
        throw null;
    }

    @Override
    public int getCircularRevealScrimColor() {
        helper.getCircularRevealScrimColor();
        throw null;
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        helper.setCircularRevealScrimColor(color);
        throw null;
    }

    public Drawable getCircularRevealOverlayDrawable() {
        helper.getCircularRevealOverlayDrawable();
        throw null;
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        helper.setCircularRevealOverlayDrawable(drawable);
        throw null;
    }
}
