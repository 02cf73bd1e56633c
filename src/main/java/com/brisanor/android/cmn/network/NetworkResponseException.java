/*
 * Carries the HTTP status code, the status message and the decoded or raw error body out of a
 * failed request; the two-argument constructor leaves the body null.
 */
package com.brisanor.android.cmn.network;

public class NetworkResponseException extends Exception {

    private int statusCode;
    private Object response = null;

    public NetworkResponseException (int statusCode, String message, Object response) {
        super(message);
        this.statusCode = statusCode;
        this.response = response;
    }

    public Object getResponse () {
        return this.response;
    }

    public int getStatusCode () {
        return statusCode;
    }

    public NetworkResponseException (int statusCode, String message)  {
        this(statusCode,message,null);
    }
}
