package com.brisanor.android.cmn.events;

import android.view.View;

/**
 * Posted when a gallery page is pinched below its fitting scale; carries that page.
 */
public class PinchOutEvent {

    private final View target;

    /**
     * Holds the pinched view by reference and nothing else.
     */
    public PinchOutEvent(View target) {
        this.target = target;
    }

    public View getTarget() {
        return target;
    }
}
