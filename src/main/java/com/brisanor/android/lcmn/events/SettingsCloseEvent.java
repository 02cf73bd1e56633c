/*
 * Empty event class; receivers react to its type, not to any data.
 */
package com.brisanor.android.lcmn.events;

public class SettingsCloseEvent {
}
