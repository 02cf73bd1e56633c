/*
 * Robolectric tests that drive the library activity through its options menu. Each test starts the
 * content server over a data folder and launches the library after its first sync. It then opens
 * one screen (previews, subscription, settings, info, feedback, sign-in or restore) and checks
 * both the views shown and what the app stored. setUp fixes the secure device id and creates an
 * inbox folder for the server. tearDown clears the static test inventory, destroys the activity,
 * then stops the server and the support layer in reverse order of setup. The class-wide qualifiers
 * give a phone-sized screen, and the subscription test overrides them with a larger one.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisanor.android.cmn.events.FeedbackScreenCloseEvent;
import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.billing.util.IabHelper;
import com.brisanor.android.lcmn.billing.util.Inventory;
import com.brisanor.android.lcmn.managers.CoverpageDialogFragmentsManager;
import com.brisanor.android.lcmn.managers.authentication.AuthenticationManager;
import com.brisanor.android.lcmn.models.PreviewDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreviewsAvailability;
import com.brisanor.android.lcmn.stores.PublicationPreviewsStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.LibraryItemView;
import com.brisanor.android.lcmn.ui.PriceActionButton;

import contentserver.ContentServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library's options menu and the dialogs it opens, against the stand-in content server with the
 * sample library: full-screen fragments on a phone, dialogs on a large screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LibraryDialogsTest {

    /**
     * Product identifier of the Summer Issue; the sign-in and restore tests check that this
     * publication stays unpurchased.
     */
    private static final String SUMMER = "com.example.samplemagazine.issue102";

    /**
     * Fresh temporary directory per test, handed to the server as its inbox. The feedback test
     * reads feedback-1.properties and the zipped logs from it, and an empty listing proves nothing
     * was sent.
     */
    private File inbox;
    private ContentServer server;
    /**
     * Assigned only in startLibrary, yet tearDown calls controller.destroy(), so every test must
     * call startLibrary before it ends or tearDown throws a NullPointerException.
     */
    private ActivityController<LibraryActivity> controller;
    private LibraryActivity activity;

    /**
     * EventBus subscriber found by its onEvent method name when registered. The feedback test
     * polls count to know the form closed, then asserts it is exactly one, so a double close would
     * fail.
     */
    public static class FeedbackCloseCounter {
        int count;

        public void onEvent(FeedbackScreenCloseEvent event) {
            count++;
        }
    }

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
        // The info screen later shows this value as "Device ID: device-7", so it must be set
        // before the library starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        inbox = Files.createTempDirectory("inbox").toFile();
        // The data folder path is relative to the working directory the tests run from.
        server = LibraryTestSupport.startServer(new File("stubs/contentserver/data"), inbox);
    }

    @After
    public void tearDown() throws Exception {
        // The inventory is static, so the empty one set by restoreAnswersUnpaid would otherwise
        // reach every later test.
        IabHelper.setTestInventory(null);
        controller.destroy();
        server.stop();
        LibraryTestSupport.stop();
    }

    private void startLibrary() throws Exception {
        // the first sync brings the issues, the subscription and the configuration
        controller = LibraryTestSupport.startLibrary();
        activity = controller.get();
    }

    private LibraryItemView item(String name) {
        return LibraryTestSupport.item(activity, name);
    }

    /**
     * clickMenuItem goes through the activity's own options-item handling. Idling the main looper
     * then runs posted work such as fragment transactions, so the opened screen's views can be
     * found right after.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        // BaseActionButton is not a TextView but exposes getText. Any other view is cast to
        // TextView, so passing a different view type throws ClassCastException.
        return view instanceof BaseActionButton ? ((BaseActionButton) view).getText().toString() : ((TextView) view).getText().toString();
    }

    @Test
    public void previewShowsTheIssuesPagesWithTheirTitlesAndItsButton() throws Exception {
        startLibrary();
        // Tapping the cover's highlight overlay is what opens the previews for that issue.
        item("Spring Issue").getCoverHighlightOverlay().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.previews_pager);
        // Previews arrive asynchronously; waitFor polls until the pager has an adapter, and only
        // then is the page count meaningful.
        LibraryTestSupport.waitFor(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Spring Issue", text(activity.findViewById(R.id.preview_title_text)));
        assertEquals("Cover story", text(activity.findViewById(R.id.preview_description_title_text)));
        assertEquals("A look at the spring issue.", text(activity.findViewById(R.id.preview_description_text)));
        assertEquals("Free", text(activity.findViewById(R.id.preview_item_button)));
        // Passing false switches pages without smooth scrolling, so the following lookups already
        // read the second page's title and description.
        pager.setCurrentItem(1, false);
        assertEquals("Culture", text(activity.findViewById(R.id.preview_description_title_text)));
        assertEquals("Exhibitions and books of the season.", text(activity.findViewById(R.id.preview_description_text)));
        // downloaded once and stored
        Publication spring = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier("com.example.samplemagazine.issue101");
        assertEquals(PublicationPreviewsAvailability.AVAILABLE, spring.getPreviewsAvailabilityEnum());
        assertTrue(PublicationPreviewsStore.getInstance().getPreviewsViaPublication(spring).get(1).getImage().length > 0);
    }

    /** What a preview download reports: the previews, or "error". */
    public static class PreviewsResult implements PublicationPreviewsStore.PreviewDownloaderListener, PreviewDownloader.PreviewDownloaderListener {
        final List<Object> responses = new ArrayList<>();

        public void onComplete(Object response) {
            responses.add(response);
        }

        public void onError(Throwable error) {
            responses.add("error");
        }

        /**
         * Blocks until at least one callback arrived and returns only the first; any later
         * callbacks are ignored.
         */
        Object await() throws Exception {
            LibraryTestSupport.waitFor(() -> !responses.isEmpty());
            return responses.get(0);
        }
    }

    private Object obtainPreviews(Publication publication) throws Exception {
        PreviewsResult result = new PreviewsResult();
        PublicationPreviewsStore.getInstance().obtainPreviews(publication, result, activity);
        return result.await();
    }

    @Test
    public void previewsAreReadPastAnEntryOutsideItsFolderAndAnIssueWithNoneIsMarked() throws Exception {
        // Works on a copy so the test can edit files without touching the shared stubs folder. The
        // server is restarted over that copy before the library starts.
        File library = LibraryTestSupport.copyOfSampleLibrary();
        server.stop();
        server = LibraryTestSupport.startServer(library, inbox);
        startLibrary();
        Publication spring = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier("com.example.samplemagazine.issue101");

        PreviewsResult downloaded = new PreviewsResult();
        new PreviewDownloader(spring).startDownload(downloaded);
        assertEquals(2, ((List<?>) downloaded.await()).size());

        String info = "publications/101/previews/info.xml";
        // Puts a preview whose src points outside the previews folder ahead of the two real ones.
        // If that entry were kept, index 1 would hold "Cover story"; finding "Culture" there shows
        // it was skipped while the rest were still read.
        LibraryTestSupport.change(library, info, "<previews>", "<previews><preview src=\"../p1.png\"><title>Outside</title></preview>");
        obtainPreviews(spring);
        assertEquals("Culture", PublicationPreviewsStore.getInstance().getPreviewsViaPublication(spring).get(1).getTitle());
        assertEquals(PublicationPreviewsAvailability.AVAILABLE, spring.getPreviewsAvailabilityEnum());

        // Rewrites the info file with an empty previews element. The store then reports "error"
        // and switches the publication to NOT_AVAILABLE.
        Files.write(new File(library, info).toPath(), "<publication><previews></previews></publication>".getBytes());
        assertEquals("error", obtainPreviews(spring));
        assertEquals(PublicationPreviewsAvailability.NOT_AVAILABLE, spring.getPreviewsAvailabilityEnum());
    }

    @Test
    public void previewOfAnIssueNotStoredSaysItHasNone() throws Exception {
        startLibrary();
        // Built in memory and never saved to the store; only its product identifier is set, which
        // is what the preview lookup goes by.
        Publication unknown = new Publication();
        unknown.setProductIdentifier("com.example.samplemagazine.issue999");

        CoverpageDialogFragmentsManager.showPreview(unknown);
        shadowOf(Looper.getMainLooper()).idle();

        TextView error = activity.findViewById(R.id.preview_error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.Previews_NoPreviewsAvailable_Body), text(error));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void subscriptionDialogListsTheSubscriptionWithItsState() throws Exception {
        startLibrary();
        // RoboMenu plus explicit create and prepare calls check the item's visibility without the
        // framework building the action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_subscription).isVisible());

        menu(R.id.action_subscription);

        // On this larger screen the subscription opens as a Dialog, not inside the activity's
        // layout, so its views are reached through the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You have no active subscription.", text(dialog.findViewById(R.id.subscription_info_text_view)));
        LinearLayout rows = dialog.findViewById(R.id.content_group);
        assertEquals(1, rows.getChildCount());
        assertEquals("1 year", text(rows.getChildAt(0).findViewById(R.id.subscriptionDateText)));
        PriceActionButton buy = rows.getChildAt(0).findViewById(R.id.subscriptionButton);
        // the stand-in store gives no price
        assertEquals("Unavailable", text(buy));
        // the button's layout inflated once: its background and its label row
        assertEquals(2, buy.getChildCount());
    }

    private void clickSetting(int position) {
        ListView preferences = activity.findViewById(android.R.id.list);
        // No row view is passed; the position doubles as the row id, which ListView forwards to
        // its item click listener.
        preferences.performItemClick(null, position, position);
    }

    @Test
    public void settingsStoreTheChoicesThatStartUpAndSyncRead() throws Exception {
        startLibrary();
        menu(R.id.action_settings);

        clickSetting(0);
        AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry of the period list. The asserts below show it is stored as "1"
        // and titled "1 week".
        shadowOf(periods).clickOnItem(1);
        // the list closes itself through a callback posted on its window, which Robolectric does not run
        periods.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Rows 1 and 2 are check boxes that default to false, so one click each turns them on; the
        // asserts read them back as true.
        clickSetting(1);
        clickSetting(2);

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.automatic_delete_key), null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("automatic_download_key", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("automatic_download_via_cellular_data_key", false));
        activity.findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // opened again, the settings show the stored choice and keep it
        menu(R.id.action_settings);
        ListView preferences = activity.findViewById(android.R.id.list);
        // The summary in the title is rebuilt from the stored value, which shows the choice
        // survived closing the screen.
        assertEquals("Automatic delete (1 week)", ((android.preference.Preference) preferences.getAdapter().getItem(0)).getTitle().toString());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.automatic_delete_key), null));
    }

    @Test
    public void settingsRecreatedWithTheScreenListTheChoicesOnce() throws Exception {
        startLibrary();
        menu(R.id.action_settings);

        // recreate destroys the activity and builds a new one, so the field is reassigned. The
        // restored settings fragment must not add a second list to the frame.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // the settings list is in its frame once
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.frameLayout)).getChildCount());
    }

    @Test
    public void infoScreenRendersTheConfigurationsInfoAndTheDeviceId() throws Exception {
        startLibrary();
        menu(R.id.action_info);

        LinearLayout content = activity.findViewById(R.id.info_screen_content_layout);
        // h1, h2, hr, phone, e-mail and web page, each followed by a gap
        assertEquals(12, content.getChildCount());
        assertEquals("Sample Magazine", text(content.getChildAt(0)));
        assertEquals("A sample library served by the local content server.", text(content.getChildAt(2)));
        assertEquals("Call the editors", text(content.getChildAt(6)));
        assertEquals("Write to the editors", text(content.getChildAt(8)));
        assertEquals("Content server", text(content.getChildAt(10)));
        assertEquals("Device ID: device-7", text(activity.findViewById(R.id.info_screen_device_id)));
        content.getChildAt(6).performClick();
        // getNextStartedActivity removes the intent it returns, so each click below is checked
        // against its own started intent.
        assertEquals("+15550100", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getSchemeSpecificPart());
        content.getChildAt(8).performClick();
        assertEquals("editors@example.com", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getSchemeSpecificPart());
        content.getChildAt(10).performClick();
        assertEquals(server.getBaseUrl(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackNeedsAnEmailAndReachesTheServerWithTheLogs() throws Exception {
        startLibrary();
        // Robolectric's default network has no type name, which the request reports
        ReflectionHelpers.setField(activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo(), "mTypeName", "MOBILE");
        FeedbackCloseCounter closed = new FeedbackCloseCounter();
        EventBus.getDefault().register(closed);
        menu(R.id.action_feedback);
        EditText email = activity.findViewById(R.id.email_edit_text);
        View submit = activity.findViewById(R.id.submit_button);

        // An empty address is refused with a toast. Resetting the toasts afterwards makes the next
        // check see only the toast from the second submit.
        submit.performClick();
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        email.setText("reader.example.com");
        submit.performClick();
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        // Neither rejected submit reached the server, so the inbox is still empty.
        assertEquals(0, inbox.list().length);

        ((EditText) activity.findViewById(R.id.title_edit_text)).setText("Spring");
        email.setText("reader@example.com");
        ((EditText) activity.findViewById(R.id.description_edit_text)).setText("A fine issue.");
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        submit.performClick();

        // Sending happens off the main thread; the close event is the signal that the server
        // answered.
        LibraryTestSupport.waitFor(() -> closed.count > 0);
        Properties feedback = new Properties();
        try (FileInputStream in = new FileInputStream(new File(inbox, "feedback-1.properties"))) {
            feedback.load(in);
        }
        assertEquals("Spring", feedback.getProperty("title"));
        assertEquals("reader@example.com", feedback.getProperty("sender"));
        assertEquals("A fine issue.", feedback.getProperty("message"));
        // The properties name the zip the server stored next to them; it must contain the
        // application log.
        try (ZipFile logs = new ZipFile(new File(inbox, feedback.getProperty("log_file")))) {
            assertTrue(logs.getEntry("application0.log") != null);
        }
        // the form closed once
        assertEquals(1, closed.count);
        // After closing, the form's content view is gone from the activity.
        assertTrue(activity.findViewById(R.id.feedback_content) == null);
    }

    @Test
    public void signInIsRefusedByTheServerAndSaysSo() throws Exception {
        startLibrary();
        menu(R.id.action_login);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.login_credential_promt_alert_username)).setText("reader");
        ((EditText) prompt.findViewById(R.id.login_credential_promt_alert_password)).setText("secret");

        // The positive button sends the entered credentials to the server, which refuses them.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The refusal comes back asynchronously as a new alert dialog, so the test waits until the
        // latest dialog is no longer the prompt.
        LibraryTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        assertEquals("Wrong user name or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AuthenticationManager authentication = LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class);
        assertFalse(authentication.isUserLoggedIn());
        assertNull(authentication.getUsername());
        Publication summer = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(SUMMER);
        assertFalse(summer.isPurchased());
        // A failed sign-in grants nothing: the Summer Issue is not purchased and no subscription
        // interval covers its release date.
        assertNull(LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(summer.getReleaseDate()));
    }

    @Test
    public void restoreAnswersUnpaid() throws Exception {
        // a store that answers, holding no purchase
        IabHelper.setTestInventory(new Inventory());
        startLibrary();
        SubscriptionStore subscriptions = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        // what a lapsed subscription bought in the store left
        subscriptions.getSubscriptionWithProductIdentifier("com.example.samplemagazine.subscription.year").addSubscriptionInterval(new Date(0), new Date(Long.MAX_VALUE));

        menu(R.id.action_restore);

        assertFalse(subscriptions.hasActiveSubscription());
        // With no subscription left and no price from the store, the item's button falls back to
        // "Unavailable".
        assertEquals("Unavailable", text(item("Summer Issue").getActionButton()));
        assertSummerUnpaid();
    }

    @Test
    public void restoreThroughTheSamsungStoreAnswersUnpaid() throws Exception {
        // the stand-in store answers the restore with an error, as Samsung's does when it can't be reached
        LibraryTestSupport.useSamsungStore();
        startLibrary();

        menu(R.id.action_restore);

        assertSummerUnpaid();
    }

    /**
     * Checks both the purchase flag and the billing persistence, so neither a flag nor a stored
     * transaction may survive the restore.
     */
    private void assertSummerUnpaid() {
        assertFalse(LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(SUMMER).isPurchased());
        assertNull(LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getLatestTransactionForProductIdentifier(SUMMER));
    }
}
