/*
 * Maps Keyword objects to rows of the KEYWORD table for greenDAO's AbstractDao: it creates and
 * drops the table, binds an object's fields into insert and update statements, and rebuilds
 * objects from cursor rows. Properties, createTable, bindValues and both readEntity methods share
 * one column order, so a column change must be made in all of them. _queryPublication_Keywords
 * lists the keywords of one publication by filtering on the foreign key.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table KEYWORD.
 */
public class KeywordDao extends AbstractDao<Keyword, Long> {

    public static final String TABLENAME = "KEYWORD";

    /**
     * Properties of entity Keyword.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
        public final static Property Fk_publication_id = new Property(2, long.class, "fk_publication_id", false, "FK_PUBLICATION_ID");
    };

    /**
     * Built once on first use and then shared; each call binds its own publication id.
     */
    private Query<Keyword> publication_KeywordsQuery;

    public KeywordDao(DaoConfig config) {
        super(config);
    }

    public KeywordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"KEYWORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VALUE\" TEXT," + // 1: value
                "\"FK_PUBLICATION_ID\" INTEGER NOT NULL );"); // 2: fk_publication_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KEYWORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Keyword entity) {
        // The statement may be reused, and a null field is skipped below; without clearing, that
        // column would keep the value bound for the previous entity instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQLite parameter indexes start at 1, so the property with ordinal 0 binds at index
            // 1; a null id stays unbound, so AUTOINCREMENT picks the key.
            stmt.bindLong(1, id);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
        stmt.bindLong(3, entity.getFk_publication_id());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row, so the same code
        // reads it from a wider row too.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Keyword readEntity(Cursor cursor, int offset) {
        // The foreign key column is NOT NULL and is read without an isNull check; the other two
        // columns may be NULL and come back as null.
        Keyword entity = new Keyword( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // value
            cursor.getLong(offset + 2) // fk_publication_id
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Keyword entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFk_publication_id(cursor.getLong(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Keyword entity, long rowId) {
        // Copies the row id SQLite assigned, for example 42, into the entity, so a later update or
        // delete finds the same row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Keyword entity) {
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

    /** Internal query to resolve the "keywords" to-many relationship of Publication. */
    public List<Keyword> _queryPublication_Keywords(long fk_publication_id) {
        synchronized (this) {
            if (publication_KeywordsQuery == null) {
                QueryBuilder<Keyword> queryBuilder = queryBuilder();
                // The null is only a placeholder for parameter 0, which each call sets below.
                queryBuilder.where(Properties.Fk_publication_id.eq(null));
                publication_KeywordsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a copy owned by the calling thread, so setting the parameter does
        // not interfere with other threads using the shared query.
        Query<Keyword> query = publication_KeywordsQuery.forCurrentThread();
        query.setParameter(0, fk_publication_id);
        return query.list();
    }

}
