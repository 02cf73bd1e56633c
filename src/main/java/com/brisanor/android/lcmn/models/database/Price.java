/*
 * Maps one PRICE row and links it lazily to a Publication and a Subscription through two required
 * foreign keys. Once __setDaoSession attaches a session, each to-one getter loads its target
 * through that session's DAO on first access, or after its foreign key changes. It caches the
 * result together with the key it loaded. The setters update the object, the foreign key and the
 * cached key together. delete, update and refresh forward to the session's PriceDao and need the
 * same attachment.
 */
package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PRICE.
 */
public class Price {

    private Long id;
    private Boolean isDirty;
    private String value;
    /**
     * Primitive foreign keys, so an unset link holds 0 rather than no value, and the getters load
     * whatever key these fields hold.
     */
    private long fk_publication_id;
    private long fk_subscription_id;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PriceDao myDao;

    /**
     * The cached target and the key it was loaded for. A null resolved key means nothing has been
     * loaded yet.
     */
    private Publication publication;
    private Long publication__resolvedKey;

    private Subscription subscription;
    private Long subscription__resolvedKey;


    public Price() {
    }

    public Price(Long id) {
        this.id = id;
    }

    public Price(Long id, Boolean isDirty, String value, long fk_publication_id, long fk_subscription_id) {
        this.id = id;
        this.isDirty = isDirty;
        this.value = value;
        this.fk_publication_id = fk_publication_id;
        this.fk_subscription_id = fk_subscription_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the active operations below then throw as detached.
        myDao = daoSession != null ? daoSession.getPriceDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(Boolean isDirty) {
        this.isDirty = isDirty;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getFk_publication_id() {
        return fk_publication_id;
    }

    public void setFk_publication_id(long fk_publication_id) {
        this.fk_publication_id = fk_publication_id;
    }

    public long getFk_subscription_id() {
        return fk_subscription_id;
    }

    public void setFk_subscription_id(long fk_subscription_id) {
        this.fk_subscription_id = fk_subscription_id;
    }

    /** To-one relationship, resolved on first access. */
    public Publication getPublication() {
        long __key = this.fk_publication_id;
        // Reloads when nothing has been loaded yet or the foreign key has changed. For example,
        // after setFk_publication_id moves it from 7 to 9, the next call loads key 9. load returns
        // null when no row has that key, and that null is cached like any other result.
        if (publication__resolvedKey == null || !publication__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationDao targetDao = daoSession.getPublicationDao();
            Publication publicationNew = targetDao.load(__key);
            // The object and its key are stored together under the lock, so another thread never
            // sees a new key paired with the old object. The load itself runs outside the lock.
            synchronized (this) {
                publication = publicationNew;
            	publication__resolvedKey = __key;
            }
        }
        return publication;
    }

    public void setPublication(Publication publication) {
        // Null is refused because the foreign key is a primitive long and has no empty value.
        if (publication == null) {
            throw new DaoException("To-one property 'fk_publication_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.publication = publication;
            // Takes the foreign key from the target's id and marks it as resolved, so the next
            // getPublication returns this object without loading from the database.
            fk_publication_id = publication.getId();
            publication__resolvedKey = fk_publication_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Subscription getSubscription() {
        long __key = this.fk_subscription_id;
        // Same lazy resolution as getPublication, keyed by fk_subscription_id.
        if (subscription__resolvedKey == null || !subscription__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            Subscription subscriptionNew = targetDao.load(__key);
            synchronized (this) {
                subscription = subscriptionNew;
            	subscription__resolvedKey = __key;
            }
        }
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        if (subscription == null) {
            throw new DaoException("To-one property 'fk_subscription_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.subscription = subscription;
            fk_subscription_id = subscription.getId();
            subscription__resolvedKey = fk_subscription_id;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession with a non-null session, so a Price built with new
        // fails here until a session is attached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

}
