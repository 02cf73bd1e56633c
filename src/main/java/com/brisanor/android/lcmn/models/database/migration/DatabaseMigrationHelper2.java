/*
 * Adds two date columns to PUBLICATION and seven columns to APPLICATION_CONFIGURATION, all NULL in
 * existing rows. It then sets the application-wide flag that resets last-read state for downloaded
 * publications.
 */
package com.brisanor.android.lcmn.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;

public class DatabaseMigrationHelper2 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        // add the new publication properties columns
        db.execSQL("ALTER TABLE 'PUBLICATION' ADD 'LAST_READ_DATE' DATE");
        // Each ADD fails if the column already exists, so this step must run only once per
        // database.
        db.execSQL("ALTER TABLE 'PUBLICATION' ADD 'DOWNLOAD_DATE' DATE");

        // add the new application configuration properties columns
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'GA_KEY' STRING");
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'GUEST_USERNAME' STRING");
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'GUEST_PASSWORD' STRING");
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'LOGIN_ACTION_BUTTON_TYPE' STRING");
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'LOGIN_ACTION_BUTTON_URL' STRING");
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'TOUR_AT_FIRST_LAUNCH' INTEGER");
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'RESOURCES_ZIP_PATH' STRING");

        // we need to force reset of last read
        ApplicationManager.getInstance().setForceResetLastReadForDownloadedPublications(true);
    }
}
