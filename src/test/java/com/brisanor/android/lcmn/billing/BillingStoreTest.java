/*
 * Runs the library against a local content server that serves a copy of the sample library, with
 * the store helpers answering from canned data. It checks that pressing Buy on the summer issue,
 * or restoring purchases, marks nothing as paid and starts no download. setUp starts the support,
 * the server and the EventBus registration. tearDown clears the canned answers, destroys the
 * library and stops the server. Each test sets its store answer before startLibrary, since that
 * call waits for the answer's price on the button.
 */
package com.brisanor.android.lcmn.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.billing.util.IabHelper;
import com.brisanor.android.lcmn.billing.util.Inventory;
import com.brisanor.android.lcmn.billing.util.SkuDetails;
import com.brisanor.android.lcmn.events.PricesUpdatedEvent;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.LibraryItemView;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.vo.ItemVo;

import contentserver.ContentServer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Buying through the stand-in stores, and restoring through Samsung's (Play's is restored from the
 * menu in LibraryDialogsTest), which hold prices but no purchase: the paid summer issue of the
 * sample library stays unpaid and is not downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class BillingStoreTest {

    private static final String SUMMER = "com.example.samplemagazine.issue102";

    private ContentServer server;
    private ActivityController<LibraryActivity> controller;
    /**
     * Counts PricesUpdatedEvent deliveries, received through onEvent once this test is registered
     * on the default EventBus.
     */
    private int pricesUpdates;

    public void onEvent(PricesUpdatedEvent event) {
        pricesUpdates++;
    }

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
        server = LibraryTestSupport.startServer(LibraryTestSupport.copyOfSampleLibrary());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // The canned answers are static, so they are cleared here to keep them from leaking into
        // later tests.
        IabHelper.setTestInventory(null);
        SamsungIapHelper.setTestAnswer(null);
        // controller is set by startLibrary, which every test calls.
        controller.destroy();
        server.stop();
        LibraryTestSupport.stop();
    }

    private LibraryItemView summerItem() {
        return LibraryTestSupport.item(controller.get(), "Summer Issue");
    }

    private String summerButton() {
        // Null while the summer item is not yet shown; summerItem is looked up twice.
        return summerItem() == null ? null : summerItem().getActionButton().getText().toString();
    }

    /** Starts the library and waits for the store's price on the summer issue's button. */
    private Publication startLibrary(String price) throws Exception {
        controller = LibraryTestSupport.startLibrary();
        // Waits until the button reads, for example, "Buy 2.99"; the publication is then fetched
        // from the store by its product identifier.
        LibraryTestSupport.waitFor(() -> ("Buy " + price).equals(summerButton()));
        return LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(SUMMER);
    }

    private void buy() {
        summerItem().getActionButton().performClick();
        // Clicking queues the work on the main looper, and idle runs everything posted so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean restoreAnswers() {
        // The array lets the anonymous handler record the answer; the result is true only if
        // onSuccess ran by the time the looper went idle.
        final boolean[] answered = new boolean[1];
        LibraryCpgManager.getInstance().getEntity(BillingStore.class).restorePurchases(new BillingStore.CompletionHandler() {
            @Override
            public void onSuccess() {
                answered[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answered[0];
    }

    private void assertUnpaidAndNotDownloaded(Publication summer) {
        assertFalse(summer.isPurchased());
        assertEquals(PublicationDownloadState.NONE, summer.getDownloadStateEnum());
        // Neither a stored transaction nor a subscription covering the release date may make the
        // issue readable.
        assertNull(LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getLatestTransactionForProductIdentifier(SUMMER));
        assertNull(LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(summer.getReleaseDate()));
    }

    @Test
    public void buyingAPaidIssueThroughThePlayStoreLeavesItUnpaid() throws Exception {
        Inventory store = new Inventory();
        // A single in-app item for the summer issue priced at 2.99.
        store.addSkuDetails(new SkuDetails(IabHelper.ITEM_TYPE_INAPP, SUMMER, "2.99"));
        IabHelper.setTestInventory(store);

        Publication summer = startLibrary("2.99");

        buy();

        assertUnpaidAndNotDownloaded(summer);
        // The button still offers the purchase afterwards.
        assertEquals("Buy 2.99", summerButton());
    }

    @Test
    public void samsungStoreBuysNothingAndRestoresNone() throws Exception {
        // The Samsung helper answers with the summer issue at 3.49, and the library is switched to
        // that store before it starts.
        SamsungIapHelper.setTestAnswer(new ArrayList<>(Arrays.asList(new ItemVo(SUMMER, "01", "3.49"))));
        LibraryTestSupport.useSamsungStore();

        Publication summer = startLibrary("3.49");
        // the library screen hears of the new price
        assertEquals(1, pricesUpdates);

        buy();

        assertUnpaidAndNotDownloaded(summer);
        // Restoring must still call onSuccess while leaving the issue unpaid.
        assertTrue(restoreAnswers());
        assertUnpaidAndNotDownloaded(summer);
    }
}
