/*
 * Robolectric tests for push messaging against a content server. The server serves a copy of the
 * sample library and writes what it receives into a temporary inbox directory. One test takes the
 * service intent queued at start, runs it, and waits until the device token appears in the
 * registrations file in the inbox. One test feeds the messaging service a content-available
 * message after adding an issue to the library, and waits for the new issue to be stored. The last
 * test sends one message while the library activity is resumed and one after it is stopped. It
 * then checks for an alert dialog and a notification, in that order.
 */
package com.brisanor.android.lcmn.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.brisanor.android.cmn.messaging.CpgInstanceIdService;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import contentserver.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push: the token registered at the start, and the messages that the library's messaging service
 * receives, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class PushMessagingTest {

    private File library;
    private File inbox;
    private ContentServer server;
    private Application application;
    private LibraryMessagingService service;

    @Before
    public void setUp() throws Exception {
        // start returns a Context. It is cast to Application so that its shadow can report started
        // services and its notification manager can be read.
        application = (Application) LibraryTestSupport.start();
        library = LibraryTestSupport.copyOfSampleLibrary();
        inbox = Files.createTempDirectory("inbox").toFile();
        server = LibraryTestSupport.startServer(library, inbox);
        // setupService creates the messaging service once per test, so its onMessageReceived can
        // be called directly.
        service = Robolectric.setupService(LibraryMessagingService.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        LibraryTestSupport.stop();
    }

    /**
     * Returns null until the issue has been stored, so the waits use a null check as the signal
     * that a sync has finished.
     */
    private static Publication publication(String productIdentifier) {
        return LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);
    }

    @Test
    public void theStartRegistersThePushToken() throws Exception {
        // getNextStartedService returns the first queued service intent not yet taken, and the
        // test expects it to be the instance-id service.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(CpgInstanceIdService.class.getName(), started.getComponent().getClassName());

        // Robolectric does not run started services by itself, so the service is built from that
        // intent and given one start command with flags 0 and start id 1.
        Robolectric.buildService(CpgInstanceIdService.class, started).create().startCommand(0, 1);

        Path registrations = new File(inbox, "gcm-registrations.properties").toPath();
        // The token must appear as a property value, after "=", in the file the server wrote to
        // the inbox. The wait ends only once that write is done.
        LibraryTestSupport.waitFor(() -> Files.exists(registrations)
                && new String(Files.readAllBytes(registrations), StandardCharsets.UTF_8).contains("=" + FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void contentAvailableMessageSyncsTheNewIssue() throws Exception {
        LibraryCpgManager.getInstance().getEntity(SyncManager.class).performSync();
        // Waiting for issue 101 ensures the first sync is complete before the winter issue is
        // added. Only the push-triggered sync can then bring in issue 104.
        LibraryTestSupport.waitFor(() -> publication("com.example.samplemagazine.issue101") != null);
        LibraryTestSupport.addWinterIssue(library);

        // The message carries only the content-available collapse key and no data.
        service.onMessageReceived(new RemoteMessage.Builder().setCollapseKey("content-available").build());

        LibraryTestSupport.waitFor(() -> publication("com.example.samplemagazine.issue104") != null);
    }

    @Test
    public void textMessageShowsAnAlertInTheForegroundAndANotificationInTheBackground() throws Exception {
        // setup drives the activity to resumed, which is the foreground case.
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();

        service.onMessageReceived(new RemoteMessage.Builder().addData("message", "The autumn issue is out").build());

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Library", shadowOf(alert).getTitle().toString());
        assertEquals("The autumn issue is out", shadowOf(alert).getMessage().toString());

        // Pausing and stopping the activity puts the app in the background before the second
        // message.
        controller.pause().stop();
        service.onMessageReceived(new RemoteMessage.Builder().setNotification("Sale", "Half price this week").build());

        // The notification is read under id 0. Its body text is carried both as the notification
        // text and as the "message" extra of the intent that opens the library activity.
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Half price this week", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LibraryActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Half price this week", opens.getStringExtra("message"));
        // This test built its own controller, so it destroys it here; tearDown does not.
        controller.destroy();
    }
}
