package material.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class MaterialResources {
  /**
   * Prefers resolving the attribute's resource id through AppCompatResources. Falls back to the
   * TypedArray's own value when the attribute holds no resource id or that lookup returns null.
   */
  public static ColorStateList getColorStateList(
    Context context, TypedArray attributes, int index) {
    if (attributes.hasValue(index)) {
      int resourceId = attributes.getResourceId(index, 0);
      if (resourceId != 0) {
        ColorStateList list = AppCompatResources.getColorStateList(context, resourceId);
        if (list != null) {
          return list;
        }
      }
    }
    return attributes.getColorStateList(index);
  }

  /**
   * Same lookup order as getColorStateList, for drawables.
   */
  public static Drawable getDrawable(Context context, TypedArray attributes, int index) {
    if (attributes.hasValue(index)) {
      int resourceId = attributes.getResourceId(index, 0);
      if (resourceId != 0) {
        Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
        if (drawable != null) {
          return drawable;
        }
      }
    }
    return attributes.getDrawable(index);
  }
}
