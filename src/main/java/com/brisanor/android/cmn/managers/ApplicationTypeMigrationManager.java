package com.brisanor.android.cmn.managers;

import android.content.SharedPreferences;

/**
 * Persists and migrate application type between different versions of application type (if change occurs).
 *
 * To store information about type of application in persistent database Shared preference is used and stored in
 * {@link SharedPreferences}.
 */
public abstract class ApplicationTypeMigrationManager {
    
    private SharedPreferences mPrefs;
    
    /**
     * Enum defining different types application can be.
     */
    public enum ApplicationType {
        /**
         * Indicates, that application type is not available in preferences.
         */
        NONE(0),

        VIEWER(1),
        
        LIBRARY(2),

        SINGLE(3);

        public static final String PREFS_KEY = "application_type_shared_preferences_key";

        private int order;
        
        ApplicationType(int order) {
            this.order = order;
        }
        
        public int toInt() {
            return order;
        }
        
        public static ApplicationType fromInt(int value) {
            ApplicationType result = NONE;
            
            try {
                // This indexes by ordinal, which equals the order value only while the constants
                // stay declared in order 0, 1, 2, 3. Values outside that range give NONE.
                result = ApplicationType.values()[value];
            } catch (Exception e) {
                e.printStackTrace();
                result = NONE;
            }
            
            return result;
        }
    }
    
    public ApplicationTypeMigrationManager(SharedPreferences preferences) {
        mPrefs = preferences;
        
        // The fallback 0 is never used, because the key is checked first. Both branches always run
        // the migration, with NONE when nothing is stored.
        if (preferences.contains(ApplicationType.PREFS_KEY)) {
            int typeInt = preferences.getInt(ApplicationType.PREFS_KEY, 0);
            ApplicationType type = ApplicationType.fromInt(typeInt);

            performMigration(type);
        } else {
            ApplicationType type = ApplicationType.NONE;
            performMigration(type);
        }
    }
    
    /**
     * Performs migration from the application type previously stored in shared preferences.
     * @param previousType stored application type, or {@link ApplicationType#NONE} if none is stored
     */
    abstract protected void performMigration(ApplicationType previousType);
    
    /**
     * Save the current application type in {@link SharedPreferences}
     */
    protected void saveApplicationType(ApplicationType type) {
        // commit writes synchronously and blocks the caller until the write is done.
        mPrefs.edit().putInt(ApplicationType.PREFS_KEY, type.toInt()).commit();
    }
    
}
