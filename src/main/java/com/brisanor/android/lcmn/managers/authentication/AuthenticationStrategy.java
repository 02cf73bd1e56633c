/*
 * Base for login strategies: holds the data provider, and subclasses override
 * runWithCompletionHandler, then report through onComplete, where callers treat a non-null error
 * as failure.
 */
package com.brisanor.android.lcmn.managers.authentication;

public class AuthenticationStrategy {

    public interface CompletionHandler {
        void onComplete(Throwable error);
    }

    protected AuthenticationDataProvider dataProvider;

    public AuthenticationDataProvider getDataProvider() {
        return dataProvider;
    }

    public AuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * The base version does nothing, so the handler is never called unless a subclass overrides
     * this.
     */
    public void runWithCompletionHandler(CompletionHandler completion) {
        // Override in subclass
    }

}
