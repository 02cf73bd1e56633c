/*
 * Maps PublicationPreview objects to rows of the PUBLICATION_PREVIEW table: it creates and drops
 * the table, binds an object's six fields into insert and update statements, and rebuilds objects
 * from cursor rows. Properties, createTable, bindValues and both readEntity methods share one
 * column order, so a column change must be made in all of them. The DAO keeps no DaoSession of its
 * own. _queryPublication_Previews returns the previews of one publication by filtering on the
 * foreign key.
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
 * DAO for table PUBLICATION_PREVIEW.
 */
public class PublicationPreviewDao extends AbstractDao<PublicationPreview, Long> {

    public static final String TABLENAME = "PUBLICATION_PREVIEW";

    /**
     * Properties of entity PublicationPreview.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Order = new Property(1, Integer.class, "order", false, "ORDER");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Image = new Property(4, byte[].class, "image", false, "IMAGE");
        public final static Property Fk_publication_id = new Property(5, long.class, "fk_publication_id", false, "FK_PUBLICATION_ID");
    };

    /**
     * Built once on first use and then shared; each call supplies its own publication id.
     */
    private Query<PublicationPreview> publication_PreviewsQuery;

    public PublicationPreviewDao(DaoConfig config) {
        super(config);
    }

    public PublicationPreviewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column name is quoted, which ORDER needs because it is an SQL keyword; IMAGE is a
        // BLOB that holds the raw image bytes.
        db.execSQL("CREATE TABLE " + constraint + "\"PUBLICATION_PREVIEW\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER\" INTEGER," + // 1: order
                "\"TITLE\" TEXT," + // 2: title
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"IMAGE\" BLOB," + // 4: image
                "\"FK_PUBLICATION_ID\" INTEGER NOT NULL );"); // 5: fk_publication_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUBLICATION_PREVIEW\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationPreview entity) {
        // Cleared first so that a null field, which is skipped below, is stored as NULL instead of
        // keeping the value bound for the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer order = entity.getOrder();
        if (order != null) {
            // The Integer order is widened to long for binding and read back with getInt.
            stmt.bindLong(2, order);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        byte[] image = entity.getImage();
        if (image != null) {
            // A null image leaves the column NULL; otherwise the bytes are bound as they are.
            stmt.bindBlob(5, image);
        }
        stmt.bindLong(6, entity.getFk_publication_id());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public PublicationPreview readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first, because the primitive getters cannot
        // report NULL; the NOT NULL foreign key is read directly.
        PublicationPreview entity = new PublicationPreview( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // order
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // image
            cursor.getLong(offset + 5) // fk_publication_id
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationPreview entity, int offset) {
        // Refills an existing object from the row and overwrites every field, so a field whose
        // column is NULL becomes null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrder(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImage(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setFk_publication_id(cursor.getLong(offset + 5));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationPreview entity, long rowId) {
        // Stores the generated row id in the entity, for example 1 for the first insert into an
        // empty table, so later updates reach that row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(PublicationPreview entity) {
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

    /** Internal query to resolve the "previews" to-many relationship of Publication. */
    public List<PublicationPreview> _queryPublication_Previews(long fk_publication_id) {
        synchronized (this) {
            if (publication_PreviewsQuery == null) {
                QueryBuilder<PublicationPreview> queryBuilder = queryBuilder();
                // The null only marks parameter 0, which setParameter fills on each call.
                queryBuilder.where(Properties.Fk_publication_id.eq(null));
                publication_PreviewsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy bound to the calling thread, so one thread's parameter
        // cannot leak into another thread's query.
        Query<PublicationPreview> query = publication_PreviewsQuery.forCurrentThread();
        query.setParameter(0, fk_publication_id);
        return query.list();
    }

}
