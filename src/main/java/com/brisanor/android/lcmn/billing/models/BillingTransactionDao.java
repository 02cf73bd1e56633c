/*
 * Maps BillingTransaction objects to rows of the BILLING_TRANSACTION SQLite table through
 * greenDAO's AbstractDao. Properties describes the columns, createTable and dropTable manage the
 * schema, bindValues writes an entity into a prepared statement, and the two readEntity methods
 * rebuild one from a cursor. The column order is the same in all of these places, as cursor
 * positions 0–6 and as statement bind indexes 1–7, so adding a column means changing every one of
 * them together. Dates are stored as INTEGER milliseconds, and null fields become SQL NULL.
 */
package com.brisanor.android.lcmn.billing.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class BillingTransactionDao extends AbstractDao<BillingTransaction, Long> {

    public static final String TABLENAME = "BILLING_TRANSACTION";

    /**
     * Properties of entity BillingTransaction.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name. Id
         * is the only primary key and maps to "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProductIdentifier = new Property(1, String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
        public final static Property TransactionDate = new Property(2, java.util.Date.class, "transactionDate", false, "TRANSACTION_DATE");
        public final static Property ExpirationDate = new Property(3, java.util.Date.class, "expirationDate", false, "EXPIRATION_DATE");
        public final static Property TransactionIdentifier = new Property(4, String.class, "transactionIdentifier", false, "TRANSACTION_IDENTIFIER");
        public final static Property TransactionReceipt = new Property(5, String.class, "transactionReceipt", false, "TRANSACTION_RECEIPT");
        public final static Property TransactionSignature = new Property(6, String.class, "transactionSignature", false, "TRANSACTION_SIGNATURE");
    }

    ;

    public BillingTransactionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession builds the DAO through this constructor, which links it to that session.
     */
    public BillingTransactionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statements can run on a database that already has the table
        // and will not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BILLING_TRANSACTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PRODUCT_IDENTIFIER\" TEXT," + // 1: productIdentifier
                "\"TRANSACTION_DATE\" INTEGER," + // 2: transactionDate
                "\"EXPIRATION_DATE\" INTEGER," + // 3: expirationDate
                "\"TRANSACTION_IDENTIFIER\" TEXT," + // 4: transactionIdentifier
                "\"TRANSACTION_RECEIPT\" TEXT," + // 5: transactionReceipt
                "\"TRANSACTION_SIGNATURE\" TEXT);"); // 6: transactionSignature
        db.execSQL("CREATE INDEX " + constraint + "IDX_BILLING_TRANSACTION__id ON BILLING_TRANSACTION" + " (\"_id\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BILLING_TRANSACTION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BillingTransaction entity) {
        // The statement is reused, so old bindings must be cleared. A field left unbound because
        // it is null is then written as NULL, not as the value from an earlier row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement bind indexes start at 1, so each one is the property ordinal plus one.
            stmt.bindLong(1, id);
        }
 
        String productIdentifier = entity.getProductIdentifier();
        if (productIdentifier != null) {
            stmt.bindString(2, productIdentifier);
        }
 
        java.util.Date transactionDate = entity.getTransactionDate();
        if (transactionDate != null) {
            // Stored as epoch milliseconds; for example, new Date(1000) is written as 1000 and
            // read back as the same instant.
            stmt.bindLong(3, transactionDate.getTime());
        }
 
        java.util.Date expirationDate = entity.getExpirationDate();
        if (expirationDate != null) {
            stmt.bindLong(4, expirationDate.getTime());
        }
 
        String transactionIdentifier = entity.getTransactionIdentifier();
        if (transactionIdentifier != null) {
            stmt.bindString(5, transactionIdentifier);
        }
 
        String transactionReceipt = entity.getTransactionReceipt();
        if (transactionReceipt != null) {
            stmt.bindString(6, transactionReceipt);
        }
 
        String transactionSignature = entity.getTransactionSignature();
        if (transactionSignature != null) {
            stmt.bindString(7, transactionSignature);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL id column, which is the state of a row key that is not yet set.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public BillingTransaction readEntity(Cursor cursor, int offset) {
        // offset moves every column position. With offset 3, the id is read from cursor column 3
        // and the signature from column 9.
        BillingTransaction entity = new BillingTransaction( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // productIdentifier
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // transactionDate
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // expirationDate
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // transactionIdentifier
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // transactionReceipt
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // transactionSignature
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BillingTransaction entity, int offset) {
        // Refills an existing object in place, and a NULL column sets its field to null instead of
        // leaving the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProductIdentifier(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTransactionDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setExpirationDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setTransactionIdentifier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTransactionReceipt(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTransactionSignature(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BillingTransaction entity, long rowId) {
        // Copies the SQLite row ID into the entity; for an INTEGER PRIMARY KEY column that row ID
        // is the _id value, so later updates find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BillingTransaction entity) {
        // Returns null for a null entity, just as for an entity that has never been inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows update() calls for existing rows.
        return true;
    }
    
}
