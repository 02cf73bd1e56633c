/*
 * Parses an XML response through the parent serializer, then turns the first "error" element found
 * anywhere below the root into an exception that carries that element's text.
 */
package com.brisanor.android.cmn.network.serializer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BaseCoverpageXMLResponseSerializer extends XMLResponseSerializer {

    @Override
    public void processResponse(String responseString) throws Exception {
        super.processResponse(responseString);
        NodeList errorElements = xmlDocument.getDocumentElement().getElementsByTagName("error");
        if (errorElements != null && errorElements.getLength() > 0) {
            Element errorElement = (Element) errorElements.item(0);
            throw new Exception(errorElement.getTextContent());
        }
    }
}
