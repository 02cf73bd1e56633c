/*
 * Drives LibraryActivity under Robolectric on a 480 by 800 dp screen against a ContentServer that
 * serves a per-test copy of the sample library, so a test can edit the copy to change what the
 * server answers. setUp starts the support environment, copies the library and starts the server.
 * Each test then calls startLibrary, and tearDown destroys that activity, stops the server and
 * stops the support. Helpers read the list's Publication items and each item's action-button
 * label, and send synthetic touches to the tag bar and the refresh layout. Tests cover listing,
 * migration, tags, banners, sync, downloads, deletion and new-issue notifications.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.ui.AbstractSwipeRefreshLayout;
import com.brisanor.android.lcmn.banners.BannerView;
import com.brisanor.android.lcmn.managers.NewIssueAvailableForDownloadService;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.TagsStore;
import com.brisanor.android.lcmn.ui.LibraryItemView;
import com.brisanor.android.lcmn.ui.TagsRecyclerView;

import contentserver.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The library screen and the downloads it starts, against the stand-in content server serving a
 * copy of the sample library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LibraryActivityTest {

    private static final String SPRING = "Spring Issue";
    private static final String SUMMER = "Summer Issue";
    private static final String WINTER = "Winter Issue";

    /**
     * Per-test copy of the sample library; tests change its files and the server serves the
     * changes.
     */
    private File library;
    private ContentServer server;
    private ActivityController<LibraryActivity> controller;
    private LibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
        library = LibraryTestSupport.copyOfSampleLibrary();
        server = LibraryTestSupport.startServer(library);
    }

    @After
    public void tearDown() throws Exception {
        // Needs the test to have called startLibrary, which sets controller; a test that recreates
        // the activity leaves the latest controller here.
        controller.destroy();
        server.stop();
        LibraryTestSupport.stop();
    }

    private void startLibrary() throws Exception {
        controller = LibraryTestSupport.startLibrary();
        activity = controller.get();
    }

    private ListView list() {
        return activity.findViewById(R.id.library_list_view);
    }

    private List<String> issues() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            names.add(((Publication) list().getItemAtPosition(i)).getName());
        }
        return names;
    }

    private Publication publication(String name) {
        // Finds the item by name through issues(), so the name must be in the list.
        return (Publication) list().getItemAtPosition(issues().indexOf(name));
    }

    private LibraryItemView item(String name) {
        return LibraryTestSupport.item(activity, name);
    }

    private String button(String name) {
        // Null when the issue has no item view; otherwise the label shown on its action button.
        return item(name) == null ? null : item(name).getActionButton().getText().toString();
    }

    private void tapTag(String title) {
        TagsRecyclerView tags = activity.findViewById(R.id.library_tags_view);
        for (int i = 0; i < tags.getChildCount(); i++) {
            View tag = tags.getChildAt(i);
            if (((TextView) tag).getText().toString().equals(title)) {
                // Touches the tag's horizontal centre at y 10; a DOWN at 0 ms and an UP at 50 ms
                // at the same point make a tap.
                float x = tag.getX() + tag.getWidth() / 2f;
                tags.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
                tags.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
                return;
            }
        }
        // Fails with the tag's title when no visible tag has it.
        throw new AssertionError("no tag " + title);
    }

    private void pullToRefresh() {
        AbstractSwipeRefreshLayout layout = activity.findViewById(R.id.library_refresh_layout);
        float x = layout.getWidth() / 2f;
        // A vertical drag from y 100 to 600 in two moves, long enough for the layout to start
        // refreshing, which the assertion then checks.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, x, 600, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(layout.isRefreshing());
    }

    private static List<String> files(File folder) throws Exception {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            // Paths relative to the folder and sorted, so two trees compare equal when they hold
            // the same relative file paths whatever order the walk visits them in.
            return paths.filter(Files::isRegularFile).map(path -> folder.toPath().relativize(path).toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    public void startUpShowsTheSampleIssuesWithTheirButtons() throws Exception {
        startLibrary();

        // newest first; the autumn issue is for sandbox devices only
        assertEquals(Arrays.asList(SUMMER, SPRING), issues());
        assertEquals("Free", button(SPRING));
        // the stand-in store answers no price
        assertEquals("Unavailable", button(SUMMER));
    }

    @Test
    public void firstStartMovesThePreviousVersionsIssueIntoItsRecord() throws Exception {
        // what the previous version left: a downloaded issue of this library, and one of a product it doesn't hold
        File oldStore = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "com.brisanor.android.lcmn/Local Store");
        new File(oldStore, "com.example.othermagazine.issue7").mkdirs();
        new File(oldStore, "com.example.samplemagazine.issue101").mkdirs();
        LibraryTestSupport.copy(new File(library, "publications/101/content"), new File(oldStore, "com.example.samplemagazine.issue101/publication"));
        File unknown = new File(oldStore, "com.example.othermagazine.issue7/publication");
        LibraryTestSupport.copy(new File(library, "publications/101/content"), unknown);

        startLibrary();

        // The known issue is now downloaded with the same files in its storage folder, and the
        // folder of the product the library doesn't hold is deleted.
        assertEquals("Read", button(SPRING));
        assertEquals(files(new File(library, "publications/101/content")), files(publication(SPRING).getStorageRootFolder()));
        assertFalse(unknown.exists());
    }

    @Test
    public void firstStartKeepsThePreviousVersionsIssueThatCannotBeMoved() throws Exception {
        File oldIssue = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "com.brisanor.android.lcmn/Local Store/com.example.samplemagazine.issue101/publication");
        oldIssue.getParentFile().mkdirs();
        LibraryTestSupport.copy(new File(library, "publications/101/content"), oldIssue);
        // the issue's new folder is not empty, and holds a file where one of the issue's subfolders goes
        File storage = new File(ApplicationManager.getInstance().getPublicationsDirPath(), "101");
        storage.mkdirs();
        // A plain file named zones stands where the issue's zones subfolder would go, so the move
        // cannot complete.
        new File(storage, "zones").createNewFile();

        startLibrary();

        // The issue stays undownloaded and its old folder keeps every file.
        assertEquals("Free", button(SPRING));
        assertEquals(files(new File(library, "publications/101/content")), files(oldIssue));
    }

    @Test
    public void tagBarFiltersTheIssuesAndIsRemembered() throws Exception {
        startLibrary();

        // Filters the list and stores the tag's id, 12 for #Culture in the sample library; the
        // filter is applied again after the activity is recreated.
        tapTag("#Culture");

        assertEquals(Arrays.asList(SPRING), issues());
        // Destroyed and started again to check that the selected tag outlasts the activity.
        controller.destroy();
        startLibrary();
        assertEquals(Arrays.asList(SPRING), issues());
        assertEquals(12L, (long) TagsStore.readLastSelectedTagId());
    }

    @Test
    public void bannerLinkOpensWithoutCrashing() throws Exception {
        startLibrary();
        BannerView banner = activity.findViewById(R.id.library_banner_view);
        // no installed app opens the link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "market://details?id=sample"));
        // Turned off again so the next started activity is recorded without needing an app to
        // resolve it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // a banner outside an activity opens the link in a new task
        BannerView detached = new BannerView(RuntimeEnvironment.getApplication());
        detached.configure("", server.getBaseUrl(), null);
        shadowOf(detached).getWebViewClient().shouldOverrideUrlLoading(detached, "https://example.com/");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/", started.getDataString());
        // An activity started from the application context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pullToRefreshSyncs() throws Exception {
        startLibrary();
        // Issue 102's name and modification date are both changed in the served copy before the
        // pull.
        LibraryTestSupport.change(library, "publications/102/publication.properties", "name=Summer Issue", "name=Summer Special");
        LibraryTestSupport.change(library, "publications/102/publication.properties", "modificationDate=1730000000", "modificationDate=1740000000");

        pullToRefresh();

        // The list shows the new name once the sync has ended, and the refresh indicator has
        // stopped.
        LibraryTestSupport.waitFor(() -> issues().contains("Summer Special"));
        assertFalse(((AbstractSwipeRefreshLayout) activity.findViewById(R.id.library_refresh_layout)).isRefreshing());
    }

    @Test
    public void freeIssueDownloadsIntoItsStorageFolder() throws Exception {
        startLibrary();

        item(SPRING).getActionButton().performClick();

        LibraryTestSupport.waitFor(() -> "Read".equals(button(SPRING)));
        // The stored state must be FINISHED as well as the label showing Read.
        assertEquals(PublicationDownloadState.FINISHED, publication(SPRING).getDownloadStateEnum());
        assertEquals(files(new File(library, "publications/101/content")), files(publication(SPRING).getStorageRootFolder()));
    }

    @Test
    public void cancelledDownloadResumes() throws Exception {
        startLibrary();
        byte[] zip;
        try (InputStream in = new URL(server.getBaseUrl() + "issues/101.zip").openStream()) {
            zip = in.readAllBytes();
        }
        // what a cancelled download leaves behind: the first part of the zip
        File partial = new File(ApplicationManager.getInstance().getApplicationCacheDirPath(), "101.download");
        // Half the archive, zip.length / 2 bytes, is written as 101.download in the application
        // cache folder.
        Files.write(partial.toPath(), Arrays.copyOf(zip, zip.length / 2));

        item(SPRING).getActionButton().performClick();

        LibraryTestSupport.waitFor(() -> "Read".equals(button(SPRING)));
        // The resumed download must yield the full content tree, not one unpacked from a truncated
        // archive.
        assertEquals(files(new File(library, "publications/101/content")), files(publication(SPRING).getStorageRootFolder()));
    }

    @Test
    public void paidIssueIsRefusedAndStaysNotDownloaded() throws Exception {
        // Marks the device as a sandbox device in the served properties before the library starts.
        LibraryTestSupport.change(library, "device.properties", "sandbox=false", "sandbox=true");
        startLibrary();

        // no price on a sandbox device: the app offers a sandbox download, which the server refuses
        item(SUMMER).getActionButton().performClick();
        // Confirms the sandbox download in the dialog the click opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Publication summer = publication(SUMMER);
        LibraryTestSupport.waitFor(() -> summer.getDownloadStateEnum() == PublicationDownloadState.NONE);
        assertEquals("Unavailable", button(SUMMER));
        // After the refusal the storage folder exists but is empty; list() would return null if
        // the folder did not exist.
        assertEquals(0, summer.getStorageRootFolder().list().length);
    }

    @Test
    public void deleteFromTheLongPressMenuRemovesTheFilesAndTheIssuesNotification() throws Exception {
        startLibrary();
        item(SPRING).getActionButton().performClick();
        LibraryTestSupport.waitFor(() -> "Read".equals(button(SPRING)));
        File storage = publication(SPRING).getStorageRootFolder();
        // the issue's notification, as a download that ends in the background leaves it, and another one
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Posted under the issue's id and under 999, an unrelated id, so the checks show that
        // delete cancels only the issue's own notification.
        Notification notification = new Notification.Builder(activity, "default_channel_id").setSmallIcon(R.drawable.notification_icon).build();
        int id = publication(SPRING).getId().intValue();
        notifications.notify(id, notification);
        notifications.notify(999, notification);

        item(SPRING).getCoverHighlightOverlay().performLongClick();
        // Item 1 of the long-press menu is the delete entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        LibraryTestSupport.waitFor(() -> "Free".equals(button(SPRING)));
        assertFalse(storage.exists());
        assertNull(shadowOf(notifications).getNotification(id));
        assertNotNull(shadowOf(notifications).getNotification(999));
    }

    @Test
    public void startUpDeletesTheIssuesUnreadForTheStoredPeriod() throws Exception {
        startLibrary();
        item(SPRING).getActionButton().performClick();
        LibraryTestSupport.waitFor(() -> "Read".equals(button(SPRING)));
        File storage = publication(SPRING).getStorageRootFolder();
        // Last read eight days ago, one day past the one-week period set below: 8 * 24 * 3600 *
        // 1000 ms.
        publication(SPRING).setLastReadDate(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
        publication(SPRING).update();
        // one week, as the settings store it
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(activity.getString(R.string.automatic_delete_key), "1").commit();
        // Destroyed so the next startLibrary runs the start-up that applies the automatic delete.
        controller.destroy();

        startLibrary();

        LibraryTestSupport.waitFor(() -> "Free".equals(button(SPRING)));
        assertFalse(storage.exists());
        // Deleting the issue also clears its last read date.
        assertNull(publication(SPRING).getLastReadDate());
    }

    @Test
    public void newIssueIsNotifiedAndTheNotificationShowsIt() throws Exception {
        startLibrary();
        LibraryTestSupport.addWinterIssue(library);

        pullToRefresh();

        LibraryTestSupport.waitFor(() -> issues().contains(WINTER));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The notification id is the publication's database id as an int.
        Notification notification = shadowOf(notifications).getNotification(publication(WINTER).getId().intValue());
        assertEquals(WINTER, notification.extras.getString(Notification.EXTRA_TITLE));

        tapTag("#Downloaded");
        // The #Downloaded filter hides the undownloaded winter issue, so the list is empty before
        // the notification is opened.
        assertEquals(0, issues().size());
        // Delivering the notification's saved intent to the running activity must select the
        // winter issue in the list and store -100 as the last selected tag id.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        LibraryTestSupport.waitFor(() -> list().getSelectedItemPosition() == issues().indexOf(WINTER));
        assertEquals(-100L, (long) TagsStore.readLastSelectedTagId());
    }

    @Test
    public void newIssueIsDownloadedWhenThePreferencesAllow() throws Exception {
        startLibrary();
        // Both automatic download and its use over cellular data are switched on, so the download
        // does not wait for another connection type.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("automatic_download_key", true)
                .putBoolean("automatic_download_via_cellular_data_key", true).commit();
        LibraryTestSupport.addWinterIssue(library);

        pullToRefresh();

        LibraryTestSupport.waitFor(() -> "Read".equals(button(WINTER)));
        assertEquals(files(new File(library, "publications/104/content")), files(publication(WINTER).getStorageRootFolder()));
    }

    @Test
    public void newIssueServiceStaysUntilItsDownloadsEndAndEachNotificationShowsItsIssue() throws Exception {
        startLibrary();
        LibraryTestSupport.addWinterIssue(library);
        pullToRefresh();
        LibraryTestSupport.waitFor(() -> issues().contains(WINTER));

        // Created directly and given two start commands, ids 1 and 2, one per issue.
        NewIssueAvailableForDownloadService service = Robolectric.buildService(NewIssueAvailableForDownloadService.class).create().get();
        service.onStartCommand(new Intent().putExtra("product-identifier", publication(SPRING).getProductIdentifier()), 0, 1);
        service.onStartCommand(new Intent().putExtra("product-identifier", publication(WINTER).getProductIdentifier()), 0, 2);

        // stopSelf with the last start id, 2, shows the service stayed until both downloads had
        // ended.
        LibraryTestSupport.waitFor(() -> shadowOf(service).getStopSelfId() == 2);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (String issue : Arrays.asList(SPRING, WINTER)) {
            assertEquals(PublicationDownloadState.FINISHED, publication(issue).getDownloadStateEnum());
            Notification notification = shadowOf(notifications).getNotification(publication(issue).getId().intValue());
            // Each issue's notification shows Read as its sub text, and its content intent carries
            // that issue's own product identifier.
            assertEquals("Read", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
            assertEquals(publication(issue).getProductIdentifier(), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("product-identifier"));
        }
    }
}
