/*
 * Pulls changes from a remote server and applies them to the local greenDAO tables, then reacts to
 * new and changed publications. A sync starts from performSync or from a content-available event;
 * it finds the newest local modification date, sends a sync request with that date, and passes the
 * JSON reply to handleSyncResponse. processRemoteChanges walks the entity types in a fixed order,
 * matches each change to a local row or creates one, and saves the rows in transactions.
 * syncFinished then starts downloads or shows notifications for inserted publications, posts
 * events for updated ones, and posts a SyncEvent. The isSyncInProgress flag keeps a second sync
 * from starting until syncFinished runs.
 */
package com.brisanor.android.lcmn.managers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.interfaces.IJSONNetworkRequest;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.SyncNetworkRequest;
import com.brisanor.android.cmn.utils.NotificationIconSupport;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.events.ContentAvailableGCMEvent;
import com.brisanor.android.lcmn.events.DownloadedPublicationUpdatedEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.BasicSyncEntity;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.models.database.Title;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles syncs with a remote data server
 *
 *
 */
public class SyncManager extends AbstractEntity{

    private static final Logger logger = LoggerFactory.getLogger(SyncManager.class);
    /**
     * Called once, at the end of processRemoteChanges, with the number of changes applied and the
     * publications that were updated or newly created in this sync.
     */
    public interface SyncProcessCompletionHandler {
        public void onComplete(int changesCount,List<Publication> updatedPublications, List<Publication> insertedPublications);
    }

    /**
     * Fully qualified class names of the entity types to sync. The order matters: Title comes
     * first, so a title change can delete publications before the Publication changes of the same
     * reply are applied.
     */
    protected List<String> syncingEntityNames;
    /**
     * Set when a request starts and cleared only in syncFinished; while it is set, performSync
     * does nothing.
     */
    protected boolean isSyncInProgress;

    public SyncManager(IAbstractEntityProvider application) {
        super(application);
        // The entity list must exist before registering on the bus, because an event can start a
        // sync that reads it.
        initializeSyncingEntittyNames();

        EventBus.getDefault().register(this);
    }

    protected void initializeSyncingEntittyNames(){

        syncingEntityNames = new ArrayList<String>(5);
        syncingEntityNames.add(Title.class.getName());
        syncingEntityNames.add(Subscription.class.getName());
        syncingEntityNames.add(Publication.class.getName());
        syncingEntityNames.add(ApplicationConfiguration.class.getName());
        syncingEntityNames.add(Device.class.getName());

    }

    /**
     * greenrobot EventBus delivers to this method on the main thread because of its name. The
     * event's context is passed on, so inserted publications can trigger downloads or
     * notifications.
     */
    public void onEventMainThread(ContentAvailableGCMEvent event){
        performSync(event.context);
    }

    /**
     * Without a context, inserted publications are saved, but processInsertedPublication neither
     * starts downloads nor shows notifications for them.
     */
    public void performSync(){
        performSync(null);
    }

