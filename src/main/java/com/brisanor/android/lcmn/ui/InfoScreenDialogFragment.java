/*
 * Feeds the base info dialog with the device identifier and with values from the stored
 * application configuration. Each accessor fetches the configuration again from the
 * ConfigurationStore held by LibraryCpgManager, so isWhiteLabeled and getInfoXML query the store
 * twice: once for the null check and once for the value.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.ui.dialogs.BaseInfoScreenDialogFragment;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.stores.ConfigurationStore;

public class InfoScreenDialogFragment extends BaseInfoScreenDialogFragment  {
	
	protected ApplicationConfiguration getApplicationConfiguration() {
		ConfigurationStore configurationStore = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class);
		
		return configurationStore.anyApplicationConfiguration();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected String getDeviceIdentifier() {
		return Device.getDeviceIdentifier();
	}
	
	@Override
	protected boolean isApplicationConfiguration() {
		return getApplicationConfiguration() != null;
	}
	
	@Override
	protected boolean isWhiteLabeled() {
		// Without a stored configuration this reports false, and getInfoXML returns null.
		return isApplicationConfiguration() ?  getApplicationConfiguration().getIsWhitelabeled() : false;
	}
	
	@Override
	protected String getInfoXML() {
		return isApplicationConfiguration() ?  getApplicationConfiguration().getInfoXML() : null;
	}
	
}
