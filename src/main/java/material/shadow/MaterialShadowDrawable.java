/*
 * Drawable wrapper for material shadows that supplies static padding formulas from a corner radius
 * and a shadow size.
 */
package material.shadow;

import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawableWrapperCompat;

public class MaterialShadowDrawable extends DrawableWrapperCompat {

    /**
     * Cosine of 45 degrees, about 0.7071, so a shadow of size s adds about 0.29 times s of padding
     * at the corners.
     */
    static final double COS_45 = Math.cos(Math.toRadians(45.0));

    @Override
    public boolean getPadding(Rect padding) {
        throw null;
    }

    public void setMaxShadowSize(float size) {
        throw null;
    }

    public void setShadowSize(float horizontalMargin, float verticalMargin) {
        throw null;
    }

    /**
     * Starts with no wrapped drawable.
     */
    protected MaterialShadowDrawable() {
        super(null);
    }

    public float getCornerRadius() {
        throw null;
    }

    public final void setCornerRadius(float f) {
        throw null;
    }

    /**
     * Uses 1.5 times the radius, plus the corner term when requested: radius 4 and shadow 10 give
     * 6 + 2.93 = 8.93, or 6 without the term.
     */
    public static float calculateVerticalPadding(float cornerRadius, float maxShadowSize, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) ((cornerRadius * 1.5f) + ((1 - COS_45) * maxShadowSize));
        } else {
            return cornerRadius * 1.5f;
        }
    }

    /**
     * Uses the radius itself: radius 4 and shadow 10 give 6.93, or 4 without the corner term.
     */
    public static float calculateHorizontalPadding(float cornerRadius, float maxShadowSize, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) (cornerRadius + ((1 - COS_45) * maxShadowSize));
        } else {
            return cornerRadius;
        }
    }
}
