package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;

/**
 * Theme attribute and resource lookups by name.
 */
public class ThemeUtil {

    /**
     * Resolves a theme attribute of the context's theme. An unknown attribute (or id 0) gives an
     * empty value with data 0 rather than an exception.
     */
    public static TypedValue getAttribute(Context context, int attrResId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrResId, typedValue, true);
        return typedValue;
    }

    /**
     * Id of a resource of the application's package by its name and type name ("attr", "layout",
     * "id", ...); 0 when there is none.
     */
    public static int getResourceId(Context context, String name, String type) {
        return ResourcesUtil.getResId(context, name, type);
    }

    /**
     * Colours for the pressed, focused and selected states, and for every other state.
     */
    public static ColorStateList makeDefaultSelector(Context context, int pressedColor, int focusedColor, int selectedColor, int defaultColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_focused },
                new int[] { android.R.attr.state_selected },
                new int[] {}
        };
        int[] colors = new int[] { pressedColor, focusedColor, selectedColor, defaultColor };
        return new ColorStateList(states, colors);
    }
}
