/*
 * Holds one row of SUBSCRIPTION_INTERVAL: the validity bounds, purchase type and billing
 * transaction of a period, plus the id of the subscription it belongs to. The DAO fills it through
 * the full constructor or the setters, and gives it the session through __setDaoSession. Only
 * after that can getSubscription load the owning subscription and update write the row back. The
 * loaded subscription is cached along with the key it was loaded for, so changing the foreign key
 * makes the next read load it again.
 */
package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table SUBSCRIPTION_INTERVAL: a period in which a subscription gives access.
 */
public class SubscriptionInterval {

    private Long id;
    /**
     * Either bound may be null, and the DAO then stores a NULL column; a non-null date is stored
     * as epoch milliseconds.
     */
    private Date notValidBefore;
    private Date notValidAfter;
    /**
     * Stored as an integer code; setPurchaseTypeEnum writes it from a PurchaseType.
     */
    private Integer purchaseType;
    private String billingTransactionIdentifier;
    /**
     * Primitive because the column is NOT NULL; setSubscription keeps it in step with the cached
     * subscription.
     */
    private long fk_subscription_id;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionIntervalDao myDao;

    private Subscription subscription;
    /**
     * Key that the cached subscription was loaded for; null until the first resolve.
     */
    private Long subscription__resolvedKey;


    public SubscriptionInterval() {
    }

    public SubscriptionInterval(Long id, Date notValidBefore, Date notValidAfter, Integer purchaseType, String billingTransactionIdentifier, long fk_subscription_id) {
        this.id = id;
        this.notValidBefore = notValidBefore;
        this.notValidAfter = notValidAfter;
        this.purchaseType = purchaseType;
        this.billingTransactionIdentifier = billingTransactionIdentifier;
        this.fk_subscription_id = fk_subscription_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, and update then throws.
        myDao = daoSession != null ? daoSession.getSubscriptionIntervalDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getNotValidBefore() {
        return notValidBefore;
    }

    public void setNotValidBefore(Date notValidBefore) {
        this.notValidBefore = notValidBefore;
    }

    public Date getNotValidAfter() {
        return notValidAfter;
    }

    public void setNotValidAfter(Date notValidAfter) {
        this.notValidAfter = notValidAfter;
    }

    public Integer getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(Integer purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getBillingTransactionIdentifier() {
        return billingTransactionIdentifier;
    }

    public void setBillingTransactionIdentifier(String billingTransactionIdentifier) {
        this.billingTransactionIdentifier = billingTransactionIdentifier;
    }

    public long getFk_subscription_id() {
        return fk_subscription_id;
    }

    public void setFk_subscription_id(long fk_subscription_id) {
        this.fk_subscription_id = fk_subscription_id;
    }

    /** To-one relationship, resolved on first access. */
    public Subscription getSubscription() {
        long __key = this.fk_subscription_id;
        // Loads again whenever the foreign key differs from the cached key. For example, after a
        // resolve for 7, setFk_subscription_id(9) makes the next call load subscription 9. When
        // the keys match, no session is needed.
        if (subscription__resolvedKey == null || !subscription__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            Subscription subscriptionNew = targetDao.load(__key);
            // The object and its key are written together under the entity's lock, the same lock
            // setSubscription takes.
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
            // Copies the foreign key from the subscription so that the cached key matches it and
            // getSubscription does not load again.
            fk_subscription_id = subscription.getId();
            subscription__resolvedKey = fk_subscription_id;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * True when both bounds equal the given dates; two missing dates count as equal.
     */
    public boolean isEqualToSubscriptionInterval(Date notValidBefore, Date notValidAfter) {
        // Compares with Date.equals, which compares millisecond values; two nulls match, but a
        // null and a date do not.
        return sameDate(this.notValidBefore, notValidBefore) && sameDate(this.notValidAfter, notValidAfter);
    }

    private static boolean sameDate(Date a, Date b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Set a property using a enum
     *
     * @param type
     *            the purchase type
     * @see PurchaseType
     */
    public void setPurchaseTypeEnum(PurchaseType type) {
        // Stores the enum's integer code, which getPurchaseType then returns.
        purchaseType = type.toInt();
    }

}
