/*
 * Maps Subscription objects to rows of the SUBSCRIPTION table, which links a product identifier to
 * a price row and a title row through NOT NULL foreign keys and also keeps a record id, a
 * modification date, a type and two flags. Writes go through bindValues and reads through the
 * readEntity methods, and all of them follow the column order in Properties and createTable. When
 * built with a DaoSession, the DAO attaches that session to every entity it attaches.
 * _queryTitle_Subscriptions lists the subscriptions of one title by their foreign key.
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
 * DAO for table SUBSCRIPTION.
 */
public class SubscriptionDao extends AbstractDao<Subscription, Long> {

    public static final String TABLENAME = "SUBSCRIPTION";

    /**
     * Properties of entity Subscription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        /**
         * Stored as an INTEGER count of epoch milliseconds.
         */
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property ProductIdentifier = new Property(4, String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
        public final static Property Type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property ClearedForSale = new Property(6, Boolean.class, "clearedForSale", false, "CLEARED_FOR_SALE");
        public final static Property Fk_price_id = new Property(7, long.class, "fk_price_id", false, "FK_PRICE_ID");
        public final static Property Fk_title_id = new Property(8, long.class, "fk_title_id", false, "FK_TITLE_ID");
    };

    /**
     * Null when the one-argument constructor was used, in which case attachEntity hands null to
     * each entity.
     */
    private DaoSession daoSession;

    /**
     * Built lazily under the DAO's lock and then shared by all calls.
     */
    private Query<Subscription> title_SubscriptionsQuery;

    public SubscriptionDao(DaoConfig config) {
        super(config);
    }

    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SUBSCRIPTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
                "\"PRODUCT_IDENTIFIER\" TEXT," + // 4: productIdentifier
                "\"TYPE\" INTEGER," + // 5: type
                "\"CLEARED_FOR_SALE\" INTEGER," + // 6: clearedForSale
                "\"FK_PRICE_ID\" INTEGER NOT NULL ," + // 7: fk_price_id
                "\"FK_TITLE_ID\" INTEGER NOT NULL );"); // 8: fk_title_id
        // Both indexes take the same IF NOT EXISTS prefix as the table, so createTable with
        // ifNotExists true on an existing database does not fail on them.
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBSCRIPTION__id ON SUBSCRIPTION" +
                " (\"_id\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBSCRIPTION_RECORD_ID ON SUBSCRIPTION" +
                " (\"RECORD_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite removes a table's indexes together with the table, so the two indexes need no
        // separate drop.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBSCRIPTION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Subscription entity) {
        // Cleared first so that a null field, which is skipped below, is stored as NULL instead of
        // keeping the previous entity's value on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // recordId is a primitive long and always bound, matching the NOT NULL RECORD_ID column.
        stmt.bindLong(2, entity.getRecordId());

        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // The date is stored as its millisecond count, so a Date one second after the epoch is
            // stored as 1000.
            stmt.bindLong(3, modificationDate.getTime());
        }

        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // Booleans are stored as 1 or 0; null leaves the column NULL.
            stmt.bindLong(4, deletedLogical ? 1l: 0l);
        }

        String productIdentifier = entity.getProductIdentifier();
        if (productIdentifier != null) {
            stmt.bindString(5, productIdentifier);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }

        Boolean clearedForSale = entity.getClearedForSale();
        if (clearedForSale != null) {
            stmt.bindLong(7, clearedForSale ? 1l: 0l);
        }
        // Both foreign keys are always bound; an unset one is stored as 0.
        stmt.bindLong(8, entity.getFk_price_id());
        stmt.bindLong(9, entity.getFk_title_id());
    }

    @Override
    protected void attachEntity(Subscription entity) {
        // The base class handles the entity first and the session is set afterwards, so every
        // subscription this DAO attaches can use it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Subscription readEntity(Cursor cursor, int offset) {
        // Dates are rebuilt from the stored milliseconds, so 1000 gives one second after the
        // epoch. A flag column holding any non-zero value reads as true, and NULL columns stay
        // null. RECORD_ID and the foreign keys are NOT NULL and are read directly.
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // productIdentifier
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // clearedForSale
            cursor.getLong(offset + 7), // fk_price_id
            cursor.getLong(offset + 8) // fk_title_id
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        // Overwrites every field of the given object, including nullable ones, which become null
        // when their column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setProductIdentifier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setClearedForSale(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setFk_price_id(cursor.getLong(offset + 7));
        entity.setFk_title_id(cursor.getLong(offset + 8));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Subscription entity, long rowId) {
        // Keeps the entity tied to the row SQLite created, so updates and deletes target that same
        // row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Subscription entity) {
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

    /** Internal query to resolve the "subscriptions" to-many relationship of Title. */
    public List<Subscription> _queryTitle_Subscriptions(long fk_title_id) {
        synchronized (this) {
            if (title_SubscriptionsQuery == null) {
                QueryBuilder<Subscription> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which is set on each call.
                queryBuilder.where(Properties.Fk_title_id.eq(null));
                title_SubscriptionsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread yields a copy for the calling thread, so setting parameter 0 cannot
        // disturb a query another thread is running.
        Query<Subscription> query = title_SubscriptionsQuery.forCurrentThread();
        query.setParameter(0, fk_title_id);
        return query.list();
    }

}
