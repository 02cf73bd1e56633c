/*
 * Sends a user name and password to the Piano login and passes the outcome on to a
 * CompletionHandler.
 */
package com.brisanor.android.lcmn.managers.authentication;

import eu.pianomedia.Piano;

/**
 * Signs in with Piano; the answer is the Piano.LoginResult that PianoAuthenticationStrategy reads.
 */
public class PianoAuthenticationDataProvider implements AuthenticationDataProvider {

    private final String username;
    private final String password;

    public PianoAuthenticationDataProvider(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void runWithCompletionHandler(final CompletionHandler completion) {
        Piano.getInstance().logUserIn(username, password, new Piano.LoginHandler() {
            @Override
            public void onLoginResult(Piano.LoginResult loginResult, Exception e) {
                // The result is passed only when no exception came back, so the handler gets
                // either an error with null data or a null error with the login result.
                completion.onComplete(e, e == null ? loginResult : null);
            }
        });
    }
}
