package com.brisanor.android.cmn.fulltextsearch;

import android.content.Context;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads an app asset holding a JSON object that maps each accented character to the character it
 * is folded to, e.g. {"é": "e"}.
 */
public class AccentMapParser {

    private static final Logger logger = LoggerFactory.getLogger(AccentMapParser.class);

    /**
     * Returns null when the asset is missing or is no JSON object.
     */
    public static JSONObject parseToJsonObject(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // read with a non-empty buffer returns at least one byte or -1, so "> 0" stops only at
            // the end of the stream.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            // Decoded only once all bytes are in, so a multi-byte character split across two reads
            // stays whole.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            // A missing asset, a bad encoding and malformed JSON all end here and give null.
            logger.error("Accent map " + fileName + " not read", e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // nothing left to do
            }
        }
    }
}
