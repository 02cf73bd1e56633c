/*
 * Creates the Tag and PublicationTag tables, then sets the full-resync flag so that titles sync
 * again and Title.updateWithJSONObject can fill Tag.
 */
package com.brisanor.android.lcmn.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.models.database.PublicationTagDao;
import com.brisanor.android.lcmn.models.database.TagDao;

public class DatabaseMigrationHelper3 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        // create new table Tag and PublicationTag
        TagDao.createTable(db, false);
        // Passing false leaves out IF NOT EXISTS, so this fails if either table already exists.
        PublicationTagDao.createTable(db, false);

        // we need to force full resync
        ApplicationManager.getInstance().setForceFullResync(true);
    }
}
