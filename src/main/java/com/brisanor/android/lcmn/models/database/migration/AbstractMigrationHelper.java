/*
 * Base type for a single schema upgrade step run on an open database.
 */
package com.brisanor.android.lcmn.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractMigrationHelper {

    public abstract void onUpgrade(SQLiteDatabase db);
}
