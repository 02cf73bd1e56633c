package com.brisanor.android.lcmn.managers.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import contentserver.ContentServer;

import java.util.Date;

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
 * Sign-in through the external strategy against the stand-in server's login, and sign-out, from the
 * library screen.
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
        // a device's own id, which the sign-in sends
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0a7e9b3f4a21");
        server = LibraryTestSupport.startServer(LibraryTestSupport.copyOfSampleLibrary());
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        PublicationStore publications = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
        LibraryTestSupport.waitFor(() -> publications.getPublicationWithProductIdentifier("com.example.samplemagazine.issue102") != null);
        summer = publications.getPublicationWithProductIdentifier("com.example.samplemagazine.issue102");
        authentication = LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.stop();
        LibraryTestSupport.stop();
    }

    @Test
    public void signInIsRefusedByTheServerAndTheAppSaysSo() throws Exception {
        authentication.startUserLoginFlow();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.login_credential_promt_alert_username)).setText("reader@example.com");
        ((EditText) prompt.findViewById(R.id.login_credential_promt_alert_password)).setText("secret");

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LibraryTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong user name or password.", shadowOf(alert).getTitle().toString());
        assertFalse(authentication.isUserLoggedIn());
        assertNull(authentication.getUsername());
        assertFalse(summer.isPurchased());
        assertNull(LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(summer.getReleaseDate()));
    }

    @Test
    public void signOutClearsTheStoredState() throws Exception {
        // what an earlier sign-in left: the credentials, an issue bought elsewhere, a print subscription
        authentication.storeUserCredentials("reader@example.com", "secret");
        authentication.setUserLoggedInStatus(true);
        summer.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
        summer.update();
        SubscriptionStore subscriptions = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        subscriptions.createPrintSubscriptionIfDoesNotExists().addSubscriptionInterval(new Date(0), new Date(Long.MAX_VALUE));

        authentication.startUserLoginFlow();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("reader@example.com", shadowOf(confirmation).getTitle().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(authentication.isUserLoggedIn());
        assertNull(authentication.getUsername());
        assertNull(authentication.getPassword());
        assertNull(subscriptions.getPrintSubscription());
        assertNull(subscriptions.getActiveSubscriptionIntervalForDate(summer.getReleaseDate()));
        summer.refresh();
        assertFalse(summer.isPurchased());
    }
}
