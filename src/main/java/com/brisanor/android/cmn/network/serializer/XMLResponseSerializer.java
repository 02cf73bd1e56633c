/*
 * Parses a response body into a DOM Document with external entities turned off. The Document is
 * kept in xmlDocument for subclasses and returned from getSerializedResponse.
 */
package com.brisanor.android.cmn.network.serializer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLResponseSerializer implements NetworkRequestResponseSerializer {
    protected Document xmlDocument;

    @Override
    public void processResponse(String responseString) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections into the text around them, so callers read one text
        // node instead of several.
        dbf.setCoalescing(true);
        disableExternalEntities(dbf);

        // Removes every U+FEFF mark, not just a leading one, since a mark before the root element
        // would be read as content ahead of it.
        String newResponseString = responseString.replace("\ufeff", "");

        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(newResponseString));
        xmlDocument = db.parse(inputSource);
    }

    // Keeps the parser from resolving external entities; features the parser doesn't support are skipped
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"
        };
        for (String feature : features) {
            try {
                // Each feature is set on its own, so the other one still applies when this parser
                // rejects one.
                dbf.setFeature(feature, false);
            } catch (ParserConfigurationException ignored) {
            }
        }
    }

    @Override
    public Object getSerializedResponse() {
        return xmlDocument;
    }
}
