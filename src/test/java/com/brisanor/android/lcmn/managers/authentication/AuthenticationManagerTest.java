/*
 * Robolectric tests for authentication state. The library activity is started against a content
 * server on the stubs data directory, and the issue with product identifier ...issue102 is looked
 * up. The sign-out test stores credentials, an externally bought issue and a print subscription.
 * It then confirms sign-out through the menu dialog and checks that each piece is gone from the
 * managers and the database. The Piano test clears the stored configuration and drives the
 * strategy with a provider that completes at once, so the error has to come from the strategy
 * itself.
 */
package com.brisanor.android.lcmn.managers.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import contentserver.ContentServer;

import eu.pianomedia.Piano;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sign-out from the library screen's menu, and a Piano sign-in that fails (the refused sign-in is in
 * LibraryDialogsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AuthenticationManagerTest {

    private ContentServer server;
    private ActivityController<LibraryActivity> controller;
    private AuthenticationManager authentication;
    private Publication summer;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
        // The data directory is served as it is, with no copy, because neither test edits its
        // files.
        server = LibraryTestSupport.startServer(new File("stubs/contentserver/data"));
        controller = LibraryTestSupport.startLibrary();
        // The issue is read after startLibrary, so it must already be in the store by then.
        // Otherwise summer is null and the sign-out test fails.
        summer = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier("com.example.samplemagazine.issue102");
        authentication = LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        // Teardown runs in the reverse order of setUp: activity, then server, then support.
        controller.destroy();
        server.stop();
        LibraryTestSupport.stop();
    }

    @Test
    public void signOutClearsTheStoredState() throws Exception {
        // what an earlier sign-in left: the credentials, an issue bought elsewhere, a print subscription
        authentication.storeUserCredentials("reader@example.com", "secret");
        authentication.setUserLoggedInStatus(true);
        // The purchase type is persisted with update, so the sign-out has a stored purchase to
        // undo. The refresh at the end then reads it back from the database.
        summer.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
        summer.update();
        SubscriptionStore subscriptions = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        // The interval runs from time zero to Long.MAX_VALUE, so it covers any release date. The
        // check on summer's release date would find it if sign-out had left it.
        subscriptions.createPrintSubscriptionIfDoesNotExists().addSubscriptionInterval(new Date(0), new Date(Long.MAX_VALUE));

        shadowOf(controller.get()).clickMenuItem(R.id.action_login);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog is titled with the stored username, which shows that the menu
        // item opened the sign-out path and not a sign-in.
        assertEquals("reader@example.com", shadowOf(confirmation).getTitle().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button queued there, so sign-out has
        // finished before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(authentication.isUserLoggedIn());
        assertNull(authentication.getUsername());
        assertNull(authentication.getPassword());
        assertNull(subscriptions.getPrintSubscription());
        assertNull(subscriptions.getActiveSubscriptionIntervalForDate(summer.getReleaseDate()));
        // The in-memory object is reloaded, so isPurchased reflects what sign-out wrote to the
        // database.
        summer.refresh();
        assertFalse(summer.isPurchased());
    }

    @Test
    public void pianoSignInWithNoStoredConfigurationEndsInAnError() throws Exception {
        LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).clean();
        // Piano accepts the sign-in (the stand-in refuses every one, so the provider answers here)
        PianoAuthenticationStrategy strategy = new PianoAuthenticationStrategy(completion -> completion.onComplete(null, Piano.LoginResult.LOGGED));
        List<Throwable> errors = new ArrayList<>();

        // The completion handler adds whatever it receives to the list. Exactly one non-null entry
        // shows that the handler was called once, with an error.
        strategy.runWithCompletionHandler(errors::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        assertNotNull(errors.get(0));
        // The strategy keeps its outcome after completion, so the ERROR result can be read back
        // afterwards.
        assertEquals(PianoAuthenticationStrategy.Result.ERROR, strategy.getAuthenticationResult());
    }
}
