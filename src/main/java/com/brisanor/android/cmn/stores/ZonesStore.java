package com.brisanor.android.cmn.stores;

/**
 * Holds the open publication's path, against which the page parsers resolve zone files.
 */
public class ZonesStore {

    private static ZonesStore instance;

    /**
     * Null until init, and null again after clear.
     */
    private String mBasePath;

    public static synchronized ZonesStore getInstance() {
        if (instance == null) {
            instance = new ZonesStore();
        }
        return instance;
    }

    public void init(String publicationPath) {
        mBasePath = publicationPath;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public void clear() {
        mBasePath = null;
    }
}
