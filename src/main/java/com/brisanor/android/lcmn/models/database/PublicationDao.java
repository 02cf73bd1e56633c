/*
 * Maps Publication entities to and from the PUBLICATION table in SQLite through the AbstractDao
 * base class: createTable and dropTable manage the schema, bindValues writes an entity's 27 fields
 * into a prepared statement, and the two readEntity methods rebuild entities from cursor columns.
 * Column order is the shared contract: Properties ordinals, the CREATE TABLE column list, the
 * 1-based bind indexes and the cursor offsets all line up. The deep-load methods build a SELECT
 * that left-joins PRICE and TITLE, then read three column blocks from one cursor row to attach the
 * related Price and Title. Those methods and attachEntity rely on the DaoSession passed to the
 * two-argument constructor.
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
import java.util.Date;
import java.util.List;

/** 
 * DAO for table "PUBLICATION".
*/
public class PublicationDao extends AbstractDao<Publication, Long> {

    public static final String TABLENAME = "PUBLICATION";

    /**
     * Properties of entity Publication.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its ordinal, which equals the column's position in
         * CREATE TABLE, its bind index minus one in bindValues, and its offset in readEntity;
         * renumbering one place without the others misreads rows. RecordId, Fk_price_id and
         * Fk_title_id use primitive long, matching their NOT NULL columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property CoverImageURL = new Property(4, String.class, "coverImageURL", false, "COVER_IMAGE_URL");
        public final static Property CurrentReadingPage = new Property(5, Integer.class, "currentReadingPage", false, "CURRENT_READING_PAGE");
        public final static Property DownloadState = new Property(6, Integer.class, "downloadState", false, "DOWNLOAD_STATE");
        public final static Property DownloadedVersion = new Property(7, Float.class, "downloadedVersion", false, "DOWNLOADED_VERSION");
        public final static Property FileFormatVersion = new Property(8, Float.class, "fileFormatVersion", false, "FILE_FORMAT_VERSION");
        public final static Property Version = new Property(9, Float.class, "version", false, "VERSION");
        public final static Property IsFree = new Property(10, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property IsSandbox = new Property(11, Boolean.class, "isSandbox", false, "IS_SANDBOX");
        public final static Property LibraryZIPURL = new Property(12, String.class, "libraryZIPURL", false, "LIBRARY_ZIPURL");
        public final static Property Name = new Property(13, String.class, "name", false, "NAME");
        public final static Property Origin = new Property(14, Integer.class, "origin", false, "ORIGIN");
        public final static Property PreviewsAvailability = new Property(15, Integer.class, "previewsAvailability", false, "PREVIEWS_AVAILABILITY");
        public final static Property ProductIdentifier = new Property(16, String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
        public final static Property PurchaseType = new Property(17, Integer.class, "purchaseType", false, "PURCHASE_TYPE");
        public final static Property ReleaseDate = new Property(18, Date.class, "releaseDate", false, "RELEASE_DATE");
        public final static Property SampleURL = new Property(19, String.class, "sampleURL", false, "SAMPLE_URL");
        public final static Property SizeInBytes = new Property(20, Long.class, "sizeInBytes", false, "SIZE_IN_BYTES");
        public final static Property CoverAspectRatio = new Property(21, Double.class, "coverAspectRatio", false, "COVER_ASPECT_RATIO");
        public final static Property ClearedForSale = new Property(22, Boolean.class, "clearedForSale", false, "CLEARED_FOR_SALE");
        public final static Property LastReadDate = new Property(23, Date.class, "lastReadDate", false, "LAST_READ_DATE");
        public final static Property DownloadDate = new Property(24, Date.class, "downloadDate", false, "DOWNLOAD_DATE");
        public final static Property Fk_price_id = new Property(25, long.class, "fk_price_id", false, "FK_PRICE_ID");
        public final static Property Fk_title_id = new Property(26, long.class, "fk_title_id", false, "FK_TITLE_ID");
    };

    /**
     * Stays null when the one-argument constructor is used; attachEntity hands it to each entity,
     * and the deep-load methods need it to reach the Price and Title DAOs.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on first use by _queryTitle_Publications and kept afterwards; each call runs a
     * per-thread copy rather than this instance.
     */
    private Query<Publication> title_PublicationsQuery;

