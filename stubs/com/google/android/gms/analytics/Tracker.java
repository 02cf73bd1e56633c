// Stand-in for a Google Analytics tracker: each hit it is sent, with the tracker's id and current screen name, is
// written to the log and kept in getSentHits() instead of going to the network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {
    private static final List<Map<String, String>> sSentHits = Collections.synchronizedList(new ArrayList<>());

    private final Logger logger = LoggerFactory.getLogger(Tracker.class);
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** The hits sent by all trackers, oldest first; a test may clear it. */
    public static List<Map<String, String>> getSentHits() {
        return sSentHits;
    }

    public void setSessionTimeout(long sessionTimeout) {
        logger.info("GA " + mTrackingId + " session timeout " + sessionTimeout + " s");
    }

    public void enableExceptionReporting(boolean enable) {
        logger.info("GA " + mTrackingId + " exception reporting " + (enable ? "on" : "off"));
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("trackingId", mTrackingId);
        hit.put("screenName", mScreenName);
        hit.putAll(params);
        sSentHits.add(hit);
        logger.info("GA hit " + hit);
    }
}
