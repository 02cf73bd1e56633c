/*
 * Recolors a drawable with a source-in color filter, using either a given color or the shared
 * static default.
 */
package com.brisanor.android.cmn.utils;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class DrawableUtil {

    /**
     * Default for the one-argument overload. While it stays transparent, source-in tinting with it
     * makes the drawable fully invisible.
     */
    public static int normalColor = Color.TRANSPARENT;

    public static void tintDrawable(Drawable drawable) {
        tintDrawable(drawable, normalColor);
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate();
            ColorFilter cf = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawable.setColorFilter(cf);
        }
    }
}
