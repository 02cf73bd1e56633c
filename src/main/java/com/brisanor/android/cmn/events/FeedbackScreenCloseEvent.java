package com.brisanor.android.cmn.events;

/**
 * Event fired to notify application that the feedback screen is closing.
 */
public class FeedbackScreenCloseEvent {
}
