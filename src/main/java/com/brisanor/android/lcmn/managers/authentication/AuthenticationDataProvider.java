package com.brisanor.android.lcmn.managers.authentication;

/**
 * Fetches the data an authentication strategy evaluates (the external service's XML answer, or the
 * Piano login result) and hands it back once, with the error when the fetch failed.
 */
public interface AuthenticationDataProvider {

    interface CompletionHandler {
        void onComplete(Throwable error, Object data);
    }

    void runWithCompletionHandler(CompletionHandler completion);
}
