// Stand-in for the support library's android.support.v4.view.MotionEventCompat, on the framework MotionEvent.
package android.support.v4.view;

import android.view.MotionEvent;

public class MotionEventCompat {

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }
}
