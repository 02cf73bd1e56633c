/*
 * Defines the version 4 schema for twelve entity tables. The static helpers create or drop each
 * table through that DAO's own static method, and the open helpers hook them into Android's
 * SQLiteOpenHelper lifecycle. A DaoMaster instance wraps one open database and registers the same
 * twelve DAO classes, so newSession can build DaoSessions over that database.
 */
package com.brisanor.android.lcmn.models.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 4): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper, so a database file stored at a lower version, such as 3,
     * triggers onUpgrade when it is opened with 4.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, each CREATE statement fails on a table or index that already
        // exists, so pass true when the database may already hold part of the schema.
        BasicSyncEntityDao.createTable(db, ifNotExists);
        ApplicationConfigurationDao.createTable(db, ifNotExists);
        DeviceDao.createTable(db, ifNotExists);
        KeywordDao.createTable(db, ifNotExists);
        PriceDao.createTable(db, ifNotExists);
        PublicationDao.createTable(db, ifNotExists);
        PublicationPreviewDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
        SubscriptionIntervalDao.createTable(db, ifNotExists);
        TitleDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        PublicationTagDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        BasicSyncEntityDao.dropTable(db, ifExists);
        ApplicationConfigurationDao.dropTable(db, ifExists);
        DeviceDao.dropTable(db, ifExists);
        KeywordDao.dropTable(db, ifExists);
        PriceDao.dropTable(db, ifExists);
        PublicationDao.dropTable(db, ifExists);
        PublicationPreviewDao.dropTable(db, ifExists);
        SubscriptionDao.dropTable(db, ifExists);
        SubscriptionIntervalDao.dropTable(db, ifExists);
        TitleDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        PublicationTagDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade abstract, so each subclass decides how an older database is brought to
     * SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // False is safe here because Android calls onCreate only for a database that has no
            // version yet, so none of the tables exist.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every table and its rows are lost before onCreate rebuilds an empty schema. ifExists
            // true keeps this from failing on a table that was never created.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // DaoSession looks up all twelve of these classes in daoConfigMap, so a DAO added to the
        // schema must also be registered here.
        registerDaoClass(BasicSyncEntityDao.class);
        registerDaoClass(ApplicationConfigurationDao.class);
        registerDaoClass(DeviceDao.class);
        registerDaoClass(KeywordDao.class);
        registerDaoClass(PriceDao.class);
        registerDaoClass(PublicationDao.class);
        registerDaoClass(PublicationPreviewDao.class);
        registerDaoClass(SubscriptionDao.class);
        registerDaoClass(SubscriptionIntervalDao.class);
        registerDaoClass(TitleDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(PublicationTagDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Defaults to a session-wide identity scope, so loading the same key twice in one session
        // returns the same cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
