/*
 * Serves as the query and update layer for the publication table, reached through a DAO taken
 * lazily from the writable session of LibraryPersistentStore. It caches the "actual release": the
 * newest content-server publication that is neither logically deleted nor sandbox. That cache is
 * computed in the constructor and recomputed when EventBus delivers a successful SyncEvent that
 * reported changes. The remaining methods filter rows by download state, purchase type, tag,
 * product identifier or release date, and the overloads that take a DaoSession run against the
 * caller's session instead of the cached DAO. Deleting a publication's files goes through
 * Publication.deleteStorredFiles, and afterwards the provider cancels notifications for that
 * publication.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDao;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PublicationOrigin;
import com.brisanor.android.lcmn.models.database.PublicationTag;
import com.brisanor.android.lcmn.models.database.PublicationTagDao;
import com.brisanor.android.lcmn.models.database.PurchaseType;

import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PublicationStore extends AbstractEntity {

    private PublicationDao mPublicationDao;

    /**
     * Null when no row matches the query. It changes only in the constructor and on a successful
     * sync with changes, so edits made by other means stay invisible here until the next such
     * sync.
     */
    private Publication actualReleasePublication;

    /**
     * Builds a new downloader on every call; nothing is cached or tracked by the store.
     */
    public PublicationDownloader instantiatePublicationDownloader(Publication forPublication) {
        return new PublicationDownloader(forPublication);
    }

    public PublicationStore(IAbstractEntityProvider provider) {
        super(provider);

        // Runs before registration so the cache is already filled when the first sync event
        // arrives. LibraryPersistentStore must already be reachable through LibraryCpgManager,
        // because the query opens the DAO.
        recalculateActualReleasePublication();

        EventBus.getDefault().register(this);
    }

    //region EventBus Listeners

    public void onEventMainThread(SyncEvent event) {
        // Failed syncs and syncs with zero changes keep the cached value, which avoids a query on
        // every sync.
        if (event.success && event.changesCount > 0) {
            recalculateActualReleasePublication();
        }
    }

    //endregion

    //region Recalculation

    private void recalculateActualReleasePublication() {
        QueryBuilder<Publication> publicationQueryBuilder = getPublicationDao().queryBuilder();

        publicationQueryBuilder.where(
                PublicationDao.Properties.Origin.eq(PublicationOrigin.CONTENT_SERVER.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(false),
                PublicationDao.Properties.IsSandbox.eq(false)
        );
        // There is no secondary sort key, so when two publications share the newest release date
        // the database decides which one is kept.
        publicationQueryBuilder.orderDesc(PublicationDao.Properties.ReleaseDate);
        publicationQueryBuilder.limit(1);

        List<Publication> list = publicationQueryBuilder.list();
        // An empty result clears the cache, so isPublicationActualRelease returns false for every
        // publication.
        if (list != null & list.size() > 0) {
            actualReleasePublication = list.get(0);
        } else {
            actualReleasePublication = null;
        }
    }

    //endregion

    //region Interface

    protected PublicationDao getPublicationDao() {
        // The first call fixes the DAO to the writable session, and later calls reuse it. Methods
        // that take their own DaoSession bypass it.
        if (mPublicationDao == null) {
            final DaoSession aSession = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
            mPublicationDao = aSession.getPublicationDao();
        }

        return mPublicationDao;
    }

    public void clean() {
        // Removes every publication row, whatever its origin. Stored files and the cached actual
        // release are left as they are.
        getPublicationDao().deleteAll();
    }

    //endregion

    public boolean isPublicationActualRelease(Publication testPublication) {
        // Both sides must be non-null. A missing argument or an empty cache gives false rather
        // than an exception.
        return testPublication != null &&
                actualReleasePublication != null &&
                (testPublication.getRecordId() == actualReleasePublication.getRecordId());
    }

    public int getCurrentDownloadingCount() {
        QueryBuilder<Publication> publicationQueryBuilder = getPublicationDao().queryBuilder();

        // Counts only rows whose state is set and is none of NONE, CANCELED, ERROR, DELETING or
        // FINISHED. For example, a row in FINISHED or with a null state is not counted.
        publicationQueryBuilder.where(
                PublicationDao.Properties.DownloadState.isNotNull(),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.NONE.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.CANCELED.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.ERROR.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.DELETING.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.FINISHED.toInt())
        );

        // The size comes from loading every matching entity; no count query is used.
        List result = publicationQueryBuilder.list();
        return result != null ? result.size() : 0;
    }

    /**
     * Externally purchased publications that were never downloaded lose their purchase type (set
     * to NONE), and all of them are written in one transaction. An empty result writes nothing.
     */
    public void cleanupPubsWhoWereNotLongerDownloaded() {
        List<Publication> cleanupPublications = getExternallyPurchasedNotDownloadedPublications();
        if (cleanupPublications != null && cleanupPublications.size() > 0) {
            for (Publication pub : cleanupPublications) {
                pub.setPurchaseTypeEnum(PurchaseType.NONE);
            }

            getPublicationDao().updateInTx(cleanupPublications);
        }
    }

    public List<Publication> getAllPublicationsFromContentServer() {
        // Passing -100 adds no download-state, sandbox or tag filter, though the device check
        // below still applies.
        return getAllPublicationsFromContentServer(Long.valueOf(-100L));
    }

    // Special tag ids: -100 = all, -101 = downloaded, -102 = sandbox; any other id filters by tag.
    public List<Publication> getAllPublicationsFromContentServer(Long tagId) {
        QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();

        qb.where(
                PublicationDao.Properties.Origin.eq(PublicationOrigin.CONTENT_SERVER.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(false)
        );

        // A null tagId behaves like -100: no extra filter.
        if (tagId != null) {
            if (tagId.longValue() == -101L) {
                qb.where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()));
            } else if (tagId.longValue() == -102L) {
                qb.where(PublicationDao.Properties.IsSandbox.eq(true));
            } else if (tagId.longValue() != -100L) {
                // The inner join on the link table keeps only publications linked to the given
                // tag. A publication with no link for that tag drops out.
                Join<Publication, PublicationTag> pubJoin = qb.join(PublicationDao.Properties.RecordId, PublicationTag.class, PublicationTagDao.Properties.Fk_publication_id);
                pubJoin.where(PublicationTagDao.Properties.Fk_tag_id.eq(tagId));
            }
        }

        // Applies only when a device exists and is not sandbox: sandbox publications and ones with
        // a future release date are hidden. With no device, neither filter applies. On a
        // non-sandbox device, -102 combines IsSandbox = true with IsSandbox = false and so returns
        // nothing.
        final Device device = LibraryCpgManager.getInstance().getEntity(DeviceStore.class).anyDevice();
        if (device != null && !device.getIsSandbox()) {
            qb.where(PublicationDao.Properties.IsSandbox.eq(false));
            // The cutoff is the moment the query is built, so a publication released a second
            // later is excluded.
            qb.where(PublicationDao.Properties.ReleaseDate.le(new Date()));
        }

        // RecordId breaks ties between equal release dates, so the order stays stable.
        qb.orderDesc(
                PublicationDao.Properties.ReleaseDate,
                PublicationDao.Properties.RecordId
        );

        return qb.list();
    }

    public List<Publication> getExternallyPurchasedNotDownloadedPublications() {
        final QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();

        // The two OR groups are ANDed together by where(). A row needs one of the two external
        // purchase types and a null or NONE download state. Origin and logical deletion are not
        // checked.
        final WhereCondition purchaseTypeWhereCondition = qb.or(
                PublicationDao.Properties.PurchaseType.eq(PurchaseType.EXTERNAL_NON_CONSUMABLE.toInt()),
                PublicationDao.Properties.PurchaseType.eq(PurchaseType.EXTERNAL_SUBSCRIPTION.toInt())
        );

        final WhereCondition downloadStateWhereCondition = qb.or(
                PublicationDao.Properties.DownloadState.isNull(),
                PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.NONE.toInt())
        );

        qb.where(downloadStateWhereCondition, purchaseTypeWhereCondition);

        return qb.list();
    }

    public List<Publication> getDownloadedPublications() {
        final QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();

        // Unlike the content-server listing, this one includes every origin and logically deleted
        // rows.
        return qb.where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()))
                .orderDesc(PublicationDao.Properties.ReleaseDate)
                .list();
    }

    /**
     * Uses the supplied session's DAO so the lookup sees that session's data. Limit 1 without
     * ordering returns an arbitrary row when product identifiers repeat, and null when none match.
     */
    public Publication getPublicationWithProductIdentifier(String productIdentifier, DaoSession session) {
        final PublicationDao publicationDao = session.getPublicationDao();

        final QueryBuilder<Publication> qb = publicationDao.queryBuilder();

        final List<Publication> list = qb.where(PublicationDao.Properties.ProductIdentifier.eq(productIdentifier))
                .limit(1)
                .list();

        return (list.size() > 0) ? list.get(0) : null;
    }

    public Publication getPublicationWithProductIdentifier(String productIdentifier) {
        // A readable session is enough because the overload only reads.
        final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        return getPublicationWithProductIdentifier(productIdentifier, session);
    }

    public void resetLastReadDateForDownloadedPublications() {
        QueryBuilder<Publication> publicationQueryBuilder = getPublicationDao().queryBuilder();

        List<Publication> list = publicationQueryBuilder.where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()))
                .list();

        for (Publication publication : list) {
            // Each publication gets its own current time, so the stamps may differ slightly.
            // Stamping them as just read moves them out of any automatic-delete window.
            publication.setLastReadDate(new Date(System.currentTimeMillis()));
        }

        getPublicationDao().updateInTx(list);
    }

    /**
     * NONE and unknown values return null, not an empty list, so callers must check for null.
     * Calendar clamps the day: ONE_MONTH run on 31 March gives a cutoff at the end of February.
     */
    public List<Publication> getAllPublicationsToAutomaticDelete(AutomaticDeleteValue automaticDeleteValue) {
        List<Publication> out = null;

        QueryBuilder<Publication> publicationQueryBuilder = getPublicationDao().queryBuilder();
        Date date = null;
        Calendar calendar = Calendar.getInstance();

        switch (automaticDeleteValue) {
            case NONE:
                out = null;
                break;
            case ONE_WEEK:
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
                date = calendar.getTime();
                break;
            case ONE_MONTH:
                calendar.add(Calendar.MONTH, -1);
                date = calendar.getTime();
                break;
            case TWO_MONTH:
                calendar.add(Calendar.MONTH, -2);
                date = calendar.getTime();
                break;
            case THREE_MONTHS:
                calendar.add(Calendar.MONTH, -3);
                date = calendar.getTime();
                break;
            case SIX_MONTHS:
                calendar.add(Calendar.MONTH, -6);
                date = calendar.getTime();
                break;
            case ONE_YEAR:
                calendar.add(Calendar.YEAR, -1);
                date = calendar.getTime();
                break;
            default:
                out = null;
                break;
        }

        if (date != null) {
            // Rows with a null last-read date are never selected, only finished downloads last
            // read before the cutoff.
            out = publicationQueryBuilder
                    .where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()),
                            PublicationDao.Properties.LastReadDate.isNotNull(),
                            PublicationDao.Properties.LastReadDate.lt(date)).list();
        }

        return out;
    }

    public void deleteStoredFilesOfPublication(final Publication publication, final Publication.DeleteStoredFilesListener listener) {
        if (publication != null) {
            // The wrapper forwards both callbacks to the optional caller listener. A null
            // publication does nothing, and no callback fires.
            publication.deleteStorredFiles(new Publication.DeleteStoredFilesListener() {
                @Override
                public void onStart() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public void onEnd() {
                    if (listener != null) {
                        listener.onEnd();
                    }

                    // Notification cleanup runs after the caller's onEnd, so the caller sees the
                    // end before notifications are cancelled.
                    deleteStoredFilesOfPublicatinFinished(publication);
                }
            });
        }
    }

    protected void deleteStoredFilesOfPublicatinFinished(Publication publication) {
        // Only a LibraryCpgManager provider can cancel notifications. With any other provider,
        // finishing a deletion has no further effect.
        if (getProvider() != null && getProvider() instanceof LibraryCpgManager) {
            ((LibraryCpgManager) getProvider()).cancelNotificationRelevantToPublication(publication);
        }
    }

    public List<Publication> getAllPublicationsWithProductIdentifier(String productIdentifier) {
        final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        return getAllPublicationsWithProductIdentifier(productIdentifier, session);
    }

    public List<Publication> getAllPublicationsWithProductIdentifier(String productIdentifier, DaoSession session) {
        final PublicationDao publicationDao = session.getPublicationDao();

        final QueryBuilder<Publication> qb = publicationDao.queryBuilder();

        return qb.where(PublicationDao.Properties.ProductIdentifier.eq(productIdentifier))
                .list();
    }

    /**
     * Writes all publications in a single transaction of the given session, not of the cached
     * writable DAO.
     */
    public void updatePublicationsInTransaction(List<Publication> publications, DaoSession session) {
        final PublicationDao publicationDao = session.getPublicationDao();
        publicationDao.updateInTx(publications);
    }

    public List<Publication> getPublicationsForPriceUpdate() {
        // greenDAO prefixes the string with the select from the publication table aliased T. The
        // query picks non-free publications that have no price (FK 0) or a dirty price, newest
        // first, at most 100 per call.
        final Query<Publication> query = getPublicationDao().queryRawCreate("LEFT JOIN PRICE P ON T.FK_PRICE_ID = P._ID " +
                "WHERE (T.IS_FREE = 0) AND ((T.FK_PRICE_ID = 0) OR (P.IS_DIRTY = 1)) " +
                "ORDER BY T.RELEASE_DATE DESC " +
                "LIMIT 100");

        return query.list();
    }

    public void deleteRemovedOrHiddenPublications() {
        final List<Publication> publications = getRemovedOrHiddenPublications();

        for (Publication pub : publications) {
            // Only the stored files go. The rows stay, and because no listener is passed, no
            // notifications are cancelled.
            pub.deleteStorredFiles(null);
        }
    }

    public void deleteAllPublications() {
        // Takes the unfiltered content-server listing, so on a non-sandbox device sandbox and
        // future-dated publications are neither emptied nor deleted.
        final List<Publication> publications = getAllPublicationsFromContentServer();

        for (Publication pub : publications) {
            pub.deleteStorredFiles(null);
        }

        // Files are removed before the rows. Rows are deleted in one transaction, and the
        // actual-release cache is not recomputed.
        getPublicationDao().deleteInTx(publications);
    }

    private List<Publication> getRemovedOrHiddenPublications() {
        final QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();

        // Selects finished downloads whose rows are marked logically deleted, meaning their files
        // still exist on the device.
        qb.where(
                PublicationDao.Properties.DownloadState.isNotNull(),
                PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(true)
        );

        return qb.list();
    }
}
