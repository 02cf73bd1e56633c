/*
 * Holds one TAG row and fills it from a tag object of the sync answer, once the base class has
 * handled the common sync fields. The record id, modification date and logical-deletion flag are
 * part of BasicSyncEntity's contract. They are overridden here to read and write this entity's own
 * fields. getDao gives static access to the tag DAO through the library's persistent store.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table TAG. Tags come with their title in the sync; the key is the server's id.
 */
public class Tag extends BasicSyncEntity {

    private Long id;
    /**
     * Primitive and NOT NULL in the table, so it reads 0 until it is set.
     */
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    private String name;
    private String localizationKey;
    private Integer order;

    public Tag() {
    }

    public Tag(Long id) {
        this.id = id;
    }

    public Tag(Long id, long recordId, Date modificationDate, Boolean deletedLogical, String name, String localizationKey, Integer order) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
        this.localizationKey = localizationKey;
        this.order = order;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Override
    public Boolean getDeletedLogical() {
        return deletedLogical;
    }

    @Override
    public void setDeletedLogical(Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalizationKey() {
        return localizationKey;
    }

    public void setLocalizationKey(String localizationKey) {
        this.localizationKey = localizationKey;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Reads "name" (required), "localizationKey" and "order" of a tag of the sync's "titles".
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject changes, DaoSession session) throws JSONException {
        // If the base class rejects the changes, none of the tag's own fields are touched and
        // false is returned.
        if (!super.updateWithJSONObject(changes, session)) {
            return false;
        }

        // getString throws JSONException when "name" is missing, so that change fails rather than
        // storing a tag without a name.
        this.name = changes.getString("name");

        // Optional keys overwrite only when present, so an update without them keeps the values
        // already stored.
        if (changes.has("localizationKey")) {
            this.localizationKey = changes.getString("localizationKey");
        }
        if (changes.has("order")) {
            this.order = changes.getInt("order");
        }

        return true;
    }

    /** Returns the tag DAO of the library's readable session. */
    public static TagDao getDao() {
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getTagDao();
    }
}
