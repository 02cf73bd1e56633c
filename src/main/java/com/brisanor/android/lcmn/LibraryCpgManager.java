package com.brisanor.android.lcmn;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.managers.ApplicationTypeMigrationManager;
import com.brisanor.android.cmn.messaging.CpgInstanceIdService;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.cmn.utils.LoggerConfigurator;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

/**
 * The library application's entity provider: one instance for the whole process.
 */
public class LibraryCpgManager extends AbstractCpgManager {

    /**
     * Created on first call to getInstance; LibraryApplication.onCreate makes that first call when
     * the process starts.
     */
    private static LibraryCpgManager instance;

    public static LibraryCpgManager getInstance() {
        if (instance == null) {
            instance = new LibraryCpgManager();
        }
        return instance;
    }

    /**
     * The server address comes from the string resource server_url; the device values go with every
     * backend request. The persistent store and the sync manager listen to events from the start.
     * The instance id service then registers the push token with that server.
     */
    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // Registered before the stores, the sync manager or the token service below can post a
        // notification to the channel.
        registerDefaultNotificationChannel();
        // Runs the migration built in instantiateApplicationTypeManager, which records LIBRARY as
        // the application type.
        runApplicationTypeMigration();
        LoggerConfigurator.configure(context);

        // These static fields are read by every backend request, so they must be set before the
        // store, the sync manager or the token service sends one.
        BaseCoverpageNetworkRequest.BASE_URL = context.getString(R.string.server_url);
        BaseCoverpageNetworkRequest.PACKAGE_NAME = context.getPackageName();
        BaseCoverpageNetworkRequest.SYSTEM_NAME = "Android";
        BaseCoverpageNetworkRequest.SYSTEM_VERSION = Build.VERSION.RELEASE;
        BaseCoverpageNetworkRequest.DEVICE_MODEL = Build.MODEL;
        BaseCoverpageNetworkRequest.DEVICE_IDENTIFIER = Device.getDeviceIdentifier();

        // Created eagerly so both receive events from process start rather than only after their
        // first use.
        getEntity(LibraryPersistentStore.class);
        getEntity(SyncManager.class);

        // Started last, once BASE_URL is set, because it registers the push token with that
        // server.
        context.startService(new Intent(context, CpgInstanceIdService.class));
    }

    @Override
    protected ApplicationTypeMigrationManager instantiateApplicationTypeManager(SharedPreferences preferences) {
        return new ApplicationTypeMigrationManager(preferences) {
            @Override
            protected void performMigration(ApplicationType previousType) {
                // This override only records LIBRARY as the current type, whatever previousType
                // was.
                saveApplicationType(ApplicationType.LIBRARY);
            }
        };
    }

    /**
     * Removes the system notification posted for the publication (new issue, download progress or
     * download finished), which carries the publication's id as notification id.
     */
    public void cancelNotificationRelevantToPublication(Publication publication) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The long id is narrowed to int: 4294967301 (2^32 + 5) becomes 5. A publication with a
        // null id throws a NullPointerException here.
        notificationManager.cancel(publication.getId().intValue());
    }
}
