/*
 * Gives access to stored Subscription and SubscriptionInterval rows through greenDAO sessions
 * taken from the LibraryPersistentStore entity of the LibraryCpgManager singleton, and keeps one
 * subscription banner image as a local file. Lookups pull a readable session on each call, except
 * the overloads that take a caller's DaoSession so several reads and an update can share one
 * session. Subscriptions split into the PRINT type and all other types: some queries keep only
 * PRINT rows and others leave them out. The banner is written by a background AsyncTask and read
 * back using the same file name.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.utils.ImageSaver;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionDao;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionIntervalDao;
import com.brisanor.android.lcmn.models.database.SubscriptionType;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Holds no state of its own; every query reaches the database through the singleton manager, not
 * through the provider given to the constructor.
 */
public class SubscriptionStore extends AbstractEntity {

    public SubscriptionStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    /**
     * Uses a fresh readable session, so the result comes from the persistent store's own session
     * rather than a caller's.
     */
    public Subscription getSubscriptionWithProductIdentifier(String productIdentifier) {
        DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        return getSubscriptionWithProductIdentifier(productIdentifier, session);
    }

    public Subscription getSubscriptionWithProductIdentifier(String productIdentifier, DaoSession session) {
        SubscriptionDao subscriptionDao = session.getSubscriptionDao();
        QueryBuilder<Subscription> queryBuilder = subscriptionDao.queryBuilder();
        // limit(1) means that when several rows share the identifier, only the first row the
        // database returns is used.
        List<Subscription> subscriptions = queryBuilder.where(SubscriptionDao.Properties.ProductIdentifier.eq(productIdentifier)).limit(1).list();
        // Returns null when no row matches, so callers must check before use.
        return subscriptions.size() > 0 ? subscriptions.get(0) : null;
    }

    public void storeSubscriptionBannerImage(String base64) {
        // Does nothing unless the provider is an AbstractCpgManager; the context itself comes from
        // the LibraryCpgManager singleton, not from the provider.
        if (this.getProvider() instanceof AbstractCpgManager) {
            Context context = ((LibraryCpgManager) LibraryCpgManager.getInstance()).getApplicationContext();
            // The image is decoded and saved off the calling thread, so it may not be on disk yet
            // when this method returns.
            new StoreSubscriptionBannerImageTask(context).execute(base64);
        }
    }

    public Bitmap readSubscriptionBannerImage() {
        Bitmap bitmap = null;
        // Returns null when the provider is not an AbstractCpgManager, the same guard the store
        // method uses.
        if (this.getProvider() instanceof AbstractCpgManager) {
            Context context = ((LibraryCpgManager) LibraryCpgManager.getInstance()).getApplicationContext();
            ImageSaver saver = new ImageSaver(context);
            // Must match the file name and the external flag used by
            // StoreSubscriptionBannerImageTask, or the saved banner will not be found.
            bitmap = saver.setExternal(false).setFileName("subscription_banner.png").load();
        }
        return bitmap;
    }


    /**
     * Unlike the single lookup, this returns every match, read in the caller's session so the same
     * objects can be passed to updateSubscriptionsInTransaction.
     */
    public List<Subscription> getAllSubscriptionsWithProductIdentifier(String productIdentifier, DaoSession session) {
        QueryBuilder<Subscription> queryBuilder = session.getSubscriptionDao().queryBuilder();
        return queryBuilder.where(SubscriptionDao.Properties.ProductIdentifier.eq(productIdentifier)).list();
    }

    public void updateSubscriptionsInTransaction(List<Subscription> subscriptions, DaoSession session) {
        SubscriptionDao subscriptionDao = session.getSubscriptionDao();
        // updateInTx writes the whole list in one transaction, so the rows are saved as a group.
        subscriptionDao.updateInTx(subscriptions);
    }

    public Subscription getPrintSubscription() {
        SubscriptionDao subscriptionDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao();
        QueryBuilder<Subscription> qb = subscriptionDao.queryBuilder();
        // The enum is stored as its integer value, so the query compares against toInt().
        List<Subscription> subscriptions = qb.where(SubscriptionDao.Properties.Type.eq(SubscriptionType.PRINT.toInt())).limit(1).list();
        return subscriptions.size() > 0 ? subscriptions.get(0) : null;
    }

    /**
     * Makes sure one PRINT subscription row exists and returns it, either the existing row or the
     * newly inserted one.
     */
    public Subscription createPrintSubscriptionIfDoesNotExists() {
        Subscription sub = getPrintSubscription();
        if (sub == null) {
            sub = new Subscription();
            sub.setTypeEnum(SubscriptionType.PRINT);
            SubscriptionDao dao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getSubscriptionDao();
            // greenDAO's insert assigns the new row key to the entity, so the returned object is
            // linked to its stored row.
            dao.insert(sub);
            dao.update(sub);
        }
        return sub;
    }

    /**
     * Shares its filter with getMarketSubscriptionsClearedForSale, so the count always matches the
     * size of that list at the time of the query.
     */
    public long getCountOfMarketSubscriptionsClearedForSale() {
        return getQueryBuilderForMarketsubscriptionsClearedForSale().count();
    }

    public List<Subscription> getMarketSubscriptionsClearedForSale() {
        QueryBuilder<Subscription> qb = getQueryBuilderForMarketsubscriptionsClearedForSale();
        List<Subscription> subscriptions = qb.list();
        return subscriptions;
    }

