/*
 * Adds two columns to APPLICATION_CONFIGURATION, which leaves them NULL in existing rows, then
 * sets the application-wide full-resync flag.
 */
package com.brisanor.android.lcmn.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;

public class DatabaseMigrationHelper1 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        // ALTER TABLE ADD fails if the column already exists, so this step runs once per database.
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'PIANO_SERVICE_ID' INTEGER");
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'LOGIN_TITLE' STRING");

        // we need to force full resync
        ApplicationManager.getInstance().setForceFullResync(true);
    }
}
