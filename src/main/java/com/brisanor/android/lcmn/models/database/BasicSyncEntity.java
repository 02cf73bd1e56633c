/*
 * Base sync entity whose record id, modification date and deleted-flag accessors do nothing or
 * return fixed values; its one real field is fakeProperty. updateWithJSONObject applies the common
 * JSON fields through those accessors, so on this class itself the fields stay unchanged and only
 * the return value results.
 */
package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.AbstractDao;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicSyncEntity {

    private Boolean fakeProperty;

    public BasicSyncEntity() {
    }

    public BasicSyncEntity(Boolean fakeProperty) {
        this.fakeProperty = fakeProperty;
    }

    public Boolean getFakeProperty() {
        return this.fakeProperty;
    }

    public void setFakeProperty(Boolean fakeProperty) {
        this.fakeProperty = fakeProperty;
    }

    public long getRecordId() {
        return 0;
    }

    public void setRecordId(long recordId) {
    }

    public Date getModificationDate() {
        return null;
    }

    public void setModificationDate(Date modificationDate) {
    }

    public Boolean getDeletedLogical() {
        return false;
    }

    public void setDeletedLogical(Boolean deleted) {
    }

    public static String getSyncCollectionIdentifier() {
        return null;
    }

    public static String getSyncElementIdentifier() {
        return null;
    }


    /**
     * Reads id first, and getLong throws JSONException if it is absent. The date defaults to now
     * and deleted to false. modificationDate is taken as seconds, so 1500 becomes 1500000 ms, and
     * isDeleted overrides the flag. Returns true when the record is not marked deleted.
     */
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession session) throws JSONException {
        this.setRecordId(jsonObject.getLong("id"));
        this.setModificationDate(new Date());

        if (jsonObject.has("modificationDate")) {
            this.setModificationDate(new Date(jsonObject.getLong("modificationDate") * 1000));
        }
        this.setDeletedLogical(false);
        if (jsonObject.has("isDeleted")) {
            this.setDeletedLogical(jsonObject.getBoolean("isDeleted"));
        }

        return !this.getDeletedLogical();
    }

    public static AbstractDao<?, Long> getDao() {
        return null;
    }
}
