/*
 * Holds one row that links a publication to a tag, along with the sync fields (record id,
 * modification date, logical-delete flag) that BasicSyncEntity requires. The two foreign-key longs
 * are the stored data. getPublications and getTags load the linked objects lazily through the
 * DaoSession handed in by __setDaoSession, and cache each one against the foreign-key value it was
 * loaded for. The setters for the linked objects also write the foreign key, so the object and the
 * key stay in step. delete, update and refresh work only after the DAO has attached the entity by
 * setting the session.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PUBLICATION_TAG.
 */
public class PublicationTag extends BasicSyncEntity {

    /**
     * Primary key; null until the row is inserted, after which the DAO writes the new row id here.
     */
    private Long id;
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private long fk_tag_id;
    private long fk_publication_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PublicationTagDao myDao;

    /**
     * Cached Publication, valid only while publications__resolvedKey equals the current
     * fk_publication_id; a mismatch forces a reload.
     */
    private Publication publications;
    private Long publications__resolvedKey;

    private Tag tags;
    private Long tags__resolvedKey;


    public PublicationTag() {
    }

    public PublicationTag(Long id) {
        this.id = id;
    }

    /**
     * Full constructor used by the DAO when it reads a row; the arguments follow the table's
     * column order.
     */
    public PublicationTag(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, long fk_tag_id, long fk_publication_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.fk_tag_id = fk_tag_id;
        this.fk_publication_id = fk_publication_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw instead of
        // writing.
        myDao = daoSession != null ? daoSession.getPublicationTagDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public java.util.Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(java.util.Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Override
    public Boolean getDeletedLogical() {
        return deletedLogical;
    }

    @Override
    public void setDeletedLogical(Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    public long getFk_tag_id() {
        return fk_tag_id;
    }

    public void setFk_tag_id(long fk_tag_id) {
        this.fk_tag_id = fk_tag_id;
    }

    public long getFk_publication_id() {
        return fk_publication_id;
    }

    public void setFk_publication_id(long fk_publication_id) {
        this.fk_publication_id = fk_publication_id;
    }

    /** To-one relationship, resolved on first access. */
    public Publication getPublications() {
        long __key = this.fk_publication_id;
        // Reloads only when nothing was loaded yet or the foreign key changed since. For example,
        // a cached key of 5 with fk_publication_id now 7 loads row 7. A missing row is cached as
        // null for that key.
        if (publications__resolvedKey == null || !publications__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationDao targetDao = daoSession.getPublicationDao();
            // The lookup runs outside the lock; only the two cache fields are written under it, so
            // they are never seen out of step.
            Publication publicationsNew = targetDao.load(__key);
            synchronized (this) {
                publications = publicationsNew;
            	publications__resolvedKey = __key;
            }
        }
        return publications;
    }

    public void setPublications(Publication publications) {
        // Null is rejected because the foreign key is a primitive long stored in a NOT NULL
        // column.
        if (publications == null) {
            throw new DaoException("To-one property 'fk_publication_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.publications = publications;
            fk_publication_id = publications.getId();
            // Recording the key marks the cache as current, so the next getPublications does not
            // query.
            publications__resolvedKey = fk_publication_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Tag getTags() {
        long __key = this.fk_tag_id;
        if (tags__resolvedKey == null || !tags__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TagDao targetDao = daoSession.getTagDao();
            Tag tagsNew = targetDao.load(__key);
            synchronized (this) {
                tags = tagsNew;
            	tags__resolvedKey = __key;
            }
        }
        return tags;
    }

    public void setTags(Tag tags) {
        if (tags == null) {
            throw new DaoException("To-one property 'fk_tag_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.tags = tags;
            fk_tag_id = tags.getId();
            tags__resolvedKey = fk_tag_id;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only through __setDaoSession, so an entity built by hand and never attached
        // ends here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public static PublicationTagDao getDao () {
        // Uses the readable session of the persistent store obtained from the manager singleton.
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getPublicationTagDao();
    }

}
