/*
 * Checks what starting the library application sets up through its manager singleton. The entity
 * registry builds one instance per class and returns it when asked by that class or by a
 * superclass it extends. Start also sets the static request fields, creates the default
 * notification channel and stores the application type. Every test is bracketed by
 * LibraryTestSupport.start(), whose returned context the assertions read resources from, and
 * LibraryTestSupport.stop().
 */
package com.brisanor.android.cmn.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractCpgManagerTest {

    /**
     * Context returned by LibraryTestSupport.start(); the second test reads the server URL
     * resource and the package name from it.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = LibraryTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        LibraryTestSupport.stop();
    }

    @Test
    public void entitiesAreMadeOncePerClassAndServeTheirSuperclass() {
        LibraryCpgManager manager = LibraryCpgManager.getInstance();

        TitleStore titles = manager.getEntity(TitleStore.class);
        assertSame(titles, manager.getEntity(TitleStore.class));
        // A store made through getEntity keeps the manager that created it as its provider.
        assertSame(manager, titles.getProvider());

        LibraryAnalyticsManager analytics = manager.getEntity(LibraryAnalyticsManager.class);
        // Asking by the superclass AnalyticsManager returns the LibraryAnalyticsManager instance
        // already made, not a second object.
        assertSame(analytics, manager.getEntity(AnalyticsManager.class));

        DeviceStore devices = manager.getEntity(DeviceStore.class);
        assertNotSame(titles, devices);
        assertSame(devices, manager.getEntity(DeviceStore.class));
    }

    @Test
    public void applicationStartSetsTheServerAddressFromItsSettingTheNotificationChannelAndTheLibraryType() {
        assertEquals(context.getString(R.string.server_url), BaseCoverpageNetworkRequest.BASE_URL);
        assertEquals(context.getPackageName(), BaseCoverpageNetworkRequest.PACKAGE_NAME);
        assertEquals("Android", BaseCoverpageNetworkRequest.SYSTEM_NAME);
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(AbstractCpgManager.DEFAULT_NOTIFICATION_CHANNEL_ID));
        // The type is stored as its int form under ApplicationType.PREFS_KEY; 0 is only the
        // fallback getInt returns when the key is absent.
        assertEquals(ApplicationTypeMigrationManager.ApplicationType.LIBRARY.toInt(),
                LibraryCpgManager.getInstance().getSharedPreferences().getInt(ApplicationTypeMigrationManager.ApplicationType.PREFS_KEY, 0));
    }
}
