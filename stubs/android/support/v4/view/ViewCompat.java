// Stand-in for the support library's android.support.v4.view.ViewCompat, on the framework View.
package android.support.v4.view;

import android.view.View;

/**
 * Calls View directly, without the support library's API-level fallbacks.
 */
public class ViewCompat {

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }

    public static boolean canScrollVertically(View view, int direction) {
        return view.canScrollVertically(direction);
    }

    public static boolean canScrollHorizontally(View view, int direction) {
        return view.canScrollHorizontally(direction);
    }
}
