/*
 * Sets up the greenDAO session for the billing models. It copies the BillingTransactionDao
 * configuration from the supplied map, gives the copy an identity scope of the requested type and
 * registers the DAO it builds, so entities loaded through this session can be cached by key.
 */
package com.brisanor.android.lcmn.billing.models;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig billingTransactionDaoConfig;

    private final BillingTransactionDao billingTransactionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope instead of one shared through the map.
        // The map must hold an entry for BillingTransactionDao.
        billingTransactionDaoConfig = daoConfigMap.get(BillingTransactionDao.class).clone();
        billingTransactionDaoConfig.initIdentityScope(type);

        billingTransactionDao = new BillingTransactionDao(billingTransactionDaoConfig, this);

        registerDao(BillingTransaction.class, billingTransactionDao);
    }
    
    /**
     * Empties the cache of loaded transactions, so the next reads go back to the database.
     */
    public void clear() {
        billingTransactionDaoConfig.getIdentityScope().clear();
    }

    public BillingTransactionDao getBillingTransactionDao() {
        return billingTransactionDao;
    }

}
