/*
 * Builds a GET or other request against BASE_URL, tagged with an action and the app name, that
 * parses the response with an XML serializer. The static fields are read when the constructor
 * runs, so they must be set beforehand.
 */
package com.brisanor.android.cmn.network;

import com.brisanor.android.cmn.network.serializer.BaseCoverpageXMLResponseSerializer;

public class BaseCoverpageNetworkRequest extends NetworkRequest
{
	public static String BASE_URL;
	public static String APPLICATION_KEY;
	public static String PLATFORM;
	public static String PACKAGE_NAME;
	public static String SYSTEM_NAME; 
	public static String SYSTEM_VERSION;
	public static String DEVICE_MODEL;
	public static String DEVICE_IDENTIFIER; 
	
	public BaseCoverpageNetworkRequest(NetworkRequestMethod method, String action)
	{
		super(BASE_URL, method);
		
		
		setRequestParameter("action", action);
		setRequestParameter("app", "Reader");
		
		// Each field still null is left out, so no parameter with that name is sent.
		if (APPLICATION_KEY != null)
			setRequestParameter("application_key", APPLICATION_KEY);
		if (PLATFORM != null)
			setRequestParameter("platform", PLATFORM);
		if (PACKAGE_NAME != null)
			setRequestParameter("bundle_identifier", PACKAGE_NAME);
		if (SYSTEM_NAME != null)
			setRequestParameter("system_name", SYSTEM_NAME);
		if (SYSTEM_VERSION != null)
			setRequestParameter("system_version", SYSTEM_VERSION);
		if (DEVICE_MODEL != null)
			setRequestParameter("device_model", DEVICE_MODEL);
		if (DEVICE_IDENTIFIER != null)
			setRequestParameter("device_identifier", DEVICE_IDENTIFIER);

		setResponseSerializer(new BaseCoverpageXMLResponseSerializer());
	}
}
