/*
 * Event object with no data; its type alone is the signal.
 */
package com.brisanor.android.lcmn.events;

public class PricesUpdatedEvent {

    public PricesUpdatedEvent() {
    }
}
