/*
 * Gives each unit of work its own view of the database. For each of the twelve entity DAOs, it
 * copies the master's shared DaoConfig, gives the copy an identity scope of the requested type,
 * builds the DAO around it, and registers that DAO under its entity class. Entities loaded through
 * these DAOs are cached in the per-session scopes until clear() empties them. The getters hand out
 * the same DAO instances, and the entities use them to resolve their relations.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs. Each one carries this session's identity scope,
     * which clear() reaches through these fields.
     */
    private final DaoConfig basicSyncEntityDaoConfig;
    private final DaoConfig applicationConfigurationDaoConfig;
    private final DaoConfig deviceDaoConfig;
    private final DaoConfig keywordDaoConfig;
    private final DaoConfig priceDaoConfig;
    private final DaoConfig publicationDaoConfig;
    private final DaoConfig publicationPreviewDaoConfig;
    private final DaoConfig subscriptionDaoConfig;
    private final DaoConfig subscriptionIntervalDaoConfig;
    private final DaoConfig titleDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig publicationTagDaoConfig;

    /**
     * One DAO per entity, created once in the constructor and returned unchanged by the matching
     * getter for the life of the session.
     */
    private final BasicSyncEntityDao basicSyncEntityDao;
    private final ApplicationConfigurationDao applicationConfigurationDao;
    private final DeviceDao deviceDao;
    private final KeywordDao keywordDao;
    private final PriceDao priceDao;
    private final PublicationDao publicationDao;
    private final PublicationPreviewDao publicationPreviewDao;
    private final SubscriptionDao subscriptionDao;
    private final SubscriptionIntervalDao subscriptionIntervalDao;
    private final TitleDao titleDao;
    private final TagDao tagDao;
    private final PublicationTagDao publicationTagDao;

    /**
     * daoConfigMap must contain all twelve DAO classes, as DaoMaster registers them. A missing
     * class makes get return null, and the clone call then throws.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the scope set by initIdentityScope local to this copy, so the master's
        // shared config gets no scope and each session from the same master caches its own
        // objects.
        basicSyncEntityDaoConfig = daoConfigMap.get(BasicSyncEntityDao.class).clone();
        basicSyncEntityDaoConfig.initIdentityScope(type);

        applicationConfigurationDaoConfig = daoConfigMap.get(ApplicationConfigurationDao.class).clone();
        applicationConfigurationDaoConfig.initIdentityScope(type);

        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        keywordDaoConfig = daoConfigMap.get(KeywordDao.class).clone();
        keywordDaoConfig.initIdentityScope(type);

        priceDaoConfig = daoConfigMap.get(PriceDao.class).clone();
        priceDaoConfig.initIdentityScope(type);

        publicationDaoConfig = daoConfigMap.get(PublicationDao.class).clone();
        publicationDaoConfig.initIdentityScope(type);

        publicationPreviewDaoConfig = daoConfigMap.get(PublicationPreviewDao.class).clone();
        publicationPreviewDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        subscriptionIntervalDaoConfig = daoConfigMap.get(SubscriptionIntervalDao.class).clone();
        subscriptionIntervalDaoConfig.initIdentityScope(type);

        titleDaoConfig = daoConfigMap.get(TitleDao.class).clone();
        titleDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        publicationTagDaoConfig = daoConfigMap.get(PublicationTagDao.class).clone();
        publicationTagDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config holds its scope. Each DAO receives this
        // session so its entities can resolve relations through it.
        basicSyncEntityDao = new BasicSyncEntityDao(basicSyncEntityDaoConfig, this);
        applicationConfigurationDao = new ApplicationConfigurationDao(applicationConfigurationDaoConfig, this);
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        keywordDao = new KeywordDao(keywordDaoConfig, this);
        priceDao = new PriceDao(priceDaoConfig, this);
        publicationDao = new PublicationDao(publicationDaoConfig, this);
        publicationPreviewDao = new PublicationPreviewDao(publicationPreviewDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);
        subscriptionIntervalDao = new SubscriptionIntervalDao(subscriptionIntervalDaoConfig, this);
        titleDao = new TitleDao(titleDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        publicationTagDao = new PublicationTagDao(publicationTagDaoConfig, this);

        // Maps each entity class to its DAO, so the generic session methods that take an entity
        // object can find the right DAO from that object's class.
        registerDao(BasicSyncEntity.class, basicSyncEntityDao);
        registerDao(ApplicationConfiguration.class, applicationConfigurationDao);
        registerDao(Device.class, deviceDao);
        registerDao(Keyword.class, keywordDao);
        registerDao(Price.class, priceDao);
        registerDao(Publication.class, publicationDao);
        registerDao(PublicationPreview.class, publicationPreviewDao);
        registerDao(Subscription.class, subscriptionDao);
        registerDao(SubscriptionInterval.class, subscriptionIntervalDao);
        registerDao(Title.class, titleDao);
        registerDao(Tag.class, tagDao);
        registerDao(PublicationTag.class, publicationTagDao);
    }
    
    /**
     * Empties every identity scope. Objects handed out earlier are no longer returned for their
     * keys, and the next load of a key reads the row from the database again. The old objects
     * themselves stay usable.
     */
    public void clear() {
        basicSyncEntityDaoConfig.getIdentityScope().clear();
        applicationConfigurationDaoConfig.getIdentityScope().clear();
        deviceDaoConfig.getIdentityScope().clear();
        keywordDaoConfig.getIdentityScope().clear();
        priceDaoConfig.getIdentityScope().clear();
        publicationDaoConfig.getIdentityScope().clear();
        publicationPreviewDaoConfig.getIdentityScope().clear();
        subscriptionDaoConfig.getIdentityScope().clear();
        subscriptionIntervalDaoConfig.getIdentityScope().clear();
        titleDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        publicationTagDaoConfig.getIdentityScope().clear();
    }

    public BasicSyncEntityDao getBasicSyncEntityDao() {
        return basicSyncEntityDao;
    }

    public ApplicationConfigurationDao getApplicationConfigurationDao() {
        return applicationConfigurationDao;
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public KeywordDao getKeywordDao() {
        return keywordDao;
    }

    public PriceDao getPriceDao() {
        return priceDao;
    }

    public PublicationDao getPublicationDao() {
        return publicationDao;
    }

    public PublicationPreviewDao getPublicationPreviewDao() {
        return publicationPreviewDao;
    }

    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

    public SubscriptionIntervalDao getSubscriptionIntervalDao() {
        return subscriptionIntervalDao;
    }

    public TitleDao getTitleDao() {
        return titleDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public PublicationTagDao getPublicationTagDao() {
        return publicationTagDao;
    }

}
