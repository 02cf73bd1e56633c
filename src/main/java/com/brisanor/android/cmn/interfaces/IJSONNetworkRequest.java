package com.brisanor.android.cmn.interfaces;

import com.brisanor.android.cmn.network.INetworkRequest;

import org.json.JSONObject;

/**
 * A network request whose answer is a JSON object.
 */
public interface IJSONNetworkRequest extends INetworkRequest {

    /**
     * The request's answer, already parsed into a JSON object.
     */
    JSONObject getJSONResponse();
}
