package com.brisanor.android.lcmn.events;

/**
 * Used to inform different parts of the application that purchases were restored.
 */

public class BillingPurchasesRestoredEvent {
}
