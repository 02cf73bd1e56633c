package com.brisanor.android.lcmn.managers.authentication;

/**
 * Asks a sign-in service and hands its answer to an authentication strategy.
 */
public interface AuthenticationDataProvider {

    interface CompletionHandler {
        /**
         * error is null on success; the type of data depends on the provider.
         */
        void onComplete(Throwable error, Object data);
    }

    void runWithCompletionHandler(CompletionHandler completion);
}
