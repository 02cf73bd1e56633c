/*
 * Builds a GET request named Sync that asks for JSON, and returns the parsed body as a JSONObject
 * through getJSONResponse once the request has run.
 */
package com.brisanor.android.cmn.network;

import com.brisanor.android.cmn.interfaces.IJSONNetworkRequest;
import com.brisanor.android.cmn.network.serializer.JSONResponseSerializer;

import java.util.Date;

import org.json.JSONObject;

public class SyncNetworkRequest extends BaseCoverpageNetworkRequest implements IJSONNetworkRequest {

    public SyncNetworkRequest (Date latestModificationDate) {
        super(NetworkRequest.NetworkRequestMethod.GET,"Sync");
        this.setResponseSerializer(new JSONResponseSerializer());
        // The date is sent as whole seconds since the epoch, so a Date at 1500 ms becomes "1".
        this.setRequestParameter("date",Long.valueOf(latestModificationDate.getTime()/1000L).toString());
        this.setRequestHeader("accept","application/json");
    }

    @Override
    public JSONObject getJSONResponse() {
        return (JSONObject)this.getResponseSerializer().getSerializedResponse();
    }
}
