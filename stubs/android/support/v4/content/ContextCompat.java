// Stand-in for the support library's android.support.v4.content.ContextCompat, on the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Works only on API 23 and later (Context.getColor), unlike the library, which falls back on older
 * versions.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
