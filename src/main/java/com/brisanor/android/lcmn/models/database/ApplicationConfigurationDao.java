/*
 * Maps ApplicationConfiguration objects to rows of one SQLite table through greenDAO's
 * AbstractDao, keyed by the Long _id column. createTable and dropTable manage the schema.
 * bindValues writes the entity's 27 fields into an insert or update statement in column order. The
 * two readEntity methods turn a cursor row back into an entity, either a new one or an existing
 * one refilled. The Properties ordinals, the column order in createTable, the bind positions and
 * the cursor offsets all follow one sequence, so adding or moving a column means changing all four
 * together. After an insert, the new row id is copied back into the entity's id.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table APPLICATION_CONFIGURATION.
 */
public class ApplicationConfigurationDao extends AbstractDao<ApplicationConfiguration, Long> {

    /**
     * The same name is written literally into the create, drop and index SQL below, so renaming
     * the table means changing those strings as well as this constant.
     */
    public static final String TABLENAME = "APPLICATION_CONFIGURATION";

    /**
     * Properties of entity ApplicationConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column position, used directly as the cursor
         * offset and, plus one, as the bind index. The true flag marks this one as the primary
         * key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A primitive long, so it can never be null; the column is created NOT NULL and bindValues
         * binds it unconditionally.
         */
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        /**
         * Stored as INTEGER milliseconds since the epoch, not as text.
         */
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        /**
         * Boolean properties are stored as INTEGER 1 or 0, and a null Boolean stays NULL in the
         * column.
         */
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property FlurryKey = new Property(4, String.class, "flurryKey", false, "FLURRY_KEY");
        public final static Property GaKey = new Property(5, String.class, "gaKey", false, "GA_KEY");
        public final static Property GuestUsername = new Property(6, String.class, "guestUsername", false, "GUEST_USERNAME");
        public final static Property GuestPassword = new Property(7, String.class, "guestPassword", false, "GUEST_PASSWORD");
        public final static Property LoginActionButtonType = new Property(8, String.class, "loginActionButtonType", false, "LOGIN_ACTION_BUTTON_TYPE");
        public final static Property LoginActionButtonURL = new Property(9, String.class, "loginActionButtonURL", false, "LOGIN_ACTION_BUTTON_URL");
        public final static Property TourAtFirstLaunch = new Property(10, Boolean.class, "tourAtFirstLaunch", false, "TOUR_AT_FIRST_LAUNCH");
        public final static Property ResourcesZipPath = new Property(11, String.class, "resourcesZipPath", false, "RESOURCES_ZIP_PATH");
        public final static Property HttpReferer = new Property(12, String.class, "httpReferer", false, "HTTP_REFERER");
        public final static Property ShareEmailBody = new Property(13, String.class, "shareEmailBody", false, "SHARE_EMAIL_BODY");
        public final static Property AppStoreApplicationURL = new Property(14, String.class, "appStoreApplicationURL", false, "APP_STORE_APPLICATION_URL");
        public final static Property IsWhitelabeled = new Property(15, Boolean.class, "isWhitelabeled", false, "IS_WHITELABELED");
        public final static Property FeedbackCustomEmail = new Property(16, String.class, "feedbackCustomEmail", false, "FEEDBACK_CUSTOM_EMAIL");
        public final static Property FeedbackEnabled = new Property(17, Boolean.class, "feedbackEnabled", false, "FEEDBACK_ENABLED");
        public final static Property CoverflowEnabled = new Property(18, Boolean.class, "coverflowEnabled", false, "COVERFLOW_ENABLED");
        public final static Property CreateAccountURL = new Property(19, String.class, "createAccountURL", false, "CREATE_ACCOUNT_URL");
        public final static Property InfoXML = new Property(20, String.class, "infoXML", false, "INFO_XML");
        public final static Property LibraryBannerScript = new Property(21, String.class, "libraryBannerScript", false, "LIBRARY_BANNER_SCRIPT");
        public final static Property LoginServiceURL = new Property(22, String.class, "loginServiceURL", false, "LOGIN_SERVICE_URL");
        public final static Property MagazinePopoutBannerScript = new Property(23, String.class, "magazinePopoutBannerScript", false, "MAGAZINE_POPOUT_BANNER_SCRIPT");
        public final static Property SubscriptionIntervalsEnabled = new Property(24, Boolean.class, "subscriptionIntervalsEnabled", false, "SUBSCRIPTION_INTERVALS_ENABLED");
        /**
         * A nullable Long, read with getLong and bound with bindLong rather than as text.
         */
        public final static Property PianoServiceId = new Property(25, Long.class, "pianoServiceId", false, "PIANO_SERVICE_ID");
        /**
         * Ordinal 26 is the last column; a new property would take ordinal 27, cursor offset 27
         * and bind index 28.
         */
        public final static Property LoginTitle = new Property(26, String.class, "loginTitle", false, "LOGIN_TITLE");
    };


    /**
     * Passes the config straight to AbstractDao, with no DaoSession attached.
     */
    public ApplicationConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Variant that also hands the DaoSession to AbstractDao.
     */
    public ApplicationConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards the table and both indexes. With ifNotExists true, the whole call
        // can run against an existing schema without failing. With false, an existing table or
        // index makes execSQL throw an SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is INTEGER PRIMARY KEY, it is the SQLite rowid, and AUTOINCREMENT keeps the
        // ids of deleted rows from being handed out again. Every column except _id and RECORD_ID
        // allows NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"APPLICATION_CONFIGURATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
                "\"FLURRY_KEY\" TEXT," + // 4: flurryKey
                "\"GA_KEY\" TEXT," + // 5: gaKey
                "\"GUEST_USERNAME\" TEXT," + // 6: guestUsername
                "\"GUEST_PASSWORD\" TEXT," + // 7: guestPassword
                "\"LOGIN_ACTION_BUTTON_TYPE\" TEXT," + // 8: loginActionButtonType
                "\"LOGIN_ACTION_BUTTON_URL\" TEXT," + // 9: loginActionButtonURL
                "\"TOUR_AT_FIRST_LAUNCH\" INTEGER," + // 10: tourAtFirstLaunch
                "\"RESOURCES_ZIP_PATH\" TEXT," + // 11: resourcesZipPath
                "\"HTTP_REFERER\" TEXT," + // 12: httpReferer
                "\"SHARE_EMAIL_BODY\" TEXT," + // 13: shareEmailBody
                "\"APP_STORE_APPLICATION_URL\" TEXT," + // 14: appStoreApplicationURL
                "\"IS_WHITELABELED\" INTEGER," + // 15: isWhitelabeled
                "\"FEEDBACK_CUSTOM_EMAIL\" TEXT," + // 16: feedbackCustomEmail
                "\"FEEDBACK_ENABLED\" INTEGER," + // 17: feedbackEnabled
                "\"COVERFLOW_ENABLED\" INTEGER," + // 18: coverflowEnabled
                "\"CREATE_ACCOUNT_URL\" TEXT," + // 19: createAccountURL
                "\"INFO_XML\" TEXT," + // 20: infoXML
                "\"LIBRARY_BANNER_SCRIPT\" TEXT," + // 21: libraryBannerScript
                "\"LOGIN_SERVICE_URL\" TEXT," + // 22: loginServiceURL
                "\"MAGAZINE_POPOUT_BANNER_SCRIPT\" TEXT," + // 23: magazinePopoutBannerScript
                "\"SUBSCRIPTION_INTERVALS_ENABLED\" INTEGER," + // 24: subscriptionIntervalsEnabled
                "\"PIANO_SERVICE_ID\" INTEGER," + // 25: pianoServiceId
                "\"LOGIN_TITLE\" TEXT);"); // 26: loginTitle
        // The indexes are created after the table because they reference it; this one sits beside
        // the primary key's own lookup on _id.
        db.execSQL("CREATE INDEX " + constraint + "IDX_APPLICATION_CONFIGURATION__id" +
                " ON APPLICATION_CONFIGURATION" +
                " (\"_id\");");
        // Speeds lookups by recordId, such as queries built on Properties.RecordId. It is not
        // UNIQUE, so two rows may share a recordId.
        db.execSQL("CREATE INDEX " + constraint + "IDX_APPLICATION_CONFIGURATION_RECORD_ID" +
                " ON APPLICATION_CONFIGURATION" +
                " (\"RECORD_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws. SQLite removes the two indexes
        // together with the table, so they need no separate drop.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APPLICATION_CONFIGURATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ApplicationConfiguration entity) {
        // The statement is reused across entities. A null field below is skipped rather than
        // bound, so without this clear it would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves position 1 unbound, i.e. NULL, so on insert SQLite assigns the next
        // rowid; updateKeyAfterInsert then stores it back on the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());
 
        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Example: a Date one second after the epoch is bound as 1000.
            stmt.bindLong(3, modificationDate.getTime());
        }
 
        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // Booleans are bound as 1 or 0, while readEntity treats any nonzero value as true.
            stmt.bindLong(4, deletedLogical ? 1L: 0L);
        }
 
        // Every field follows the same pattern, with the bind index equal to the Property ordinal
        // plus one; flurryKey has ordinal 4 and binds at 5.
        String flurryKey = entity.getFlurryKey();
        if (flurryKey != null) {
            stmt.bindString(5, flurryKey);
        }
 
        String gaKey = entity.getGaKey();
        if (gaKey != null) {
            stmt.bindString(6, gaKey);
        }
 
        String guestUsername = entity.getGuestUsername();
        if (guestUsername != null) {
            stmt.bindString(7, guestUsername);
        }
 
        String guestPassword = entity.getGuestPassword();
        if (guestPassword != null) {
            stmt.bindString(8, guestPassword);
        }
 
        String loginActionButtonType = entity.getLoginActionButtonType();
        if (loginActionButtonType != null) {
            stmt.bindString(9, loginActionButtonType);
        }
 
        String loginActionButtonURL = entity.getLoginActionButtonURL();
        if (loginActionButtonURL != null) {
            stmt.bindString(10, loginActionButtonURL);
        }
 
        Boolean tourAtFirstLaunch = entity.getTourAtFirstLaunch();
        if (tourAtFirstLaunch != null) {
            stmt.bindLong(11, tourAtFirstLaunch ? 1L: 0L);
        }
 
        String resourcesZipPath = entity.getResourcesZipPath();
        if (resourcesZipPath != null) {
            stmt.bindString(12, resourcesZipPath);
        }
 
        String httpReferer = entity.getHttpReferer();
        if (httpReferer != null) {
            stmt.bindString(13, httpReferer);
        }
 
        String shareEmailBody = entity.getShareEmailBody();
        if (shareEmailBody != null) {
            stmt.bindString(14, shareEmailBody);
        }
 
        String appStoreApplicationURL = entity.getAppStoreApplicationURL();
        if (appStoreApplicationURL != null) {
            stmt.bindString(15, appStoreApplicationURL);
        }
 
        Boolean isWhitelabeled = entity.getIsWhitelabeled();
        if (isWhitelabeled != null) {
            stmt.bindLong(16, isWhitelabeled ? 1L: 0L);
        }
 
        String feedbackCustomEmail = entity.getFeedbackCustomEmail();
        if (feedbackCustomEmail != null) {
            stmt.bindString(17, feedbackCustomEmail);
        }
 
        Boolean feedbackEnabled = entity.getFeedbackEnabled();
        if (feedbackEnabled != null) {
            stmt.bindLong(18, feedbackEnabled ? 1L: 0L);
        }
 
        Boolean coverflowEnabled = entity.getCoverflowEnabled();
        if (coverflowEnabled != null) {
            stmt.bindLong(19, coverflowEnabled ? 1L: 0L);
        }
 
        String createAccountURL = entity.getCreateAccountURL();
        if (createAccountURL != null) {
            stmt.bindString(20, createAccountURL);
        }
 
        String infoXML = entity.getInfoXML();
        if (infoXML != null) {
            stmt.bindString(21, infoXML);
        }
 
        String libraryBannerScript = entity.getLibraryBannerScript();
        if (libraryBannerScript != null) {
            stmt.bindString(22, libraryBannerScript);
        }
 
        String loginServiceURL = entity.getLoginServiceURL();
        if (loginServiceURL != null) {
            stmt.bindString(23, loginServiceURL);
        }
 
        String magazinePopoutBannerScript = entity.getMagazinePopoutBannerScript();
        if (magazinePopoutBannerScript != null) {
            stmt.bindString(24, magazinePopoutBannerScript);
        }
 
        Boolean subscriptionIntervalsEnabled = entity.getSubscriptionIntervalsEnabled();
        if (subscriptionIntervalsEnabled != null) {
            stmt.bindLong(25, subscriptionIntervalsEnabled ? 1L: 0L);
        }
 
        Long pianoServiceId = entity.getPianoServiceId();
        if (pianoServiceId != null) {
            // pianoServiceId has ordinal 25 and binds at 26 as a long.
            stmt.bindLong(26, pianoServiceId);
        }
 
        String loginTitle = entity.getLoginTitle();
        if (loginTitle != null) {
            // This is the last position, so the statement must have 27 placeholders in this exact
            // column order.
            stmt.bindString(27, loginTitle);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, which lets the same code
        // read rows whose columns come after others. A NULL _id gives null here rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ApplicationConfiguration readEntity(Cursor cursor, int offset) {
        // The values go to the constructor in Property order. Each nullable column is checked with
        // isNull first, so NULL becomes Java null instead of 0 or false. recordId alone skips the
        // check because its column is NOT NULL.
        ApplicationConfiguration entity = new ApplicationConfiguration( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // flurryKey
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // gaKey
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // guestUsername
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guestPassword
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // loginActionButtonType
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // loginActionButtonURL
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // tourAtFirstLaunch
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // resourcesZipPath
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // httpReferer
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // shareEmailBody
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // appStoreApplicationURL
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isWhitelabeled
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // feedbackCustomEmail
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // feedbackEnabled
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // coverflowEnabled
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // createAccountURL
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // infoXML
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // libraryBannerScript
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // loginServiceURL
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // magazinePopoutBannerScript
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // subscriptionIntervalsEnabled
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // pianoServiceId
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26) // loginTitle
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ApplicationConfiguration entity, int offset) {
        // Refills an existing instance instead of creating one, with the same order and null
        // handling as the constructor form. Every field is overwritten, and a NULL column sets the
        // field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        // getShort(...) != 0 maps a stored 1 to true and 0 to false; a stored 2 would also read as
        // true.
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setFlurryKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGaKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGuestUsername(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGuestPassword(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLoginActionButtonType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLoginActionButtonURL(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTourAtFirstLaunch(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setResourcesZipPath(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setHttpReferer(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setShareEmailBody(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setAppStoreApplicationURL(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIsWhitelabeled(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setFeedbackCustomEmail(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setFeedbackEnabled(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setCoverflowEnabled(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setCreateAccountURL(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setInfoXML(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setLibraryBannerScript(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setLoginServiceURL(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setMagazinePopoutBannerScript(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setSubscriptionIntervalsEnabled(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setPianoServiceId(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setLoginTitle(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ApplicationConfiguration entity, long rowId) {
        // rowId is the SQLite rowid of the inserted row, which equals _id because _id is INTEGER
        // PRIMARY KEY. Storing it on the entity gives it a key for later calls made through
        // getKey.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ApplicationConfiguration entity) {
        // Returns null both for a null entity and for one that has not been inserted yet, whose id
        // is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that rows of this entity may be updated in place, since the Long key
        // identifies each row.
        return true;
    }
    
}