    public PublicationDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and on both indexes, so with ifNotExists true a
        // repeated call leaves an existing schema untouched instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PUBLICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
                "\"COVER_IMAGE_URL\" TEXT," + // 4: coverImageURL
                "\"CURRENT_READING_PAGE\" INTEGER," + // 5: currentReadingPage
                "\"DOWNLOAD_STATE\" INTEGER," + // 6: downloadState
                "\"DOWNLOADED_VERSION\" REAL," + // 7: downloadedVersion
                "\"FILE_FORMAT_VERSION\" REAL," + // 8: fileFormatVersion
                "\"VERSION\" REAL," + // 9: version
                "\"IS_FREE\" INTEGER," + // 10: isFree
                "\"IS_SANDBOX\" INTEGER," + // 11: isSandbox
                "\"LIBRARY_ZIPURL\" TEXT," + // 12: libraryZIPURL
                "\"NAME\" TEXT," + // 13: name
                "\"ORIGIN\" INTEGER," + // 14: origin
                "\"PREVIEWS_AVAILABILITY\" INTEGER," + // 15: previewsAvailability
                "\"PRODUCT_IDENTIFIER\" TEXT," + // 16: productIdentifier
                "\"PURCHASE_TYPE\" INTEGER," + // 17: purchaseType
                "\"RELEASE_DATE\" INTEGER," + // 18: releaseDate
                "\"SAMPLE_URL\" TEXT," + // 19: sampleURL
                "\"SIZE_IN_BYTES\" INTEGER," + // 20: sizeInBytes
                "\"COVER_ASPECT_RATIO\" REAL," + // 21: coverAspectRatio
                "\"CLEARED_FOR_SALE\" INTEGER," + // 22: clearedForSale
                "\"LAST_READ_DATE\" INTEGER," + // 23: lastReadDate
                "\"DOWNLOAD_DATE\" INTEGER," + // 24: downloadDate
                "\"FK_PRICE_ID\" INTEGER NOT NULL ," + // 25: fk_price_id
                "\"FK_TITLE_ID\" INTEGER NOT NULL );"); // 26: fk_title_id
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION__id ON PUBLICATION" +
                " (\"_id\");");
        // Indexes RECORD_ID for queries that filter or sort on that column.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_RECORD_ID ON PUBLICATION" +
                " (\"RECORD_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUBLICATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Publication entity) {
        // Clearing first turns every slot skipped below into NULL, so a null field never picks up
        // a value bound for an earlier entity if the statement is reused.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id NULL, so SQLite assigns the next AUTOINCREMENT key;
        // updateKeyAfterInsert then copies it back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Always bound, matching the NOT NULL RECORD_ID column.
        stmt.bindLong(2, entity.getRecordId());
 
        Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Dates are stored as milliseconds since the epoch; for example, a Date one second
            // after the epoch is written as 1000.
            stmt.bindLong(3, modificationDate.getTime());
        }
 
        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(4, deletedLogical ? 1L: 0L);
        }
 
        String coverImageURL = entity.getCoverImageURL();
        if (coverImageURL != null) {
            stmt.bindString(5, coverImageURL);
        }
 
        Integer currentReadingPage = entity.getCurrentReadingPage();
        if (currentReadingPage != null) {
            stmt.bindLong(6, currentReadingPage);
        }
 
        Integer downloadState = entity.getDownloadState();
        if (downloadState != null) {
            stmt.bindLong(7, downloadState);
        }
 
        Float downloadedVersion = entity.getDownloadedVersion();
        if (downloadedVersion != null) {
            // Float values widen to double for the REAL column and are narrowed back with getFloat
            // when read.
            stmt.bindDouble(8, downloadedVersion);
        }
 
        Float fileFormatVersion = entity.getFileFormatVersion();
        if (fileFormatVersion != null) {
            stmt.bindDouble(9, fileFormatVersion);
        }
 
        Float version = entity.getVersion();
        if (version != null) {
            stmt.bindDouble(10, version);
        }
 
        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            stmt.bindLong(11, isFree ? 1L: 0L);
        }
 
        Boolean isSandbox = entity.getIsSandbox();
        if (isSandbox != null) {
            stmt.bindLong(12, isSandbox ? 1L: 0L);
        }
 
        String libraryZIPURL = entity.getLibraryZIPURL();
        if (libraryZIPURL != null) {
            stmt.bindString(13, libraryZIPURL);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(14, name);
        }
 
        Integer origin = entity.getOrigin();
        if (origin != null) {
            stmt.bindLong(15, origin);
        }
 
        Integer previewsAvailability = entity.getPreviewsAvailability();
        if (previewsAvailability != null) {
            stmt.bindLong(16, previewsAvailability);
        }
 
        String productIdentifier = entity.getProductIdentifier();
        if (productIdentifier != null) {
            stmt.bindString(17, productIdentifier);
        }
 
        Integer purchaseType = entity.getPurchaseType();
        if (purchaseType != null) {
            stmt.bindLong(18, purchaseType);
        }
 
        Date releaseDate = entity.getReleaseDate();
        if (releaseDate != null) {
            stmt.bindLong(19, releaseDate.getTime());
        }
 
        String sampleURL = entity.getSampleURL();
        if (sampleURL != null) {
            stmt.bindString(20, sampleURL);
        }
 
        Long sizeInBytes = entity.getSizeInBytes();
        if (sizeInBytes != null) {
            stmt.bindLong(21, sizeInBytes);
        }
 
        Double coverAspectRatio = entity.getCoverAspectRatio();
        if (coverAspectRatio != null) {
            stmt.bindDouble(22, coverAspectRatio);
        }
 
        Boolean clearedForSale = entity.getClearedForSale();
        if (clearedForSale != null) {
            stmt.bindLong(23, clearedForSale ? 1L: 0L);
        }
 
        Date lastReadDate = entity.getLastReadDate();
        if (lastReadDate != null) {
            stmt.bindLong(24, lastReadDate.getTime());
        }
 
        Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            stmt.bindLong(25, downloadDate.getTime());
        }
        // Both foreign keys are always bound as plain longs, matching their NOT NULL columns; the
        // deep loads use LEFT JOINs, so they still return the publication row when no Price or
        // Title has that _id.
        stmt.bindLong(26, entity.getFk_price_id());
        stmt.bindLong(27, entity.getFk_title_id());
    }

    @Override
    protected void attachEntity(Publication entity) {
        // Registers the entity through the base class first, then hands it this DAO's session;
        // with the one-argument constructor that session is null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 holds _id; the offset lets the key be read from a row whose
        // publication columns do not start at column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Publication readEntity(Cursor cursor, int offset) {
        // Arguments follow Properties order. Each nullable column is checked with isNull first, so
        // a NULL becomes a null field rather than a default number. The three NOT NULL columns are
        // read directly.
        Publication entity = new Publication( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverImageURL
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // currentReadingPage
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // downloadState
            cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // downloadedVersion
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // fileFormatVersion
            cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9), // version
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isFree
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isSandbox
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // libraryZIPURL
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // name
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // origin
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // previewsAvailability
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // productIdentifier
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // purchaseType
            cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)), // releaseDate
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // sampleURL
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // sizeInBytes
            cursor.isNull(offset + 21) ? null : cursor.getDouble(offset + 21), // coverAspectRatio
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // clearedForSale
            cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)), // lastReadDate
            cursor.isNull(offset + 24) ? null : new java.util.Date(cursor.getLong(offset + 24)), // downloadDate
            cursor.getLong(offset + 25), // fk_price_id
            cursor.getLong(offset + 26) // fk_title_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Publication entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same offsets and null
        // handling as the overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCoverImageURL(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCurrentReadingPage(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDownloadState(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDownloadedVersion(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setFileFormatVersion(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        entity.setVersion(cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9));
        entity.setIsFree(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsSandbox(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setLibraryZIPURL(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setName(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setOrigin(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setPreviewsAvailability(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setProductIdentifier(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setPurchaseType(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setReleaseDate(cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)));
        entity.setSampleURL(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setSizeInBytes(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setCoverAspectRatio(cursor.isNull(offset + 21) ? null : cursor.getDouble(offset + 21));
        entity.setClearedForSale(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setLastReadDate(cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)));
        entity.setDownloadDate(cursor.isNull(offset + 24) ? null : new java.util.Date(cursor.getLong(offset + 24)));
        entity.setFk_price_id(cursor.getLong(offset + 25));
        entity.setFk_title_id(cursor.getLong(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Publication entity, long rowId) {
        // Copies the row id that SQLite assigned on insert into the entity, so a Publication
        // inserted with a null id holds its new key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Publication entity) {
        // A null entity yields a null key instead of throwing.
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
    
    /** Internal query to resolve the "publications" to-many relationship of Title. */
    public List<Publication> _queryTitle_Publications(long fk_title_id) {
        // The shared query is built at most once; the lock keeps two threads from each building it
        // at the same time.
        synchronized (this) {
            if (title_PublicationsQuery == null) {
                QueryBuilder<Publication> queryBuilder = queryBuilder();
                // The null is a placeholder for the query's single parameter; each call replaces
                // it through setParameter(0, ...).
                queryBuilder.where(Properties.Fk_title_id.eq(null));
                title_PublicationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter here does
        // not disturb another thread running the same query. For fk_title_id 5, the result lists
        // every publication whose FK_TITLE_ID is 5, or is empty if there are none.
        Query<Publication> query = title_PublicationsQuery.forCurrentThread();
        query.setParameter(0, fk_title_id);
        return query.list();
    }

    private String selectDeep;

    protected String getSelectDeep() {
        // Built once and cached without locking; daoSession must be non-null. The string ends with
        // a space so callers can append a WHERE clause directly.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Column blocks come in the order publication (alias T), price (T0), title (T1);
            // loadCurrentDeep reads them at offsets that depend on this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPriceDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getTitleDao().getAllColumns());
            builder.append(" FROM PUBLICATION T");
            // LEFT JOINs keep a publication in the result even when no matching price or title row
            // exists; those joined columns then come back NULL.
            builder.append(" LEFT JOIN PRICE T0 ON T.\"FK_PRICE_ID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN TITLE T1 ON T.\"FK_TITLE_ID\"=T1.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Publication loadCurrentDeep(Cursor cursor, boolean lock) {
        // Publication columns fill the first block. With 27 columns here, the price block starts
        // at cursor column 27, and the title block starts at 27 plus the Price column count.
        Publication entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Price price = loadCurrentOther(daoSession.getPriceDao(), cursor, offset);
         // A null Price leaves the entity's price as it was rather than clearing it; the same
         // holds for a null Title below.
         if(price != null) {
            entity.setPrice(price);
        }
        offset += daoSession.getPriceDao().getAllColumns().length;

        Title title = loadCurrentOther(daoSession.getTitleDao(), cursor, offset);
         if(title != null) {
            entity.setTitle(title);
        }

        return entity;    
    }

    public Publication loadDeep(Long key) {
        // Requires a single-column primary key, which the base class checks here. A null key
        // returns null without running a query.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test on the T alias's primary-key column with a ? placeholder, which
        // keyArray fills with the key's decimal string.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row throws and reports the row count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load does not already hold the identity scope,
            // unlike loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Publication objects. */
    public List<Publication> loadAllDeepFromCursor(Cursor cursor) {
        // Reads from the first row onward and leaves the cursor open; loadDeepAllAndCloseCursor is
        // the variant that closes it.
        int count = cursor.getCount();
        // Sized to the row count in advance; an empty cursor skips the loop and returns this empty
        // list without touching the identity scope.
        List<Publication> list = new ArrayList<Publication>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and sized for count entries,
            // so each row below is loaded with lock false. The finally block releases the lock
            // even if a row fails to load.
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
    
    protected List<Publication> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Closes the cursor whether loading succeeds or throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Publication> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the deep SELECT, so it must start with a clause keyword
        // and use the T, T0 and T1 aliases, e.g. queryDeep("WHERE T.\"FK_TITLE_ID\"=?", "5"); each
        // ? is bound from selectionArg in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
