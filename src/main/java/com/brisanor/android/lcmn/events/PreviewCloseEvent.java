package com.brisanor.android.lcmn.events;

/**
 * Event fired to notify application that preview of the Publication is closing.
 */
public class PreviewCloseEvent {
}
