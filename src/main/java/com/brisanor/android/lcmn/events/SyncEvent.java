/*
 * Event object reporting a sync result as a success flag and a count of changes.
 */
package com.brisanor.android.lcmn.events;

/**
 * Generic Sync Event
 */

public class SyncEvent {

    public int changesCount;

    public boolean success;

    public SyncEvent(boolean success, int changesCount) {
        this.success = success;
        this.changesCount = changesCount;
    }
}
