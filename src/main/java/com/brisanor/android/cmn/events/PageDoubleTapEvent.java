package com.brisanor.android.cmn.events;

import android.view.MotionEvent;
import android.view.View;

/**
 * Posted when a page or a zone on it is tapped twice; carries the touch and the tapped view.
 */
public class PageDoubleTapEvent {

    private final MotionEvent motionEvent;
    private final View target;

    public PageDoubleTapEvent(MotionEvent motionEvent, View target) {
        this.motionEvent = motionEvent;
        this.target = target;
    }

    /**
     * Returns the very MotionEvent given to the constructor; no copy is taken.
     */
    public MotionEvent getMotionEvent() {
        return motionEvent;
    }

    public View getTarget() {
        return target;
    }
}
