package com.brisanor.android.cmn.network.serializer;

import org.xml.sax.SAXException;

/**
 * Hands the body on as the raw string. A body that is XML is still checked for an error element,
 * as in the base serializer; a body that is not XML is accepted as it is.
 */
public class BaseCoverpageStringResponseSerializer extends BaseCoverpageXMLResponseSerializer {

    private String responseString;

    @Override
    public void processResponse(String responseString) throws Exception {
        // Stored before parsing, so the string is returned even when the body is not XML.
        this.responseString = responseString;
        try {
            // Any exception other than SAXException from the base parse still reaches the caller.
            super.processResponse(responseString);
        } catch (SAXException notXml) {
            // plain text answer
        }
    }

    @Override
    public Object getSerializedResponse() {
        return responseString;
    }
}
