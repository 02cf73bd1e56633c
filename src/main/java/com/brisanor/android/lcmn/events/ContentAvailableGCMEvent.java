/*
 * Event object that carries the Context passed in at construction.
 */
package com.brisanor.android.lcmn.events;

import android.content.Context;

public class ContentAvailableGCMEvent {


    public Context context;

    public ContentAvailableGCMEvent(Context context) {
        this.context = context;
    }
}
