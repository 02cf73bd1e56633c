package com.brisanor.android.lcmn.events;

/**
 * After billing store is initialised, event is posted to notify about the state.
 */

public class BillingStoreFinishedInitialisatoinEvent {

    public boolean success;

    /**
     * Carries whether billing store initialisation succeeded.
     */
    public BillingStoreFinishedInitialisatoinEvent(boolean success) {
        this.success = success;
    }
}
