/*
 * Keeps the app's configuration rows in the library database through a greenDAO DAO and gives out
 * one of them. The DAO is fetched lazily from LibraryPersistentStore's writable session on first
 * use and cached, so nothing touches the database until a method is called. Callers read with
 * anyApplicationConfiguration, write with insertOrReplace and empty the table with clean. A static
 * helper returns the app's display label.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.ApplicationConfigurationDao;

import java.util.List;

public class ConfigurationStore extends AbstractEntity
{
	/**
	 * Cached on first use by getApplicationConfigurationDao; stays null until then.
	 */
	private ApplicationConfigurationDao mApplicationConfigurationDao;

	//------------------------------------------------------------------------------------------------------------------------------------
	public ConfigurationStore(IAbstractEntityProvider provider)
	{
		super(provider);
	}
//------------------------------------------------------------------------------------------------------------------------------------
	public void clean()
	{
		// Removes every configuration row; anyApplicationConfiguration returns null afterwards
		// until a new one is inserted.
		getApplicationConfigurationDao().deleteAll();
	}
	//------------------------------------------------------------------------------------------------------------------------------------
	public ApplicationConfiguration anyApplicationConfiguration()
	{
		// Limit 1 with no ordering returns whichever row the database finds first, so the code
		// treats the table as holding a single configuration.
		List<ApplicationConfiguration> appConfigurations = getApplicationConfigurationDao().queryBuilder().limit(1).build().list();
		// Null when the table is empty, so callers must handle a missing configuration.
		return appConfigurations != null && appConfigurations.size() > 0 ? appConfigurations.get(0) : null;
	}

	public void insertOrReplace(ApplicationConfiguration applicationConfiguration)
	{
		// greenDAO's insertOrReplace overwrites a row that has the same primary key instead of
		// adding a second one.
		getApplicationConfigurationDao().insertOrReplace(applicationConfiguration);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	public static String getApplicationName(Context context)
	{
		// Reads the string resource id of the manifest's application label and resolves it in the
		// given context's locale.
		int stringId = context.getApplicationInfo().labelRes;

		return context.getString(stringId);
	}

//------------------------------------------------------------------------------------------------------------------------------------
	private ApplicationConfigurationDao getApplicationConfigurationDao()
	{
		if (mApplicationConfigurationDao == null)
		{
			// The writable session is the one LibraryPersistentStore caches, so this DAO shares
			// that store's single database connection.
			mApplicationConfigurationDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getApplicationConfigurationDao();
		}
		return mApplicationConfigurationDao;
	}
//------------------------------------------------------------------------------------------------------------------------------------
}
