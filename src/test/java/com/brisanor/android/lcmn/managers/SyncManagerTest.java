/*
 * Robolectric tests for the library sync against a content server that serves a copy of the sample
 * library. They check what the sync writes to the database and which notifications it posts. setUp
 * must start the test support before it copies the library and starts the server on that copy, and
 * it registers the event collector last. Each sync goes through the sync helper, which starts
 * performSync and then waits on the default EventBus for the SyncEvent that reports the result.
 * The first test syncs twice to show that the second sync applies only the edited issue. The
 * second test removes Wi-Fi and passes a Context so that notifications can be checked.
 */
package com.brisanor.android.lcmn.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import contentserver.ContentServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private File library;
    private ContentServer server;
    /**
     * JUnit builds a new test instance for each test, so this list starts empty in every test and
     * gathers every SyncEvent posted after registration.
     */
    private final SyncEvents syncEvents = new SyncEvents();

    public static class SyncEvents {
        public final List<SyncEvent> events = new ArrayList<>();

        /**
         * EventBus of the de.greenrobot line delivers events to public methods named onEvent, so
         * the registration in setUp routes each posted SyncEvent here.
         */
        public void onEvent(SyncEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
        // The tests edit files in this copy, so the sample library stays unchanged between tests.
        library = LibraryTestSupport.copyOfSampleLibrary();
        server = LibraryTestSupport.startServer(library);
        EventBus.getDefault().register(syncEvents);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        LibraryTestSupport.stop();
    }

    private SyncEvent sync() throws Exception {
        return sync(null);
    }

    private SyncEvent sync(Context context) throws Exception {
        // The size is taken before the sync starts, so an event from an earlier sync is never
        // returned. In the first test the second call sees 1, waits until the list holds more than
        // 1 event, and returns events.get(1).
        final int count = syncEvents.events.size();
        LibraryCpgManager.getInstance().getEntity(SyncManager.class).performSync(context);
        // The outcome is read from the posted event, so the helper polls until a new event arrives
        // instead of trusting performSync's return.
        LibraryTestSupport.waitFor(() -> syncEvents.events.size() > count);
        return syncEvents.events.get(count);
    }

    @Test
    public void syncFillsTheLibraryAndTheNextSyncAppliesOnlyTheChanges() throws Exception {
        LibraryCpgManager manager = LibraryCpgManager.getInstance();

        SyncEvent first = sync();

        assertTrue(first.success);
        assertEquals(7, first.changesCount);
        // This same session is queried again after the second sync, so the counts at the end come
        // from the database rather than from a new session.
        DaoSession session = manager.getEntity(LibraryPersistentStore.class).getWritableSession();
        assertEquals("Sample Magazine", manager.getEntity(TitleStore.class).getRecordWithId(1L).getName());
        assertEquals(2, session.getTagDao().count());
        assertEquals(3, session.getPublicationDao().count());
        assertEquals(1, session.getSubscriptionDao().count());
        // The expected URL is built from the running server's base URL, so the stored
        // configuration must point at this test server.
        assertEquals(server.getBaseUrl() + "login", manager.getEntity(ConfigurationStore.class).anyApplicationConfiguration().getLoginServiceURL());
        assertFalse(manager.getEntity(DeviceStore.class).anyDevice().getIsSandbox());

        // Both the name and the modification date of issue 102 are edited in the copied library
        // before the next sync.
        LibraryTestSupport.change(library, "publications/102/publication.properties", "name=Summer Issue", "name=Summer Special");
        LibraryTestSupport.change(library, "publications/102/publication.properties", "modificationDate=1730000000", "modificationDate=1740000000");

        SyncEvent second = sync();

        assertTrue(second.success);
        // Only the edited issue counts as a change, and the publication count stays at 3 below.
        // The update therefore replaces the existing row instead of adding a new one.
        assertEquals(1, second.changesCount);
        assertEquals("Summer Special", manager.getEntity(PublicationStore.class).getPublicationWithProductIdentifier("com.example.samplemagazine.issue102").getName());
        assertEquals(3, session.getPublicationDao().count());
    }

    @Test
    public void eachNewIssueNotificationOpensItsOwnIssueOnADeviceWithoutWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the Wi-Fi network info in the shadow makes the sync run on a device without
        // Wi-Fi.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        // A Context is passed here, unlike the first test, so the sync has one to post
        // notifications with.
        assertTrue(sync(context).success);

        // automatic download is off, so each issue that the sync inserts is notified
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        List<Publication> publications = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getPublicationDao().loadAll();
        assertEquals(3, publications.size());
        for (Publication publication : publications) {
            // Each notification is looked up by the publication's database id. Its content intent
            // must carry that publication's product identifier, so every issue's notification
            // opens that issue.
            Notification notification = shadowOf(notifications).getNotification(publication.getId().intValue());
            assertEquals(publication.getProductIdentifier(), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("product-identifier"));
        }
    }
}
