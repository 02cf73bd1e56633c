/*
 * Robolectric tests for opening the library database through LibraryPersistentStore. A new store
 * must create files/library/library.sqlite at the current schema version with all listed tables. A
 * database marked version 1 is built from the current schema by dropping the tag tables and the
 * columns in the two lists. It must be upgraded to version 4, keep its rows, accept writes to the
 * restored columns and tables, and set the two resync flags. A version-1 database that already has
 * every column must make the open throw and keep version 1.
 */
package com.brisanor.android.lcmn.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.ApplicationConfigurationDao;
import com.brisanor.android.lcmn.models.database.BasicSyncEntityDao;
import com.brisanor.android.lcmn.models.database.DaoMaster;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.DeviceDao;
import com.brisanor.android.lcmn.models.database.KeywordDao;
import com.brisanor.android.lcmn.models.database.PriceDao;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDao;
import com.brisanor.android.lcmn.models.database.PublicationPreviewDao;
import com.brisanor.android.lcmn.models.database.PublicationTagDao;
import com.brisanor.android.lcmn.models.database.SubscriptionDao;
import com.brisanor.android.lcmn.models.database.SubscriptionIntervalDao;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.models.database.TagDao;
import com.brisanor.android.lcmn.models.database.TitleDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPersistentStoreTest {

    /**
     * The configuration columns dropped to rebuild a version-1 database, which must exist again
     * after the upgrade.
     */
    private static final List<String> ADDED_CONFIGURATION_COLUMNS = Arrays.asList("PIANO_SERVICE_ID", "LOGIN_TITLE",
            "GA_KEY", "GUEST_USERNAME", "GUEST_PASSWORD", "LOGIN_ACTION_BUTTON_TYPE", "LOGIN_ACTION_BUTTON_URL",
            "TOUR_AT_FIRST_LAUNCH", "RESOURCES_ZIP_PATH");
    private static final List<String> ADDED_PUBLICATION_COLUMNS = Arrays.asList("LAST_READ_DATE", "DOWNLOAD_DATE");

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = LibraryTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        LibraryTestSupport.stop();
    }

    private DaoSession openSession() {
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
    }

    /**
     * Runs a raw query and collects the given column of each row as a string. try-with-resources
     * closes the cursor even if reading fails.
     */
    private static List<String> names(SQLiteDatabase db, String sql, int column) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(column));
            }
        }
        return names;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        return names(db, "PRAGMA table_info(" + table + ")", 1);
    }

    @Test
    public void newDatabaseHasEveryTable() {
        SQLiteDatabase db = openSession().getDatabase();

        // Opening the session is what creates the file at this path.
        assertTrue(new File(context.getFilesDir(), "library/library.sqlite").exists());
        assertEquals(DaoMaster.SCHEMA_VERSION, db.getVersion());
        // The query selects only the name, so index 0 holds the table name.
        List<String> tables = names(db, "SELECT name FROM sqlite_master WHERE type = 'table'", 0);
        for (String table : new String[] { BasicSyncEntityDao.TABLENAME, ApplicationConfigurationDao.TABLENAME,
                DeviceDao.TABLENAME, KeywordDao.TABLENAME, PriceDao.TABLENAME, PublicationDao.TABLENAME,
                PublicationPreviewDao.TABLENAME, SubscriptionDao.TABLENAME, SubscriptionIntervalDao.TABLENAME,
                TitleDao.TABLENAME, TagDao.TABLENAME, PublicationTagDao.TABLENAME }) {
            assertTrue(table, tables.contains(table));
        }
    }

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsRows() {
        File file = new File(context.getFilesDir(), "library/library.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version-1 database is built from the current tables minus the tag tables and the
        // added columns, with one issue row whose price and title keys are 0.
        DaoMaster.createAllTables(old, false);
        TagDao.dropTable(old, false);
        PublicationTagDao.dropTable(old, false);
        for (String column : ADDED_CONFIGURATION_COLUMNS) {
            old.execSQL("ALTER TABLE APPLICATION_CONFIGURATION DROP COLUMN " + column);
        }
        for (String column : ADDED_PUBLICATION_COLUMNS) {
            old.execSQL("ALTER TABLE PUBLICATION DROP COLUMN " + column);
        }
        old.execSQL("INSERT INTO PUBLICATION (RECORD_ID, NAME, FK_PRICE_ID, FK_TITLE_ID) VALUES (42, 'Old issue', 0, 0)");
        // Setting the user version to 1 makes the next open run every upgrade step from version 1.
        // Closing the file lets the store open it fresh.
        old.setVersion(1);
        old.close();

        DaoSession session = openSession();
        SQLiteDatabase db = session.getDatabase();

        assertEquals(4, db.getVersion());
        assertTrue(columns(db, "APPLICATION_CONFIGURATION").containsAll(ADDED_CONFIGURATION_COLUMNS));
        assertTrue(columns(db, "PUBLICATION").containsAll(ADDED_PUBLICATION_COLUMNS));
        // The upgrade sets both flags on ApplicationManager, asking for a full resync and a reset
        // of last-read dates for downloaded issues.
        assertTrue(ApplicationManager.getInstance().getForceFullResync());
        assertTrue(ApplicationManager.getInstance().getForceResetLastReadForDownloadedPublications());

        Publication kept = session.getPublicationDao().queryBuilder().where(PublicationDao.Properties.RecordId.eq(42)).unique();
        assertEquals("Old issue", kept.getName());
        // The kept row has no last-read date, because that column was added empty by the upgrade.
        assertNull(kept.getLastReadDate());
        kept.setLastReadDate(new Date(1000L));
        kept.update();

        ApplicationConfiguration configuration = new ApplicationConfiguration();
        configuration.setGaKey("UA-1");
        configuration.setLoginTitle("Sign in");
        session.getApplicationConfigurationDao().insert(configuration);
        Tag tag = new Tag(5L);
        tag.setName("news");
        session.getTagDao().insert(tag);

        // Clearing the cache makes each load below read from the database. This proves the values
        // were stored in the restored columns and the new tag table.
        session.clear();
        assertEquals(new Date(1000L), session.getPublicationDao().load(kept.getId()).getLastReadDate());
        assertEquals("Sign in", session.getApplicationConfigurationDao().load(configuration.getId()).getLoginTitle());
        assertEquals("news", session.getTagDao().load(5L).getName());
    }

    @Test
    public void failedUpgradeStepKeepsTheOldVersion() {
        File file = new File(context.getFilesDir(), "library/library.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // the first step adds columns that this database already has
        DaoMaster.createAllTables(old, false);
        old.setVersion(1);
        old.close();

        // The first upgrade step adds columns this database already has, so opening the session
        // throws.
        assertThrows(RuntimeException.class, this::openSession);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Read-only access shows that the failed step left the stored version at 1.
        assertEquals(1, db.getVersion());
        db.close();
    }
}