    private QueryBuilder<Subscription> getQueryBuilderForMarketsubscriptionsClearedForSale() {
        DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        SubscriptionDao dao = session.getSubscriptionDao();
        QueryBuilder<Subscription> qb = dao.queryBuilder();
        // The conditions are combined with AND: a row counts only if it is not PRINT, is cleared
        // for sale and is not logically deleted.
        qb.where(
                SubscriptionDao.Properties.Type.notEq(SubscriptionType.PRINT.toInt()),
                SubscriptionDao.Properties.ClearedForSale.eq(true),
                SubscriptionDao.Properties.DeletedLogical.eq(false)
        );
        return qb;
    }

    /**
     * Both bounds are inclusive (le and ge), so a date exactly equal to NotValidBefore or
     * NotValidAfter still matches; with overlapping intervals, only the first row returned is
     * used.
     */
    public SubscriptionInterval getActiveSubscriptionIntervalForDate(Date date) {
        SubscriptionIntervalDao dao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionIntervalDao();
        QueryBuilder<SubscriptionInterval> qb = dao.queryBuilder();
        qb.where(SubscriptionIntervalDao.Properties.NotValidBefore.le(date), SubscriptionIntervalDao.Properties.NotValidAfter.ge(date));
        qb.limit(1);
        List<SubscriptionInterval> intervals = qb.list();
        return intervals.size() > 0 ? intervals.get(0) : null;
    }

    /**
     * Checks against the current time; true exactly when some interval covers this moment.
     */
    public boolean hasActiveSubscription() {
        SubscriptionInterval i = getActiveSubscriptionIntervalForDate(new Date());
        return i == null ? false : true;
    }

    public List<Subscription> getSubscriptionsForPriceUpdate() {
        DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        SubscriptionDao dao = session.getSubscriptionDao();
        // T is greenDAO's alias for the subscription table in raw queries. The query picks rows
        // whose type value lies from ONE_WEEK to ONE_YEAR inclusive and that either have no price
        // linked (FK_PRICE_ID 0) or whose linked PRICE row is marked dirty. The LEFT JOIN keeps
        // rows with no price, and LIMIT caps each call at 100 rows.
        Query<Subscription> query = dao.queryRawCreate(
                "LEFT JOIN PRICE P ON T.FK_PRICE_ID = P._ID " +
                        "WHERE " +
                        "(T.TYPE >= " + SubscriptionType.ONE_WEEK.toInt() + ") " +
                        "AND " +
                        "(T.TYPE <= " + SubscriptionType.ONE_YEAR.toInt() + ") " +
                        "AND " +
                        "((T.FK_PRICE_ID = 0) OR (P.IS_DIRTY = 1)) " +
                        "LIMIT 100");
        List<Subscription> subscriptions = query.list();
        return subscriptions;
    }


    /**
     * Removes the intervals of every non-PRINT subscription but keeps the subscription rows
     * themselves; returns false when there are no such subscriptions.
     */
    public boolean deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK() {
        SubscriptionDao dao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao();

        List<Subscription> existingSubscriptions =
                dao
                        .queryBuilder()
                        .where(SubscriptionDao.Properties.Type.notEq(SubscriptionType.PRINT.toInt()))
                        .list();

        return deleteSubscriptions(
                existingSubscriptions, LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionIntervalDao()
        );
    }


    /**
     * Same as the method above but limited to PRINT subscriptions, so market intervals are kept.
     */
    public boolean deleteAllPrintSubscriptionIntervals() {
        SubscriptionDao sdao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao();

        List<Subscription> existingPrintSubscriptions =
                sdao
                        .queryBuilder()
                        .where(SubscriptionDao.Properties.Type.eq(SubscriptionType.PRINT.toInt()))
                        .list();

        return deleteSubscriptions(
                existingPrintSubscriptions, LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionIntervalDao()
        );
    }

    /**
     * Calls deleteAll on the subscription DAO, which empties the whole table, PRINT rows included,
     * and always reports true.
     */
    public boolean deleteAllMarketSubscriptions() {
        SubscriptionDao sdao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao();
        sdao.deleteAll();
        return true;
    }

    /**
     * Returns true whenever the list is non-empty, even if none of the subscriptions had
     * intervals; a null or empty list returns false.
     */
    private boolean deleteSubscriptions(List<Subscription> subscriptions, SubscriptionIntervalDao sidao) {
        boolean z = false;
        if (subscriptions != null) {
            if (subscriptions.size() > 0) {
                for (Subscription s : subscriptions) {
                    sidao.deleteInTx(s.getIntervals());
                    // Clears the cached to-many list so the next getIntervals reads the database
                    // again instead of returning the intervals just deleted.
                    s.resetIntervals();
                }
                z = true;
            }
        }
        return z;
    }


    /**
     * Decodes a Base64 string into a bitmap on a background thread and saves it; the Boolean
     * result is the outcome of the save, or false for rejected input.
     */
    private class StoreSubscriptionBannerImageTask extends AsyncTask<String, Void, Boolean> {
        private Context context;

        public StoreSubscriptionBannerImageTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean b = false;
            if (strings == null) {
                b = false;
            } else if (strings.length <= 0) {
                b = false;
            } else {
                String base64 = strings[0];
                // Also rejects the literal text "null", not just a null reference.
                if (base64 == null || base64.equals("null")) {
                    b = false;
                } else if (base64.isEmpty()) {
                    b = false;
                } else {
                    // Android's Base64.decode throws IllegalArgumentException on malformed input,
                    // and that is not caught here.
                    byte[] arr = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(arr, 0, arr.length);
                    ImageSaver saver = new ImageSaver(context);
                    b = saver.setExternal(false)
                        .setFileName("subscription_banner.png")
                        .save(bitmap);
                }
            }
            return b;
        }
    }
}
