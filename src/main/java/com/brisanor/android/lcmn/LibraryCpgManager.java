package com.brisanor.android.lcmn;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.managers.ApplicationTypeMigrationManager;
import com.brisanor.android.lcmn.models.database.Publication;

/**
 * The library application's entity provider: one instance for the whole process.
 */
public class LibraryCpgManager extends AbstractCpgManager {

    private static LibraryCpgManager instance;

    public static LibraryCpgManager getInstance() {
        if (instance == null) {
            instance = new LibraryCpgManager();
        }
        return instance;
    }

    @Override
    protected ApplicationTypeMigrationManager instantiateApplicationTypeManager(SharedPreferences preferences) {
        return new ApplicationTypeMigrationManager(preferences) {
            @Override
            protected void performMigration(ApplicationType previousType) {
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
        notificationManager.cancel(publication.getId().intValue());
    }
}
