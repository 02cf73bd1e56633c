/*
 * Reads the device record from the library database through a greenDAO DAO, returning one row or
 * clearing all of them. The DAO is obtained lazily from LibraryPersistentStore and cached on first
 * use, so the store stays cheap until it is queried.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.DeviceDao;

import java.util.List;

public class DeviceStore extends AbstractEntity
{
	/**
	 * Null until the first call to getDeviceDao.
	 */
	private DeviceDao mDeviceDao;

	//------------------------------------------------------------------------------------------------------------------------------------
	public DeviceStore(IAbstractEntityProvider provider)
	{
		super(provider);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	public Device anyDevice()
	{
		// Limit 1 with no ordering returns some stored device, and the result is null when the
		// table is empty.
		List<Device> devices = getDeviceDao().queryBuilder().limit(1).build().list();
		return devices != null && devices.size() > 0 ? devices.get(0) : null;
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	public void clean()
	{
		// Deletes every device row; anyDevice returns null afterwards.
		getDeviceDao().deleteAll();
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	private DeviceDao getDeviceDao()
	{
		if (mDeviceDao == null)
		{
			// The readable session is the same cached writable session, so reads and deletes here
			// share one connection.
			mDeviceDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getDeviceDao();
		}
		return mDeviceDao;
	}
	//------------------------------------------------------------------------------------------------------------------------------------
}
