// Stand-in for the Flurry analytics agent: session starts and ends and each event with its parameters are written to
// the log, and events are kept in getLoggedEvents(), instead of going to the network.
package com.flurry.android;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlurryAgent {
    private static final Logger logger = LoggerFactory.getLogger(FlurryAgent.class);
    private static final List<Map.Entry<String, Map<String, String>>> sLoggedEvents =
            Collections.synchronizedList(new ArrayList<>());
    private static String sApiKey;
    private static boolean sSessionActive;

    /** The events logged since the start, oldest first, each as its name and parameters; a test may clear it. */
    public static List<Map.Entry<String, Map<String, String>>> getLoggedEvents() {
        return sLoggedEvents;
    }

    public static synchronized void init(Context context, String apiKey) {
        sApiKey = apiKey;
        logger.info("Flurry init with key " + apiKey);
    }

    public static synchronized void onStartSession(Context context) {
        if (sApiKey == null) {
            logger.warn("Flurry session not started: init was not called");
            return;
        }
        sSessionActive = true;
        logger.info("Flurry session start in " + context.getClass().getSimpleName());
    }

    public static synchronized void onEndSession(Context context) {
        sSessionActive = false;
        logger.info("Flurry session end in " + context.getClass().getSimpleName());
    }

    public static synchronized boolean isSessionActive() {
        return sSessionActive;
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        if (sApiKey == null) {
            logger.warn("Flurry event " + eventName + " dropped: init was not called");
            return;
        }
        Map<String, String> params = parameters != null ? new HashMap<>(parameters) : new HashMap<String, String>();
        sLoggedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, params));
        logger.info("Flurry event " + eventName + " " + params);
    }
}
