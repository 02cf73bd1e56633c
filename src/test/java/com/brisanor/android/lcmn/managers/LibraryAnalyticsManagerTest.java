/*
 * Checks that library and reader events reach FlurryAgent's and Tracker's recorded logs with the
 * expected parameters. setUp clears both static logs and stores an application configuration with
 * a Flurry key and a tracking id, and the Google Analytics hits are expected to carry that id. The
 * library tests serve the sample library from a local content server. They trigger a download or
 * open a preview, then poll the logs. The reader test installs the issue with ReaderTouches and
 * swipes pages. Helpers filter the logs by event name or hit type and pick the latest entry.
 */
package com.brisanor.android.lcmn.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.ReaderTouches;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.Arrays;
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
        // The logs are static and outlive a test, so they are emptied first so that only this
        // test's events count.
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

    /**
     * Builds an ordered map from alternating keys and values: map("a", "1", "b", "2") gives {a=1,
     * b=2}; an odd count throws at the missing value.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The parameters of each Flurry event of that name, oldest first. */
    private static List<Map<String, String>> flurryEvents(String name) {
        List<Map<String, String>> found = new ArrayList<>();
        // a copy, as events may come from a download's thread meanwhile
        for (Map.Entry<String, Map<String, String>> event : new ArrayList<>(FlurryAgent.getLoggedEvents())) {
            if (event.getKey().equals(name)) {
                found.add(event.getValue());
            }
        }
        return found;
    }

    private static List<Map<String, String>> googleAnalyticsEvents() {
        List<Map<String, String>> found = new ArrayList<>();
        // Only hits whose hitType is "event" are kept; the list is copied first for the same
        // reason as the Flurry log.
        for (Map<String, String> hit : new ArrayList<>(Tracker.getSentHits())) {
            if ("event".equals(hit.get("hitType"))) {
                found.add(hit);
            }
        }
        return found;
    }

    private static Map<String, String> last(List<Map<String, String>> events) {
        // Null on an empty list, which the waitFor conditions rely on.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private static Map<String, String> lastFlurryEvent(String name) {
        return last(flurryEvents(name));
    }

    private static Map<String, String> lastGoogleAnalyticsEvent() {
        return last(googleAnalyticsEvents());
    }

    @Test
    public void libraryDownloadReachesFlurryAndGoogleAnalytics() throws Exception {
        ContentServer server = LibraryTestSupport.startServer(LibraryTestSupport.copyOfSampleLibrary());
        ActivityController<LibraryActivity> controller = LibraryTestSupport.startLibrary();

        LibraryTestSupport.item(controller.get(), "Spring Issue").getActionButton().performClick();

        LibraryTestSupport.waitFor(() -> lastFlurryEvent("IssueDownload") != null);
        // Map equality ignores order, so the expected parameters compare equal to the logged ones
        // however they were stored.
        Map<String, String> flurryParameters = new HashMap<>(map("id", "com.example.samplemagazine.issue101", "issue-title", "Spring Issue",
                "state", "Successfull", "purchase-model", "free"));
        assertEquals(flurryParameters, lastFlurryEvent("IssueDownload"));
        assertEquals(map("trackingId", "UA-0000000-1", "screenName", "LibraryActivity", "hitType", "event",
                "category", "com.example.samplemagazine.issue101", "action", "download", "label", "Successfull"), lastGoogleAnalyticsEvent());
        controller.destroy();
        server.stop();
    }

    @Test
    public void previewPageSwipeReachesFlurryAndGoogleAnalytics() throws Exception {
        ContentServer server = LibraryTestSupport.startServer(LibraryTestSupport.copyOfSampleLibrary());
        ActivityController<LibraryActivity> controller = LibraryTestSupport.startLibrary();
        // Tapping the cover's overlay opens the preview pager, whose adapter is set once the
        // preview pages are loaded.
        LibraryTestSupport.item(controller.get(), "Spring Issue").getCoverHighlightOverlay().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = controller.get().findViewById(R.id.previews_pager);
        LibraryTestSupport.waitFor(() -> pager.getAdapter() != null);

        // Turning to item 1 without animation logs the second preview view.
        pager.setCurrentItem(1, false);

        // the first page when the preview opened, then the one swiped to
        assertEquals(2, flurryEvents("PreviewPagesView").size());
        assertEquals(map("id", "com.example.samplemagazine.issue101", "issue-title", "Spring Issue"), lastFlurryEvent("PreviewPagesView"));
        assertEquals(map("trackingId", "UA-0000000-1", "screenName", "LibraryActivity", "hitType", "event",
                "category", "com.example.samplemagazine.issue101", "action", "preview", "label", "Spring Issue"), lastGoogleAnalyticsEvent());
        controller.destroy();
        server.stop();
    }

    @Test
    public void readerReportsTheIssueViewAndEveryPageTurnedFromTheCover() throws Exception {
        ReaderTouches touches = new ReaderTouches();
        Publication issue = touches.install();
        ReaderActivity reader = touches.open(issue);
        // Opening the reader has already started a Flurry session.
        assertTrue(FlurryAgent.isSessionActive());

        // Each drag from 250 to 30 turns the reader one page forward, so two swipes reach page
        // index 2.
        touches.swipe(reader.getViewPager(), 250, 30, 200);
        touches.swipe(reader.getViewPager(), 250, 30, 200);

        // one issue view at opening, then pages 1 and 2 under the same event name
        List<Map<String, String>> views = flurryEvents("IssueView");
        assertEquals(3, views.size());
        assertEquals(new HashMap<>(map("id", ReaderTouches.IDENTIFIER, "issue-title", "Spring issue")), views.get(0));
        assertEquals("1", views.get(1).get("page_index"));
        assertEquals(new HashMap<>(map("id", ReaderTouches.IDENTIFIER, "issue-title", "Spring issue",
                "page_index", "2", "device-orientation", "portrait")), views.get(2));
        // Turns each hit into "action: label", so one list comparison checks both the order and
        // the labels.
        List<String> labels = new ArrayList<>();
        for (Map<String, String> hit : googleAnalyticsEvents()) {
            labels.add(hit.get("action") + ": " + hit.get("label"));
        }
        assertEquals(Arrays.asList("read: Spring issue", "read: Spring issue | page 1", "read: Spring issue | page 2"), labels);
        // The latest hit carries the reader's screen name and the label of page 2.
        assertEquals(map("trackingId", "UA-0000000-1", "screenName", "Reader", "hitType", "event",
                "category", ReaderTouches.IDENTIFIER, "action", "read", "label", "Spring issue | page 2"), lastGoogleAnalyticsEvent());
    }
}
