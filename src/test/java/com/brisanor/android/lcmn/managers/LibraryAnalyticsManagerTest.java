package com.brisanor.android.lcmn.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.ReaderTouches;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import contentserver.ContentServer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Library and reader events reach the Flurry and Google Analytics stand-ins, with the keys of the
 * application configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LibraryAnalyticsManagerTest {

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
        FlurryAgent.getLoggedEvents().clear();
        Tracker.getSentHits().clear();
        ApplicationConfiguration configuration = new ApplicationConfiguration();
        configuration.setFlurryKey("FLURRY0SAMPLE0KEY");
        configuration.setGaKey("UA-0000000-1");
        LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).insertOrReplace(configuration);
    }

    @After
    public void tearDown() throws Exception {
        LibraryTestSupport.stop();
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> lastFlurryEvent(String name) {
        List<Map.Entry<String, Map<String, String>>> events = FlurryAgent.getLoggedEvents();
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getKey().equals(name)) {
                return events.get(i).getValue();
            }
        }
        return null;
    }

    private static Map<String, String> lastGoogleAnalyticsEvent() {
        List<Map<String, String>> hits = Tracker.getSentHits();
        for (int i = hits.size() - 1; i >= 0; i--) {
            if ("event".equals(hits.get(i).get("hitType"))) {
                return hits.get(i);
            }
        }
        return null;
    }

    @Test
    public void libraryDownloadReachesFlurryAndGoogleAnalytics() throws Exception {
        ContentServer server = LibraryTestSupport.startServer(LibraryTestSupport.copyOfSampleLibrary());
        ActivityController<LibraryActivity> controller = LibraryTestSupport.startLibrary();

        LibraryTestSupport.item(controller.get(), "Spring Issue").getActionButton().performClick();

        LibraryTestSupport.waitFor(() -> lastFlurryEvent("IssueDownload") != null);
        Map<String, String> flurryParameters = new HashMap<>(map("id", "com.example.samplemagazine.issue101", "issue-title", "Spring Issue",
                "state", "Successfull", "purchase-model", "free"));
        assertEquals(flurryParameters, lastFlurryEvent("IssueDownload"));
        assertEquals(map("trackingId", "UA-0000000-1", "screenName", "LibraryActivity", "hitType", "event",
                "category", "com.example.samplemagazine.issue101", "action", "download", "label", "Successfull"), lastGoogleAnalyticsEvent());
        controller.destroy();
        server.stop();
    }

    @Test
    public void readerPageViewReachesFlurryAndGoogleAnalytics() throws Exception {
        ReaderTouches touches = new ReaderTouches();
        Publication issue = touches.install();
        issue.setCurrentReadingPage(1);
        issue.update();
        ReaderActivity reader = touches.open(issue);
        assertTrue(FlurryAgent.isSessionActive());

        touches.swipe(reader.getViewPager(), 250, 30, 200);

        Map<String, String> flurryParameters = new HashMap<>(map("id", ReaderTouches.IDENTIFIER, "issue-title", "Spring issue",
                "page_index", "2", "device-orientation", "portrait"));
        assertEquals(flurryParameters, lastFlurryEvent("IssueView"));
        assertEquals(map("trackingId", "UA-0000000-1", "screenName", "Reader", "hitType", "event",
                "category", ReaderTouches.IDENTIFIER, "action", "read", "label", "Spring issue | page 2"), lastGoogleAnalyticsEvent());
    }
}
