package com.brisanor.android.cmn.events;

import android.view.MotionEvent;
import android.view.View;

/**
 * Posted when a gallery page is tapped twice; carries the touch and the gallery page.
 */
public class GalleryDoubleTapEvent {

    private final MotionEvent motionEvent;
    private final View target;

    public GalleryDoubleTapEvent(MotionEvent motionEvent, View target) {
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
