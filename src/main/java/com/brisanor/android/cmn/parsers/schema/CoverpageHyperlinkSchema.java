/*
 * Holds a hyperlink string together with a substring and its replacement, and derives the link's
 * base address or its "id" query value from them. getStringParameter swaps the substring, cuts the
 * result at "?" and picks a part by Parameter, and hasParameter gates the id lookup. reinitialize
 * lets one instance be reused for another link. Type maps stored ordinals back to link kinds.
 */
package com.brisanor.android.cmn.parsers.schema;

import java.util.regex.Pattern;

public class CoverpageHyperlinkSchema {
    private String mUrl;
    private String mContent;
    private String mAuthority;

    public CoverpageHyperlinkSchema(String url, String content, String authority) {
        this.mUrl = url;
        this.mContent = content;
        this.mAuthority = authority;
    }

    public void reinitialize(String url, String content, String authority) {
        this.mUrl = url;
        this.mContent = content;
        this.mAuthority = authority;
    }

    public boolean hasParameter(Parameter param) {
        boolean has = false;

        // With no url nothing is present, so both cases return false.
        if (mUrl != null) {
            switch (param) {
                case URL:
                    has = true;
                    break;
                case ID:
                    // Matches "id" anywhere in the raw url, in the path or inside another key as
                    // well, so it only filters before the query pairs are scanned.
                    has = mUrl.contains("id");
                    break;
            }
        }

        return has;
    }

    public String getStringParameter(Parameter param) {
        String paramValue = null;
        String metdaString;
        if (mUrl == null ) {
            return null;
        } else {
            metdaString = mUrl.replace(this.mContent, this.mAuthority).trim();
            String[] metdaElements = metdaString.split(Pattern.quote("?"));
            switch (param) {
                case URL:
                    paramValue = metdaElements[0].trim();
                    break;
                case ID:
                    if (metdaElements.length > 1 && hasParameter(Parameter.ID)) {
                        // The value of the "id" key, e.g. "5" for "a?b=2&id=5", and "" without one;
                        // with a second "?" everything after it is dropped.
                        paramValue = "";
                        for (String pair : metdaElements[1].split("&")) {
                            if (pair.startsWith("id=")) {
                                paramValue = pair.substring(3).trim();
                            }
                        }
                    } else {
                        paramValue = "";
                    }

                    break;
                default:
                    paramValue = "";
                    break;
            }
            return paramValue;
        }
    }

    public enum Parameter {
        URL,
        ID
    }

    public enum Type {
        NONE,
        PUBLICATIONS_PURCHASE,
        SUBSCRIPTIONS_PURCHASE,
        SUBSCRIPTIONS_SHOW,
        PROMPT_LOGIN;

        /**
         * Falls back to NONE for any ordinal outside 0 to 4. For example, 9 gives NONE while 2
         * gives SUBSCRIPTIONS_PURCHASE.
         */
        public static Type valueOf(int ordinal) {
            Type[] values = values();
            for (Type value : values) {
                if (value.ordinal() == ordinal) {
                    return value;
                }
            }

            return NONE;
        }
    }
}