    public void performSync(final Context context){
        if(!isSyncInProgress){
            isSyncInProgress = true;
            // This is read before the request is built and is passed to the callback, so
            // handleSyncResponse can tell whether this is the first sync. Reading it also clears
            // the forced-resync flag.
            final Date latestModificationDate = getLatestModificationDateForSyncingEntities();
            final IJSONNetworkRequest syncRequest = instantiateSyncNetworkRequest(latestModificationDate);
            if(syncRequest != null){
                syncRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
                    @Override
                    public void onSuccess(Object response) {
                        // The callback keeps the same date and context, so the whole reply is
                        // handled against the state that existed when the request started.
                        handleSyncResponse(syncRequest.getJSONResponse(),context,latestModificationDate);
                    }

                    @Override
                    public void onError(Exception error) {
                        logger.error("Sync network request failed with error.",error);
                        // A failed request still goes through syncFinished. This clears the
                        // in-progress flag and posts an unsuccessful SyncEvent with zero changes.
                        syncFinished(context,false,0,null,null);
                    }
                });
            }
        }
    }

    /**
     * Can be overridden to send a different request. Returning null means no request is sent.
     */
    protected IJSONNetworkRequest instantiateSyncNetworkRequest(Date latestModificationDate){
        return new SyncNetworkRequest(latestModificationDate);
    }

    protected void handleSyncResponse(JSONObject response,final Context ctx,Date latestModificationDate){

        logger.info("Sync request finished successfully.");

        // Only a date exactly at the epoch counts as the initial sync, which happens when every
        // synced table is empty. A forced resync yields Date(1), so it is not initial: all data is
        // requested again, but changes are still matched to existing rows by id.
        final Boolean isInitialSync = latestModificationDate.compareTo(new Date(0)) == 0;

        if(isInitialSync){
            logger.info("This is the first, initial sync.");
        }
        else{
            logger.info("Syncing data since " + latestModificationDate.toGMTString());
        }

        String responseStatus = "OK";

        try {
            // getString throws when the key is missing, and the default "OK" is kept in that case.
            responseStatus = response.getString("response");
        } catch (JSONException e) {
            // A missing status is treated as OK
        }

        if(responseStatus.equals("KO")){
            // An override that returns true takes over the rest of the sync and must call
            // syncFinished itself. Otherwise isSyncInProgress stays set and later syncs are
            // ignored.
            boolean handled = handleSyncErrorResponse(response,ctx);
            if(!handled){
                syncFinished(ctx,false,0,null,null);
            }
        }
        else{
            processRemoteChanges(response, isInitialSync, new SyncProcessCompletionHandler() {
                @Override
                public void onComplete(int changesCount, List<Publication> updatedPublications, List<Publication> insertedPublications) {
                    // updatedPublications is never null here, because processRemoteChanges always
                    // passes the lists it created.
                    logger.info("Remote changes completed succesfully, {} changes found, {} updated publications.",changesCount,updatedPublications.size());
                    syncFinished(ctx,true,changesCount,updatedPublications,insertedPublications);
                }
            });
        }

    }

    /**
     * Returns false, so a "KO" reply is reported as a failed sync with no changes.
     */
    protected boolean handleSyncErrorResponse(JSONObject response,Context ctx){
        return false;
    }

    protected void syncFinished(Context context,boolean successfull,int changesCount, List<Publication> updatedPublications,List<Publication> insertedPublications){

        // The flag is cleared before the follow-up work, so a sync requested while publications
        // are processed or SyncEvent subscribers run is not ignored.
        isSyncInProgress = false;

        // On failure both lists are null, and only the SyncEvent is posted.
        if(updatedPublications != null && updatedPublications.size() > 0){
            for(Publication publication : updatedPublications){
                processUpdatedPublication(publication);
            }
        }

        if(insertedPublications != null && insertedPublications.size() > 0){
            for(Publication publication : insertedPublications){
                processInsertedPublication(context,publication);
            }
        }

        dispatchSyncEvent(successfull, changesCount);
    }

    protected void dispatchSyncEvent(boolean successfull,int changesCount){

        // The event is only posted while this manager is still registered on the default bus,
        // which the constructor does.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().post(new SyncEvent(successfull,changesCount));
        }
    }

    protected void processUpdatedPublication(Publication publication) {
        // Only fully downloaded publications whose server version has moved past the downloaded
        // copy count. For example, downloaded version 3 and version 4 posts an event, while 4 and
        // 4 posts nothing.
        if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED && publication.getDownloadedVersion() < publication.getVersion()) {
            EventBus.getDefault().post(new DownloadedPublicationUpdatedEvent(publication));
        }
    }

    /**
     * With a null context nothing happens. With a context, the user's preferences and the network
     * decide between an automatic download and a notification.
     */
    protected void processInsertedPublication(Context context,final Publication publication) {

        if(context != null){

            // In the foreground a download starts or an alert is shown directly. In the background
            // NewIssueAvailableForDownloadService is started with the product identifier instead.
            boolean isForeground = ApplicationManager.getInstance().isApplicationInForeground();
            PublicationDownloader publicationDownloader = publication.getDownloader();

            final Intent newIssueAvailableIntent;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Both preferences default to false, so nothing downloads automatically until the user
            // enables it.
            boolean isAutomaticDownloadedAllowed = prefs.getBoolean("automatic_download_key",false);
            boolean isAutomaticDownloadedViaCellularDataAllowed = prefs.getBoolean("automatic_download_via_cellular_data_key",false);

            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWifiConnected = netInfo != null && netInfo.isConnected();

            // Automatic download needs the preference to be on and either Wi-Fi connected or
            // cellular downloads allowed. For example, with automatic download on, cellular off
            // and no Wi-Fi, a notification is shown instead.
            if(isAutomaticDownloadedAllowed && (isAutomaticDownloadedViaCellularDataAllowed || isWifiConnected)){

                PublicationActionConfigurator.PublicationActionState publicationAction = PublicationActionConfigurator.configure(publication);

                // The configurator's state decides the action. Publications that are already
                // deleting, finished, downloading or waiting are left alone.
                switch (publicationAction){
                    case DELETING:
                    case FINISHED:
                    case DOWNLOADING_OR_UNPACKING:
                    case WAITING:
                        break;

                    case IS_FREE:
                        if(isForeground){
                            if(publicationDownloader != null){
                                // The purchase type is recorded as FREE before the download
                                // starts.
                                publication.setPurchaseTypeEnum(PurchaseType.FREE);
                                publication.getDownloader().initiateDownload();
                            }
                        }
                        else{
                            newIssueAvailableIntent = new Intent(context, NewIssueAvailableForDownloadService.class);
                            newIssueAvailableIntent.putExtra("product-identifier",publication.getProductIdentifier());
                            context.startService(newIssueAvailableIntent);
                        }
                        break;

                    case IS_PURCHASED:
                        if(isForeground){

                            if(publicationDownloader != null){
                                publication.getDownloader().initiateDownload();
                            }
                        }
                        else{
                            newIssueAvailableIntent = new Intent(context, NewIssueAvailableForDownloadService.class);
                            newIssueAvailableIntent.putExtra("product-identifier",publication.getProductIdentifier());
                            context.startService(newIssueAvailableIntent);
                        }
                        break;

                    case DOWNLOAD_VIA_SUBSCRIPTIONS:

                        // The subscription interval that covers the release date decides the
                        // purchase type. A print subscription counts as external, any other type
                        // as a market subscription. The type is set in both the foreground and the
                        // background branch.
                        SubscriptionInterval interval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate());
                        boolean isPrintSubscription = interval.getSubscription().getTypeEnum() == SubscriptionType.PRINT;
                        publication.setPurchaseTypeEnum(isPrintSubscription ? PurchaseType.EXTERNAL_SUBSCRIPTION:PurchaseType.MARKET_SUBSCRIPTION);

                        if(isForeground){
                            if(publicationDownloader != null){
                                publicationDownloader.initiateDownload();
                            }
                        }
                        else{
                            newIssueAvailableIntent = new Intent(context, NewIssueAvailableForDownloadService.class);
                            newIssueAvailableIntent.putExtra("product-identifier",publication.getProductIdentifier());
                            context.startService(newIssueAvailableIntent);
                        }
                        break;

                    case IS_SANDBOX_UNAVAILABLE_PRICE:

                        if(isForeground){
                            // Sandbox publications without a price only show an alert in the
                            // foreground. Nothing is downloaded.
                            PublicationActionConfigurator.priceUnavailableAlertSandboxForPublication(publication).show();
                        }
                        else{
                            newIssueAvailableIntent = new Intent(context, NewIssueAvailableForDownloadService.class);
                            newIssueAvailableIntent.putExtra("product-identifier",publication.getProductIdentifier());
                            context.startService(newIssueAvailableIntent);
                        }
                        break;

                    case IS_SANDBOX_WITH_PRICE:

                        if(isForeground){
                            PublicationActionConfigurator.sandboxPurchaseConfirmationAlertForPublication(publication).show();
                        }
                        else{
                            newIssueAvailableIntent = new Intent(context, NewIssueAvailableForDownloadService.class);
                            newIssueAvailableIntent.putExtra("product-identifier",publication.getProductIdentifier());
                            context.startService(newIssueAvailableIntent);
                        }
                        break;
                }
            }
            else{
                // CLEAR_TOP with SINGLE_TOP brings an existing LibraryActivity to the front
                // instead of stacking a new one. The extras tell it which publication is new.
                Intent notificationIntent = new Intent(context, LibraryActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("new_publication_available",true);
                notificationIntent.putExtra("product-identifier",publication.getProductIdentifier());

                // The publication id as request code gives each notification its own pending
                // intent, so it carries the product identifier of its own publication.
                PendingIntent pIntent = PendingIntent.getActivity(context, publication.getId().intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The notification opens the library and is removed when tapped. The publication
                // id is also its notification id, so a second notification for the same
                // publication replaces the first.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"default_channel_id");
                builder.setContentTitle(publication.getName());
                builder.setContentText(context.getResources().getString(R.string.Application_NewIssueAvailableToDownloadNotification_Body));
                builder.setSubText(context.getResources().getString(R.string.Library_ReadButton_Title));

                builder.setSmallIcon(NotificationIconSupport.getNotificationIcon(context));
                builder.setColor(NotificationIconSupport.getHighlightColor(context));
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                builder.setContentIntent(pIntent);
                builder.setAutoCancel(true);

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The Long id is cut to an int. Ids above the int range would wrap and could share
                // a notification slot.
                notificationManager.notify(publication.getId().intValue(),builder.build());

            }

        }
    }

    /**
     * Each entity type is synced either from a JSON array, found with the class's
     * getSyncCollectionIdentifier, or from a single JSON object, found with
     * getSyncElementIdentifier for one-row tables. Changes are applied in memory first and then
     * written per type with insertInTx and updateInTx.
     */
    protected void processRemoteChanges(JSONObject changes,Boolean isInitialSync,SyncProcessCompletionHandler comppletion) {

        int changesCount = 0;
        Boolean updatedSuccessfully;
        List<Publication> updatedPublications = new ArrayList<Publication>();
        List<Publication> insertedPublications = new ArrayList<Publication>();

        logger.info("Going to process remote changes with JSON response:");
        logger.info(changes.toString());

        // The completion handler is called once after all types, even when some types failed to
        // parse.
        for(String entityName : syncingEntityNames){

            logger.info("Syncing entity: " + entityName);

            Class<BasicSyncEntity> entityClass = getClassForEntityName(entityName);
            AbstractDao<BasicSyncEntity,Long> entityDao = getDaoForEntityClass(entityClass);
            String collectionIdentifier = getSyncCollectionIdentifierForEntityClass(entityClass);

            ArrayList<BasicSyncEntity> insertedEntities = new ArrayList<BasicSyncEntity>();
            ArrayList<BasicSyncEntity> updatedEntities = new ArrayList<BasicSyncEntity>();

            boolean isPublication = entityClass.equals(Publication.class);

            try {
                if(collectionIdentifier != null){
                    // getJSONArray throws JSONException when the key is absent. That skips to the
                    // catch below, and the type is then saved with whatever was collected.
                    JSONArray entityChanges = changes.getJSONArray(collectionIdentifier);
                    if(entityChanges == null){
                        continue;
                    }
                    for(int i=0;i<entityChanges.length();i++){

                        JSONObject entityChange = entityChanges.getJSONObject(i);
                        Boolean titleHasChanged = false;

                        BasicSyncEntity record = null;

                        // On the initial sync every change is treated as new without a lookup,
                        // which avoids one query per row when the tables are empty.
                        if(!isInitialSync){
                            // The server's "id" is matched against the local RECORD_ID column, not
                            // the DAO primary key.
                            record = recordWithIdForEntity(entityChange.getLong("id"), entityDao);
                        }

                        if(record == null){

                            // A Title that is not found locally on a later sync counts as a title
                            // change. This later deletes the old titles, the market subscriptions
                            // and all publications.
                            if(entityClass.equals(Title.class) && !isInitialSync){
                                titleHasChanged = true;
                            }

                            // Insert
                            record = newInstanceForEntity(entityClass);
                            // New records are added both here and to updatedEntities, so they are
                            // written by insertInTx and then also by updateInTx.
                            insertedEntities.add(record);
                            if(isPublication){
                                insertedPublications.add((Publication)record);
                            }
                        }
                        else{
                            if(isPublication){
                                updatedPublications.add((Publication)record);
                            }
                        }

                        // The record is filled from the JSON with the writable session. A failed
                        // update is only logged: the record is still saved and counted.
                        updatedSuccessfully = record.updateWithJSONObject(entityChange,LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession());
                        if(!updatedSuccessfully){
                            logger.warn("Failed to update {} with change {}",entityClass,entityChange);
                        }

                        updatedEntities.add(record);
                        ++changesCount;

                        if(titleHasChanged){
                            // The new title is not in the table yet, since the batch insert runs
                            // after this loop, so deleteAll only removes the older titles. Because
                            // Title is synced first, publications from the same reply are then
                            // inserted fresh.
                            handleTitleChange((Title)record, entityDao);
                            titleHasChanged = false;
                        }
                    }

                    if(entityChanges.length() > 0){
                        logger.info("Sync processed {} instances of {}",entityChanges.length(),entityName);
                    }

                }
                else{
                    // Single-object types such as a configuration keep one row. The first row in
                    // the table is updated, or a new one is created when the table is empty.
                    String elementIdentifier = getSyncElementIdentifierForEntityClass(entityClass);
                    JSONObject entityChange = null;
                    try{
                        // A missing key throws, leaves entityChange null, and skips this type
                        // without counting a change.
                        entityChange = changes.getJSONObject(elementIdentifier);
                    }
                    catch (Exception e){
                    }

                    if(entityChange != null){
                        BasicSyncEntity record = anyRecordForEntity(entityDao);

                        if(record == null){
                            record = newInstanceForEntity(entityClass);
                            insertedEntities.add(record);
                        }

                        updatedSuccessfully =  record.updateWithJSONObject(entityChange,LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession());
                        if(!updatedSuccessfully){
                            logger.warn("Failed to update {} with change {}",entityClass,entityChange);
                        }
                        updatedEntities.add(record);
                        ++changesCount;

                        logger.info("Sync processed single instance of {}",entityClass);
                    }
                }
            } catch (JSONException e) {
                // A malformed change stops the rest of this type's changes, but records already
                // collected are still saved below.
                logger.error("Error parsing JSON object: ",e);
            }

            if(insertedEntities.size() > 0){
                entityDao.insertInTx(insertedEntities);
            }

            if(updatedEntities.size() > 0){
                entityDao.updateInTx(updatedEntities);
            }

        }

        comppletion.onComplete(changesCount,updatedPublications, insertedPublications);
    }

    public Date getLatestModificationDateForSyncingEntities(){

        // The epoch is the starting point, so empty tables give Date(0), which handleSyncResponse
        // treats as the initial sync. Otherwise the newest date across all types is used. For
        // example, titles modified at 10:00 and publications at 12:00 give 12:00.
        Date date = new Date(0);

        for(String entityName : syncingEntityNames) {
            Class<BasicSyncEntity> entityClass = getClassForEntityName(entityName);
            Date lastEntityModificationDate = getLatestModificationDateForEntity(entityClass);
            if(lastEntityModificationDate != null && lastEntityModificationDate.after(date)){
                date = lastEntityModificationDate;
            }
        }

        // The flag is cleared as soon as it is read, so only the next sync is forced. Date(1) asks
        // for nearly all data without being treated as initial.
        if(ApplicationManager.getInstance().getForceFullResync()){
            ApplicationManager.getInstance().setForceFullResync(false);
            date = new Date(1);
        }

        return date;
    }

    private Date getLatestModificationDateForEntity(Class<BasicSyncEntity> entityClass){

        AbstractDao<BasicSyncEntity,Long> dao = getDaoForEntityClass(entityClass);
        // A raw query sorts on the MODIFICATION_DATE column and takes the newest row. An empty
        // table yields null, which the caller skips.
        List<BasicSyncEntity> records =  dao.queryRawCreate(" ORDER BY T.'MODIFICATION_DATE' DESC LIMIT 1").list();

        return (records != null && records.size() >0) ? records.get(0).getModificationDate() : null;
    }

    /**
     * A changed title invalidates dependent data: all rows of the title table, all market
     * subscriptions and all publications are removed.
     */
    protected void handleTitleChange(Title newTitle,AbstractDao<BasicSyncEntity,Long> dao){
        dao.deleteAll();

        SubscriptionStore sstore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        sstore.deleteAllMarketSubscriptions();

        PublicationStore pstore = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
        pstore.deleteAllPublications();
    }

    /**
     * Returns null when the class cannot be loaded, after printing the stack trace.
     */
    private Class<BasicSyncEntity> getClassForEntityName(String className) {

        Class c = null;

        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }

        return  c;
    }

    protected AbstractDao<BasicSyncEntity,Long> getDaoForEntityClass(Class<BasicSyncEntity> aClass){
        // The DAO is looked up by entity class in the writable session. The cast assumes every
        // synced entity has a Long key.
        return (AbstractDao<BasicSyncEntity,Long>)LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getDao(aClass);
    }

    private BasicSyncEntity recordWithIdForEntity(Long recordId,AbstractDao<BasicSyncEntity,Long> entityDao){

        // The id is written directly into the SQL condition. This is only valid because it is a
        // Long, which gives a plain number.
        WhereCondition.StringCondition condition = new WhereCondition.StringCondition("RECORD_ID = " + recordId.toString());
        List<BasicSyncEntity> records =  entityDao.queryBuilder().where(condition).limit(1).build().list();

        return (records != null && records.size() >0) ? records.get(0) : null;
    }

    private BasicSyncEntity anyRecordForEntity(AbstractDao<BasicSyncEntity,Long> entityDao){
        // No ordering is applied, so "any" row is whichever the database returns first. This is
        // meant for tables that hold one row.
        List<BasicSyncEntity> records =  entityDao.queryBuilder().limit(1).build().list();
        return (records != null && records.size() >0) ? records.get(0) : null;
    }

    private String getSyncCollectionIdentifierForEntityClass(Class<BasicSyncEntity> entityClass){

        try {
            // getDeclaredMethod only finds a method declared on the class itself, not one it
            // inherits. For a static method the object passed to invoke is ignored. Any failure
            // returns null, and processRemoteChanges then uses the single-object path.
            Method getSyncCollectionIdentifierMethod = entityClass.getDeclaredMethod("getSyncCollectionIdentifier");
            return (String) getSyncCollectionIdentifierMethod.invoke(entityClass);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getSyncElementIdentifierForEntityClass(Class<BasicSyncEntity> entityClass){

        try {
            // Same lookup as above for the key of a single JSON object. Null is returned when the
            // method is absent or fails.
            Method getSyncElementIdentifierMethod = entityClass.getDeclaredMethod("getSyncElementIdentifier");
            return (String) getSyncElementIdentifierMethod.invoke(entityClass);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return null;
    }

    private BasicSyncEntity newInstanceForEntity(Class<BasicSyncEntity> entityClass){

        try {
            // Needs an accessible no-argument constructor. On failure the stack trace is printed
            // and null is returned.
            return entityClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }
}
