/*
 * Maps Price objects to rows of the PRICE table, which ties a price text and a dirty flag to a
 * publication and a subscription through two NOT NULL foreign key columns. Inserts and updates go
 * through bindValues and reads through the readEntity methods, and all of them follow the column
 * order in Properties and createTable. When the DAO is built with a DaoSession, it hands that
 * session to every entity it attaches.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table PRICE.
 */
public class PriceDao extends AbstractDao<Price, Long> {

    public static final String TABLENAME = "PRICE";

    /**
     * Properties of entity Price.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsDirty = new Property(1, Boolean.class, "isDirty", false, "IS_DIRTY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property Fk_publication_id = new Property(3, long.class, "fk_publication_id", false, "FK_PUBLICATION_ID");
        public final static Property Fk_subscription_id = new Property(4, long.class, "fk_subscription_id", false, "FK_SUBSCRIPTION_ID");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity passes null to entities.
     */
    private DaoSession daoSession;


    public PriceDao(DaoConfig config) {
        super(config);
    }

    public PriceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PRICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IS_DIRTY\" INTEGER," + // 1: isDirty
                "\"VALUE\" TEXT," + // 2: value
                "\"FK_PUBLICATION_ID\" INTEGER NOT NULL ," + // 3: fk_publication_id
                "\"FK_SUBSCRIPTION_ID\" INTEGER NOT NULL );"); // 4: fk_subscription_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRICE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Price entity) {
        // Clearing first keeps a null field, which is skipped below, from inheriting the value
        // bound for the previous entity on a reused statement, so it is stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Boolean isDirty = entity.getIsDirty();
        if (isDirty != null) {
            // Booleans are stored as integers: true as 1 and false as 0, while null leaves the
            // column NULL.
            stmt.bindLong(2, isDirty ? 1l: 0l);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
        // Both foreign keys are primitive longs and always bound, matching their NOT NULL columns;
        // an unset one is stored as 0.
        stmt.bindLong(4, entity.getFk_publication_id());
        stmt.bindLong(5, entity.getFk_subscription_id());
    }

    @Override
    protected void attachEntity(Price entity) {
        // The base class handles the entity first and the session is set afterwards, so every
        // Price this DAO attaches carries it.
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
    public Price readEntity(Cursor cursor, int offset) {
        // Any non-zero IS_DIRTY value reads as true, so a stored 1 gives true and 0 gives false; a
        // NULL column stays null rather than false.
        Price entity = new Price( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // isDirty
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // value
            cursor.getLong(offset + 3), // fk_publication_id
            cursor.getLong(offset + 4) // fk_subscription_id
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Price entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsDirty(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFk_publication_id(cursor.getLong(offset + 3));
        entity.setFk_subscription_id(cursor.getLong(offset + 4));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Price entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so later updates and deletes
        // address the same row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Price entity) {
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
