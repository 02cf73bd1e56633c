/*
 * Maps Tag entities to the TAG table for greenDAO. It creates the table with indexes on the key
 * and the record id, and it also drops the table. It binds an entity's fields to statement
 * parameters for inserts and updates, and rebuilds tags from cursor rows. Dates are stored as
 * epoch milliseconds, the logical-deletion flag as 1 or 0, and null fields as NULL columns, while
 * the record id is always written. After an insert, the SQLite row id becomes the entity's key.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TAG.
 */
public class TagDao extends AbstractDao<Tag, Long> {

    public static final String TABLENAME = "TAG";

    /**
     * Properties of entity Tag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals must match the column order in createTable and the offsets that readEntity
         * uses.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property LocalizationKey = new Property(5, String.class, "localizationKey", false, "LOCALIZATION_KEY");
        /**
         * ORDER is an SQL keyword, so this column name only works quoted, as createTable writes
         * it.
         */
        public final static Property Order = new Property(6, Integer.class, "order", false, "ORDER");
    };


    public TagDao(DaoConfig config) {
        super(config);
    }

    public TagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // RECORD_ID is NOT NULL because the entity holds it as a primitive long, which bindValues
        // always binds.
        db.execSQL("CREATE TABLE " + constraint + "\"TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
                "\"NAME\" TEXT," + // 4: name
                "\"LOCALIZATION_KEY\" TEXT," + // 5: localizationKey
                "\"ORDER\" INTEGER);"); // 6: order
        // The IF NOT EXISTS choice applies to the indexes as well, so calling with ifNotExists on
        // an existing schema runs all three statements without error.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TAG__id ON TAG" +
                " (\"_id\");");
        // Indexes RECORD_ID so that lookups by record id need not scan the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TAG_RECORD_ID ON TAG" +
                " (\"RECORD_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Tag entity) {
        // Clears the last entity's values; fields left null below stay unbound and are therefore
        // written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Always bound, because the column is NOT NULL.
        stmt.bindLong(2, entity.getRecordId());

        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            stmt.bindLong(3, modificationDate.getTime());
        }

        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // SQLite has no boolean type, so true is stored as 1 and false as 0; readEntity maps
            // any non-zero value back to true.
            stmt.bindLong(4, deletedLogical ? 1l: 0l);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String localizationKey = entity.getLocalizationKey();
        if (localizationKey != null) {
            stmt.bindString(6, localizationKey);
        }

        Integer order = entity.getOrder();
        if (order != null) {
            stmt.bindLong(7, order);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Tag readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, so a row can start inside a wider
        // cursor.
        Tag entity = new Tag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // localizationKey
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // order
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Tag entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLocalizationKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setOrder(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Tag entity, long rowId) {
        // Writes the row id that SQLite assigned back as the key, so the entity can be updated
        // afterward.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Tag entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
