/*
 * Event object carrying a single flag that tells whether the user is logged in.
 */
package com.brisanor.android.lcmn.events;

public class AuthenticationStatusChangedEvent {


    public boolean isUserLoggedIn;

    public AuthenticationStatusChangedEvent(boolean isUserLoggedIn) {
        this.isUserLoggedIn = isUserLoggedIn;
    }
}
