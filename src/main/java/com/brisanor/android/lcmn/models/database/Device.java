/*
 * Maps one DEVICE row and supplies the sync hooks that BasicSyncEntity declares. The static
 * helpers give this device's platform identifier, the element name used for sync, and the Device
 * DAO from the library's persistent store. The JSON update changes only the sandbox flag.
 */
package com.brisanor.android.lcmn.models.database;

import android.provider.Settings;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table DEVICE.
 */
public class Device extends BasicSyncEntity {
    private Long id;
    /**
     * Primitive, so an unset record id is 0 and is still written, which satisfies the NOT NULL
     * RECORD_ID column.
     */
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    private Boolean isSandbox;

    public Device() {
    }

    public Device(Long id) {
        this.id = id;
    }

    public Device(Long id, long recordId, Date modificationDate, Boolean deletedLogical, Boolean isSandbox) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.isSandbox = isSandbox;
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

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public void setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
    }


	public static String getDeviceIdentifier() {
		// Reads the platform ANDROID_ID setting through the application context held by
		// ApplicationManager. The value comes from the system, not from the DEVICE table.
		String android_id = Settings.Secure.getString(ApplicationManager.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		return android_id;		
	}
	
	public static String getSyncCollectionIdentifier() {
		// Device has no collection identifier, so null is returned for it.
		return null;
	}
	
	public static String getSyncElementIdentifier() {
		return "device";
	}
	
	@Override	
	public Boolean updateWithJSONObject(JSONObject changes, DaoSession readSession) throws JSONException {
		// Only the sandbox key is read. getBoolean throws JSONException when the key is missing or
		// not a boolean, which leaves the entity unchanged. Otherwise the method returns true.
		this.setIsSandbox(changes.getBoolean("sandbox"));
		return true;
	}
	
	public static DeviceDao getDao() {
		LibraryPersistentStore store = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class);
		// Taken from the store's readable session, so entities loaded through this DAO share that
		// session's identity scope.
		return store.getReadableSession().getDeviceDao();
	}

}
