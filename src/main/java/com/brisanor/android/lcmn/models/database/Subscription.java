/*
 * Holds one subscription product for a title: its store product identifier, an integer type code,
 * a for-sale flag, and foreign keys to its price and title, plus the sync fields from
 * BasicSyncEntity. Price and title load lazily and are cached against their foreign keys. The
 * intervals list is loaded once from SubscriptionIntervalDao and kept until resetIntervals clears
 * it. addSubscriptionInterval writes new intervals through the writable session and reuses a
 * matching one if it exists. updateWithJSONObject copies server fields onto the entity once the
 * base class accepts the record, and flags an already loaded price as dirty.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table SUBSCRIPTION.
 */
public class Subscription extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private String productIdentifier;
    /**
     * Stored integer code; getTypeEnum and setTypeEnum convert it to and from SubscriptionType.
     */
    private Integer type;
    private Boolean clearedForSale;
    private long fk_price_id;
    private long fk_title_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionDao myDao;

    private Price price;
    private Long price__resolvedKey;

    private Title title;
    private Long title__resolvedKey;

    /**
     * Null means not loaded yet; getIntervals fills it and resetIntervals clears it.
     */
    private List<SubscriptionInterval> intervals;


    public Subscription() {
    }

    public Subscription(Long id) {
        this.id = id;
    }

    public Subscription(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String productIdentifier, Integer type, Boolean clearedForSale, long fk_price_id, long fk_title_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.productIdentifier = productIdentifier;
        this.type = type;
        this.clearedForSale = clearedForSale;
        this.fk_price_id = fk_price_id;
        this.fk_title_id = fk_title_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getSubscriptionDao() : null;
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

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getClearedForSale() {
        return clearedForSale;
    }

    public void setClearedForSale(Boolean clearedForSale) {
        this.clearedForSale = clearedForSale;
    }

    public long getFk_price_id() {
        return fk_price_id;
    }

    public void setFk_price_id(long fk_price_id) {
        this.fk_price_id = fk_price_id;
    }

    public long getFk_title_id() {
        return fk_title_id;
    }

    public void setFk_title_id(long fk_title_id) {
        this.fk_title_id = fk_title_id;
    }

    /** To-one relationship, resolved on first access. */
    public Price getPrice() {
        long __key = this.fk_price_id;
        // Reloads when nothing is cached or fk_price_id changed since the cached load; a missing
        // row is cached as null.
        if (price__resolvedKey == null || !price__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PriceDao targetDao = daoSession.getPriceDao();
            Price priceNew = targetDao.load(__key);
            synchronized (this) {
                price = priceNew;
            	price__resolvedKey = __key;
            }
        }
        return price;
    }

    public void setPrice(Price price) {
        if (price == null) {
            throw new DaoException("To-one property 'fk_price_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.price = price;
            // Writing the foreign key and the cache key together keeps getPrice from reloading the
            // price just set.
            fk_price_id = price.getId();
            price__resolvedKey = fk_price_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Title getTitle() {
        long __key = this.fk_title_id;
        if (title__resolvedKey == null || !title__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TitleDao targetDao = daoSession.getTitleDao();
            Title titleNew = targetDao.load(__key);
            synchronized (this) {
                title = titleNew;
            	title__resolvedKey = __key;
            }
        }
        return title;
    }

    public void setTitle(Title title) {
        if (title == null) {
            throw new DaoException("To-one property 'fk_title_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.title = title;
            fk_title_id = title.getId();
            title__resolvedKey = fk_title_id;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<SubscriptionInterval> getIntervals() {
        if (intervals == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionIntervalDao targetDao = daoSession.getSubscriptionIntervalDao();
            // Looks up the intervals whose subscription key is this entity's id.
            List<SubscriptionInterval> intervalsNew = targetDao._querySubscription_Intervals(id);
            synchronized (this) {
                // Checked again under the lock so that a list stored meanwhile by another thread
                // is kept rather than replaced.
                if(intervals == null) {
                    intervals = intervalsNew;
                }
            }
        }
        return intervals;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetIntervals() {
        intervals = null;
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

	public static SubscriptionDao getDao() {
		return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao();
    }
	
	/* SubscriptionInterval methods */
	public SubscriptionInterval addSubscriptionInterval(Date notValidBefore, Date notValidAfter)
	{
		// Reusing an equal interval keeps the same pair of dates from being stored twice for this
		// subscription.
		SubscriptionInterval interval = getExistingInterval(notValidBefore, notValidAfter);
		
		if( interval == null )
		{
			interval = new SubscriptionInterval();
			
			SubscriptionIntervalDao subscriptionIntervalDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getSubscriptionIntervalDao();
			// Inserting first gives the interval its row id; the dates and the link are written
			// afterwards by interval.update().
			subscriptionIntervalDao.insert(interval);
			
			interval.setNotValidBefore(notValidBefore);
			interval.setNotValidAfter(notValidAfter);
			
			// The loaded list may be greenDAO's immutable empty list, so it is reloaded on next
			// access instead of being added to.
			resetIntervals();
			// Sets the interval's link to this subscription, so the next getIntervals query finds
			// it.
			interval.setSubscription(this);
	        // Throws if this subscription is not attached to a session.
	        update();
	        
	        // save changes to table
	        interval.update();
		}
		return interval;
	}
	
	/* returns interval if a matching one is found, other null */
	public SubscriptionInterval getExistingInterval( Date notValidBefore, Date notValidAfter )
	{
		// getIntervals loads the list on the first call and returns the cached list on later
		// calls, so the repeated calls cost one query.
		if( getIntervals() != null && getIntervals().size() > 0 )
		{
			for( SubscriptionInterval interval : getIntervals() )
			{
				// Returns the first interval that matches both dates.
				if( interval.isEqualToSubscriptionInterval( notValidBefore, notValidAfter ) )
				{
					return interval;
				}
			}
		}
		return null;
	}
	/* SubscriptionInterval methods end */
	
	
	/* Interface Enum handling methods */
	public SubscriptionType getTypeEnum () {
		return SubscriptionType.fromInt(type);
	}
	
	public void setTypeEnum (SubscriptionType type) {
		 setType(type.toInt());
	}
    /* Interface Enum handling methods end*/
	
    /* synchronisation and serialization methods */
    public static String getSyncCollectionIdentifier() {
        // Name of the sync collection this entity belongs to.
        return "subscriptions";
    }

    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession session) throws JSONException
    {
        // When the base class rejects the JSON, nothing below is applied and false is returned.
        if( !super.updateWithJSONObject( jsonObject, session ) )
        {
            return false;
        }

        // The title is looked up in TitleStore by the JSON titleId, and a null result makes
        // setTitle throw. This read and the getString and getBoolean reads below throw
        // JSONException when their key is missing.
        setTitle(LibraryCpgManager.getInstance().getEntity(TitleStore.class).getRecordWithId(jsonObject.getLong("titleId")));

        // type
        setTypeEnum( SubscriptionType.fromString( jsonObject.getString( "type" ) ) );

        // product identifier
        productIdentifier = jsonObject.getString("appStoreProductIdentifier");

        // cleared for sale
        clearedForSale = jsonObject.getBoolean("clearedForSale");

        // Uses the field directly, so the price is marked dirty only if it was already loaded or
        // set; no lookup is made here.
        if( price != null )
        {
            // flag the price as dirty and store it
            price.setIsDirty(true);
            // Stored through the session passed in rather than through the price's own DAO.
            session.getPriceDao().update(price);
        }

        return true;

    }

}
