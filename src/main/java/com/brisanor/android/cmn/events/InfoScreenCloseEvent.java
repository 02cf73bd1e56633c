package com.brisanor.android.cmn.events;

/**
 * Event fired to notify application that the info screen is closing.
 */
public class InfoScreenCloseEvent {
}
