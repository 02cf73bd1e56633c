/*
 * Parses a response body into a JSONObject and returns it from getSerializedResponse. A top-level
 * array is accepted by wrapping it under "Results".
 */
package com.brisanor.android.cmn.network.serializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponseSerializer implements NetworkRequestResponseSerializer {
    protected JSONObject responseJSON;

    @Override
    public void processResponse(String responseString) throws Exception {
        try {
            responseJSON = new JSONObject(responseString);
        } catch (JSONException ex) {
            // JSON string is an array; wrap it under "Results"
            responseJSON = new JSONObject();
            // If the text is not a valid array either, this JSONException escapes processResponse.
            responseJSON.put("Results", new JSONArray(responseString));
        }
    }

    @Override
    public Object getSerializedResponse() {
        return responseJSON;
    }
}
