/*
 * Maps SubscriptionInterval entities to the SUBSCRIPTION_INTERVAL table for greenDAO. It creates
 * and drops the table, binds an entity's fields to statement parameters for inserts and updates,
 * and rebuilds entities from cursor rows. Dates are stored as epoch milliseconds and nulls as NULL
 * columns, while the subscription foreign key is always written. Each entity it attaches receives
 * this DAO's session so that its relation lookup and update work. It also runs the cached query
 * that lists the intervals of one subscription.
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
 * DAO for table SUBSCRIPTION_INTERVAL.
 */
public class SubscriptionIntervalDao extends AbstractDao<SubscriptionInterval, Long> {

    public static final String TABLENAME = "SUBSCRIPTION_INTERVAL";

    /**
     * Properties of entity SubscriptionInterval.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals match the column order in createTable and the cursor offsets read in
         * readEntity; reordering one means reordering all three.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NotValidBefore = new Property(1, java.util.Date.class, "notValidBefore", false, "NOT_VALID_BEFORE");
        public final static Property NotValidAfter = new Property(2, java.util.Date.class, "notValidAfter", false, "NOT_VALID_AFTER");
        public final static Property PurchaseType = new Property(3, Integer.class, "purchaseType", false, "PURCHASE_TYPE");
        public final static Property BillingTransactionIdentifier = new Property(4, String.class, "billingTransactionIdentifier", false, "BILLING_TRANSACTION_IDENTIFIER");
        public final static Property Fk_subscription_id = new Property(5, long.class, "fk_subscription_id", false, "FK_SUBSCRIPTION_ID");
    };

    /**
     * Null when the DAO is built with the config-only constructor, and attachEntity then hands the
     * entity a null session.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then reused; it is created under this DAO's lock.
     */
    private Query<SubscriptionInterval> subscription_IntervalsQuery;

    public SubscriptionIntervalDao(DaoConfig config) {
        super(config);
    }

    public SubscriptionIntervalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SUBSCRIPTION_INTERVAL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NOT_VALID_BEFORE\" INTEGER," + // 1: notValidBefore
                "\"NOT_VALID_AFTER\" INTEGER," + // 2: notValidAfter
                "\"PURCHASE_TYPE\" INTEGER," + // 3: purchaseType
                "\"BILLING_TRANSACTION_IDENTIFIER\" TEXT," + // 4: billingTransactionIdentifier
                "\"FK_SUBSCRIPTION_ID\" INTEGER NOT NULL );"); // 5: fk_subscription_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBSCRIPTION_INTERVAL\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SubscriptionInterval entity) {
        // Clears the previous entity's values, because a field left null below is not bound and so
        // is written as NULL.
        stmt.clearBindings();

        // SQLite bind indices start at 1, so each column's index is its property ordinal plus one.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        java.util.Date notValidBefore = entity.getNotValidBefore();
        if (notValidBefore != null) {
            // Stored as milliseconds since the epoch, so a date 1000 ms after the epoch is stored
            // as 1000; readEntity turns it back with new Date.
            stmt.bindLong(2, notValidBefore.getTime());
        }

        java.util.Date notValidAfter = entity.getNotValidAfter();
        if (notValidAfter != null) {
            stmt.bindLong(3, notValidAfter.getTime());
        }

        Integer purchaseType = entity.getPurchaseType();
        if (purchaseType != null) {
            stmt.bindLong(4, purchaseType);
        }

        String billingTransactionIdentifier = entity.getBillingTransactionIdentifier();
        if (billingTransactionIdentifier != null) {
            stmt.bindString(5, billingTransactionIdentifier);
        }
        // Bound without a check because the field is a primitive and the column is NOT NULL.
        stmt.bindLong(6, entity.getFk_subscription_id());
    }

    @Override
    protected void attachEntity(SubscriptionInterval entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session so that getSubscription and update can work on it.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public SubscriptionInterval readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, so a row can start inside a wider
        // cursor.
        SubscriptionInterval entity = new SubscriptionInterval( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // notValidBefore
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // notValidAfter
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // purchaseType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // billingTransactionIdentifier
            cursor.getLong(offset + 5) // fk_subscription_id
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SubscriptionInterval entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNotValidBefore(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setNotValidAfter(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setPurchaseType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setBillingTransactionIdentifier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Read without a null check, to match the NOT NULL column.
        entity.setFk_subscription_id(cursor.getLong(offset + 5));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SubscriptionInterval entity, long rowId) {
        // Copies the row id that SQLite assigned to the AUTOINCREMENT key back into the entity, so
        // later update calls find the row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(SubscriptionInterval entity) {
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

    /** Internal query to resolve the "intervals" to-many relationship of Subscription. */
    public List<SubscriptionInterval> _querySubscription_Intervals(long fk_subscription_id) {
        // The query is built only once; eq(null) just reserves parameter 0 in the foreign-key
        // condition.
        synchronized (this) {
            if (subscription_IntervalsQuery == null) {
                QueryBuilder<SubscriptionInterval> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Fk_subscription_id.eq(null));
                subscription_IntervalsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy, so setting the parameter does not
        // disturb other threads that use the shared query.
        Query<SubscriptionInterval> query = subscription_IntervalsQuery.forCurrentThread();
        // Fills the placeholder; for example, 7 lists every interval whose FK_SUBSCRIPTION_ID is
        // 7.
        query.setParameter(0, fk_subscription_id);
        return query.list();
    }

}
