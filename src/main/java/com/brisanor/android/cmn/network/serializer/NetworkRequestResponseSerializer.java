package com.brisanor.android.cmn.network.serializer;

/**
 * Turns the body of a response into the object a request hands to its caller.
 */
public interface NetworkRequestResponseSerializer {

    void processResponse(String responseString) throws Exception;

    /**
     * Call after processResponse, which fills it.
     */
    Object getSerializedResponse();
}
