package com.brisanor.android.lcmn.events;

/**
 * Event fired to notify application that subscription is closing.
 */
public class SubscriptionCloseEvent {
}
