package com.brisanor.android.cmn.network;

import java.io.File;

/**
 * An HTTP request with parameters and headers, run either blocking or in the background with
 * callbacks on the main thread.
 */
public interface INetworkRequest {

    interface CompletionHandler {
        void onSuccess(Object response);

        void onError(Exception error);
    }

    interface ProgressHandler {
        void onProgress(int bytesRead, int bytesTotal);
    }

    void setRequestParameter(String name, String value);

    void setRequestParameter(String name, int value);

    void setRequestParameter(String name, File file);

    void setRequestHeader(String name, String value);

    /**
     * Blocks the calling thread until the response is read, so keep it off the main thread;
     * failures come out as exceptions.
     */
    Object run() throws Exception;

    void runWithCompletionHandler(CompletionHandler handler);

    void cancel();
}
