/*
 * Maps Title entities to and from the TITLE SQLite table through greenDAO's AbstractDao. Each
 * column in Properties has an ordinal that is both its cursor offset in readEntity and, plus one,
 * its parameter index in bindValues, so the three must be changed together. Static createTable and
 * dropTable manage the schema. attachEntity passes the DAO's session to each attached Title, which
 * Title needs for its relation getters and its delete, update and refresh calls.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class TitleDao extends AbstractDao<Title, Long> {

    public static final String TABLENAME = "TITLE";

    /**
     * Properties of entity Title.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column _id; ordinals 1 to 4 follow the column order used in
         * createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate",
                false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false,
                "DELETED_LOGICAL");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
    }

    /**
     * This is set only by the two-argument constructor. With the one-argument constructor it stays
     * null, so attached Titles get no session and their relation getters and delete, update and
     * refresh throw DaoException.
     */
    private DaoSession daoSession;

    public TitleDao(final DaoConfig config) {
        super(config);
    }

    public TitleDao(final DaoConfig config, final DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(final SQLiteDatabase db, final boolean ifNotExists) {
        // With ifNotExists true, the same prefix goes into the table statement and both index
        // statements, so running it on an existing schema does not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // modificationDate is stored as INTEGER epoch milliseconds and deletedLogical as INTEGER 0
        // or 1; only RECORD_ID is NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TITLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
                "\"NAME\" TEXT);"); // 4: name
        db.execSQL("CREATE INDEX " + constraint + "IDX_TITLE__id ON TITLE (\"_id\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_TITLE_RECORD_ID ON TITLE (\"RECORD_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(final SQLiteDatabase db, final boolean ifExists) {
        // With ifExists false, the statement fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TITLE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(final SQLiteStatement stmt, final Title entity) {
        // Bindings are cleared first so a null field leaves its parameter NULL instead of keeping
        // a value from an earlier bind of this statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id NULL, so SQLite assigns the next row id, which
            // updateKeyAfterInsert then copies back into the entity.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());

        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // The value is stored as Date.getTime() milliseconds; readEntity rebuilds it with new
            // Date(long).
            stmt.bindLong(3, modificationDate.getTime());
        }

        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // true is stored as 1 and false as 0; readEntity reads back any nonzero value as true.
            stmt.bindLong(4, deletedLogical ? 1l : 0l);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
    }

    @Override
    protected void attachEntity(final Title entity) {
        super.attachEntity(entity);
        // Without this, the entity keeps a null session and its relation getters throw
        // DaoException.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(final Cursor cursor, final int offset) {
        // Offset 0 is _id; a NULL column gives a null key instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Title readEntity(final Cursor cursor, final int offset) {
        // The offset lets Title's five columns start anywhere in a wider row; with offset 3, for
        // example, name is read from column 7.
        Title entity = new Title(//
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // recordId
                cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
                cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // name
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(final Cursor cursor, final Title entity, final int offset) {
        // This fills an existing instance in place using the same column mapping as the
        // constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(final Title entity, final long rowId) {
        // The new SQLite row id, for example 42, becomes the entity's id, so later update or
        // delete calls address that row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(final Title entity) {
        // A null entity yields a null key instead of throwing.
        return (entity != null) ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
