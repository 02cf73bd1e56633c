package com.brisanor.android.cmn.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractCpgManagerTest {

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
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
        assertSame(manager, titles.getProvider());

        assertSame(titles, manager.getEntity(AbstractEntity.class));

        DeviceStore devices = manager.getEntity(DeviceStore.class);
        assertNotSame(titles, devices);
        assertSame(devices, manager.getEntity(DeviceStore.class));
    }

    @Test
    public void applicationTypeMigrationRecordsTheLibraryType() {
        LibraryCpgManager manager = LibraryCpgManager.getInstance();

        manager.runApplicationTypeMigration();

        assertEquals(ApplicationTypeMigrationManager.ApplicationType.LIBRARY.toInt(),
                manager.getSharedPreferences().getInt(ApplicationTypeMigrationManager.ApplicationType.PREFS_KEY, 0));
    }
}
