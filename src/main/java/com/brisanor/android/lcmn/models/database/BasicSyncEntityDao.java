/*
 * Maps BasicSyncEntity to a one-column SQLite table through greenDAO's AbstractDao, using a Void
 * key. The table has no primary key column, so readKey, getKey and updateKeyAfterInsert all return
 * null, and no id flows back to the entity after an insert. bindValues and the two readEntity
 * methods convert the nullable fakeProperty Boolean to and from INTEGER 1, 0 or NULL.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table BASIC_SYNC_ENTITY.
 */
public class BasicSyncEntityDao extends AbstractDao<BasicSyncEntity, Void> {

    public static final String TABLENAME = "BASIC_SYNC_ENTITY";

    /**
     * Properties of entity BasicSyncEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the only column, read at cursor offset 0 and bound at index 1.
         */
        public final static Property FakeProperty = new Property(0, Boolean.class, "fakeProperty", false, "FAKE_PROPERTY");
    };


    public BasicSyncEntityDao(DaoConfig config) {
        super(config);
    }
    
    public BasicSyncEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No primary key is declared, so rows carry only SQLite's implicit rowid, which this DAO
        // never reads.
        db.execSQL("CREATE TABLE " + constraint + "\"BASIC_SYNC_ENTITY\" (" + //
                "\"FAKE_PROPERTY\" INTEGER);"); // 0: fakeProperty
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BASIC_SYNC_ENTITY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BasicSyncEntity entity) {
        // Clearing leaves index 1 as NULL when fakeProperty is null, instead of keeping the
        // previous entity's binding.
        stmt.clearBindings();
 
        Boolean fakeProperty = entity.getFakeProperty();
        if (fakeProperty != null) {
            stmt.bindLong(1, fakeProperty ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public BasicSyncEntity readEntity(Cursor cursor, int offset) {
        BasicSyncEntity entity = new BasicSyncEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getShort(offset + 0) != 0 // fakeProperty
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BasicSyncEntity entity, int offset) {
        entity.setFakeProperty(cursor.isNull(offset + 0) ? null : cursor.getShort(offset + 0) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(BasicSyncEntity entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(BasicSyncEntity entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Reports updates as allowed even though getKey never yields a key for this entity.
        return true;
    }
    
}
