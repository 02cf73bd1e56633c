package com.brisanor.android.lcmn.managers.authentication;

import eu.pianomedia.Piano;

/**
 * Logs the user in through Piano and hands back the Piano.LoginResult that PianoAuthenticationStrategy
 * evaluates.
 */
public class PianoAuthenticationDataProvider implements AuthenticationDataProvider {

    private String username;
    private String password;

    public PianoAuthenticationDataProvider(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void runWithCompletionHandler(final CompletionHandler completion) {
        try {
            Piano.getInstance().logUserIn(this.username, this.password, new Piano.LoginHandler() {
                @Override
                public void onLoginResult(Piano.LoginResult loginResult, Exception e) {
                    if (e != null) {
                        completion.onComplete(e, null);
                    } else {
                        completion.onComplete(null, loginResult);
                    }
                }
            });
        } catch (Exception e) {
            completion.onComplete(e, null);
        }
    }
}
