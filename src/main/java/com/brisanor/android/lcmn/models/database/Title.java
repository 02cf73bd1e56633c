package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted sync entity for the "titles" collection; the to-many lists are lazily loaded and need
 * an attached DaoSession.
 */
public class Title extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private String name;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TitleDao myDao;

    private List<Subscription> subscriptions;
    private List<Publication> publications;

    public Title() {

    }

    public Title(final Long id) {
        this.id = id;
    }

    public Title(final Long id, final long recordId, final java.util.Date modificationDate, final Boolean deletedLogical,
                 final String name) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(final DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw DaoException.
        this.myDao = daoSession != null ? daoSession.getTitleDao() : null;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    @Override
    public long getRecordId() {
        return this.recordId;
    }

    @Override
    public void setRecordId(final long recordId) {
        this.recordId = recordId;
    }

    @Override
    public java.util.Date getModificationDate() {
        return this.modificationDate;
    }

    @Override
    public void setModificationDate(final java.util.Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Override
    public Boolean getDeletedLogical() {
        return this.deletedLogical;
    }

    @Override
    public void setDeletedLogical(final Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted,
     * make changes to the target entity.
     */
    public List<Subscription> getSubscriptions() {
        if (this.subscriptions == null) {
            if (daoSession == null) {
                // Thrown only when the list is not cached yet; a list loaded before detaching is
                // still returned.
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            // The query runs outside the lock; two racing threads may both query, but only the
            // first result is kept.
            List<Subscription> subscriptionsNew = targetDao._queryTitle_Subscriptions(id);
            // Re-checked under the lock so a list another thread already stored is not replaced.
            synchronized (this) {
                if (this.subscriptions == null) {
                    this.subscriptions = subscriptionsNew;
                }
            }
        }
        return this.subscriptions;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSubscriptions() {
        this.subscriptions = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted,
     * make changes to the target entity.
     */
    public List<Publication> getPublications() {
        if (this.publications == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationDao targetDao = daoSession.getPublicationDao();
            // Keyed by this entity's id; a Title that was never inserted has a null id here.
            List<Publication> publicationsNew = targetDao._queryTitle_Publications(id);
            synchronized (this) {
                if (this.publications == null) {
                    this.publications = publicationsNew;
                }
            }
        }
        return this.publications;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPublications() {
        this.publications = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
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

    public static String getSyncCollectionIdentifier() {
        return "titles";
    }

    @Override
    public Boolean updateWithJSONObject(JSONObject changes, DaoSession session) throws JSONException {
        // Base-class rejection stops the update before name and tags are touched.
        if (!super.updateWithJSONObject(changes, session)) {
            return false;
        }

        // getString throws JSONException when "name" is missing, so the key is required.
        this.name = changes.getString("name");

        if (changes.has("tags")) {
            JSONArray jsonTagsArray = changes.getJSONArray("tags");

            // An empty tags array writes nothing, and tags already stored are not removed.
            if ((jsonTagsArray != null) && (jsonTagsArray.length() > 0)) {
                List<Tag> tags = new ArrayList<Tag>();

                for (int i = 0; i < jsonTagsArray.length(); i++) {
                    JSONObject jsonTag = jsonTagsArray.getJSONObject(i);
                    // Each tag needs an "id"; entries with an existing id are replaced, not
                    // duplicated.
                    Tag tag = new Tag(jsonTag.getLong("id"));
                    tag.updateWithJSONObject(jsonTag, session);

                    tags.add(tag);
                }

                // All tags are written in one transaction, so a failure stores none of this batch.
                Tag.getDao().insertOrReplaceInTx(tags);
            }
        }

        return true;
    }

    /** Returns the title DAO of the library's readable session. */
    public static TitleDao getDao() {
        // Looked up through the readable session each time, not this entity's own session.
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getTitleDao();
    }
}
