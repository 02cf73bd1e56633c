/*
 * Maps PublicationTag objects to rows of the PUBLICATION_TAG table for greenDAO. It creates and
 * drops the table, binds an entity's fields to statement slots for writes, and rebuilds entities
 * from cursor columns for reads, always in the column order given by Properties. attachEntity
 * hands each managed entity the session so its lazy links can load. Two cached, parameterised
 * queries list the link rows for one tag or for one publication. The deep-load methods join
 * PUBLICATION and TAG in one SELECT and fill both links of each entity from the same cursor row.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table PUBLICATION_TAG.
 */
public class PublicationTagDao extends AbstractDao<PublicationTag, Long> {

    public static final String TABLENAME = "PUBLICATION_TAG";

    /**
     * Properties of entity PublicationTag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column index used by readEntity and bindValues; the fourth
         * marks the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property Fk_tag_id = new Property(4, long.class, "fk_tag_id", false, "FK_TAG_ID");
        public final static Property Fk_publication_id = new Property(5, long.class, "fk_publication_id", false, "FK_PUBLICATION_ID");
    };

    /**
     * Stays null when the single-argument constructor is used; attachEntity and the deep-load
     * methods read it.
     */
    private DaoSession daoSession;


    public PublicationTagDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for the index statements, so a repeated call with ifNotExists
        // does not fail on indexes that already exist.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PUBLICATION_TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
                "\"FK_TAG_ID\" INTEGER NOT NULL ," + // 4: fk_tag_id
                "\"FK_PUBLICATION_ID\" INTEGER NOT NULL );"); // 5: fk_publication_id
        // Indexes cover _id and RECORD_ID only; neither foreign-key column gets an index here.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_TAG__id ON PUBLICATION_TAG"
                + " (\"_id\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_TAG_RECORD_ID ON PUBLICATION_TAG"
                + " (\"RECORD_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUBLICATION_TAG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationTag entity) {
        // The statement is reused across entities, so its bindings are cleared first. A null field
        // then stays unbound and is written as NULL rather than as a value left over from the
        // previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Slot numbers are one-based, one above the Property ordinal: id is slot 1 and
            // fk_publication_id is slot 6.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());
 
        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Dates are stored as epoch milliseconds.
            stmt.bindLong(3, modificationDate.getTime());
        }
 
        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // Booleans are stored as 1 or 0; readEntity turns any non-zero value back into true.
            stmt.bindLong(4, deletedLogical ? 1l: 0l);
        }
        stmt.bindLong(5, entity.getFk_tag_id());
        stmt.bindLong(6, entity.getFk_publication_id());
    }

    @Override
    protected void attachEntity(PublicationTag entity) {
        super.attachEntity(entity);
        // Gives the entity the session so its to-one getters and delete, update and refresh work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which is not zero in joined
        // queries.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationTag readEntity(Cursor cursor, int offset) {
        // A NULL in a nullable column gives null, while the three NOT NULL columns are read
        // straight as longs.
        PublicationTag entity = new PublicationTag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.getLong(offset + 4), // fk_tag_id
            cursor.getLong(offset + 5) // fk_publication_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationTag entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setFk_tag_id(cursor.getLong(offset + 4));
        entity.setFk_publication_id(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationTag entity, long rowId) {
        // Writes the SQLite row id into the entity so that it carries its key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationTag entity) {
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
    
    /** Internal query to resolve the "tag_PublicationTags" to-many relationship of Tag. */
    public List<PublicationTag> _queryTag_PublicationTags(long fk_tag_id) {
        // Building the query is locked so that two threads cannot both build and assign it.
        synchronized (this) {
            if (tag_PublicationTagsQuery == null) {
                QueryBuilder<PublicationTag> queryBuilder = queryBuilder();
                // The null value is only a placeholder; each call sets parameter 0 to the wanted
                // foreign key.
                queryBuilder.where(Properties.Fk_tag_id.eq(null));
                tag_PublicationTagsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a per-thread copy, so setting its parameter does not disturb
        // other threads using the shared query.
        Query<PublicationTag> query = tag_PublicationTagsQuery.forCurrentThread();
        query.setParameter(0, fk_tag_id);
        return query.list();
    }

    private Query<PublicationTag> tag_PublicationTagsQuery;

    /** Internal query to resolve the "publication_PublicationTags" to-many relationship of Publication. */
    public List<PublicationTag> _queryPublication_PublicationTags(long fk_publication_id) {
        synchronized (this) {
            if (publication_PublicationTagsQuery == null) {
                QueryBuilder<PublicationTag> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Fk_publication_id.eq(null));
                publication_PublicationTagsQuery = queryBuilder.build();
            }
        }
        Query<PublicationTag> query = publication_PublicationTagsQuery.forCurrentThread();
        query.setParameter(0, fk_publication_id);
        return query.list();
    }

    private Query<PublicationTag> publication_PublicationTagsQuery;

    private String selectDeep;

    protected String getSelectDeep() {
        // Built once and then kept. The column lists come from three DAOs, so daoSession must be
        // set.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPublicationDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getTagDao().getAllColumns());
            builder.append(" FROM PUBLICATION_TAG T");
            // LEFT JOIN keeps the link row even when the publication or tag row is missing; their
            // columns then read as NULL.
            builder.append(" LEFT JOIN PUBLICATION T0 ON T.\"FK_PUBLICATION_ID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN TAG T1 ON T.\"FK_TAG_ID\"=T1.\"_id\"");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }

    protected PublicationTag loadCurrentDeep(Cursor cursor, boolean lock) {
        PublicationTag entity = loadCurrent(cursor, 0, lock);
        // Column layout of a deep row: this table's six columns come first, then all Publication
        // columns, then all Tag columns. With six columns here, Publication begins at index 6.
        int offset = getAllColumns().length;

        Publication publications = loadCurrentOther(daoSession.getPublicationDao(), cursor, offset);
         // A link is set only when its row was found, so a missing one leaves the foreign key and
         // the cache as they were.
         if(publications != null) {
            entity.setPublications(publications);
        }
        offset += daoSession.getPublicationDao().getAllColumns().length;

        Tag tags = loadCurrentOther(daoSession.getTagDao(), cursor, offset);
         if(tags != null) {
            entity.setTags(tags);
        }

        return entity;    
    }

    public PublicationTag loadDeep(Long key) {
        // Throws unless the table has exactly one primary-key column, since the WHERE clause binds
        // a single value.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a bound string argument rather than pasted into the SQL.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new PublicationTag objects. */
    public List<PublicationTag> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<PublicationTag> list = new ArrayList<PublicationTag>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and sized for count entries,
            // which is why each row is loaded with lock set to false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<PublicationTag> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<PublicationTag> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the joined SELECT, so it must start its own clause and
        // use the T, T0 and T1 aliases. The cursor is closed after reading.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

}
