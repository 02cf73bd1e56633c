/*
 * Builds a POST to the "Feedback" service that reports a user's message together with a snapshot
 * of app, device and account state, and reads the reply as plain text. Every parameter is set in
 * the constructor, so the request is complete once built. The values come from singletons through
 * LibraryCpgManager (login, subscription, configuration, sync date) and from the Android
 * application context (package, display, locale, connectivity). The constructor runs these lookups
 * at once, so those managers must be reachable by the time it is called.
 */
package com.brisanor.android.lcmn.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.network.serializer.BaseCoverpageStringResponseSerializer;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.managers.authentication.AuthenticationManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FeedbackNetworkRequest extends CoverpageNetworkRequest
{

//------------------------------------------------------------------------------------------------------------------
	public FeedbackNetworkRequest(String title, String sender, String message, File logFile)
	{
		super(NetworkRequest.NetworkRequestMethod.POST, "Feedback");
		setResponseSerializer(new BaseCoverpageStringResponseSerializer());

		Context context = ApplicationManager.getInstance().getApplicationContext();

		// The log is attached only when a file is given and is present on disk; otherwise the
		// request goes out without it.
		if (logFile != null && logFile.exists())
		{
			setRequestParameter("log_file", logFile);
		}
		setRequestParameter("title", title);
		setRequestParameter("sender", sender);
		setRequestParameter("message", message);
		// The login state is sent as the strings "YES" or "NO", while the subscription flag below
		// goes as "true" or "false" from Boolean.toString.
		setRequestParameter("is_logged_in", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).isUserLoggedIn() ? "YES" : "NO");
		setRequestParameter("print_subscription", Boolean.toString(LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).hasActiveSubscription()));

		ApplicationConfiguration applicationConfiguration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
		// The "custom-email" field is added only when the stored configuration has a custom
		// feedback address.
		if (applicationConfiguration.getFeedbackCustomEmail() != null)
		{
			setRequestParameter("custom-email", applicationConfiguration.getFeedbackCustomEmail());
		}
		// "unknown" stays as the version if the package lookup throws, because the empty catch
		// swallows the failure.
		String packageVersion = "unknown";
		try
		{
			packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception exception) { }

		// Width then height in pixels, for example "1080x1920".
		String resolution = context.getResources().getDisplayMetrics().widthPixels + "x" + context.getResources().getDisplayMetrics().heightPixels;

		setRequestParameter("screen_resolution", resolution);
		setRequestParameter("screen_dpi", context.getResources().getDisplayMetrics().densityDpi);
		setRequestParameter("bundle_identifier", context.getPackageName());
		setRequestParameter("application_version", packageVersion);
		setRequestParameter("build", context.getResources().getString(R.string.application_build_number));
		// Language and country joined by an underscore, for example "en_US"; "current_language"
		// below sends just the "en" part.
		setRequestParameter("current_locale", (context.getResources().getConfiguration().locale.getLanguage() + "_" + context.getResources().getConfiguration().locale.getCountry()));
		setRequestParameter("current_language", context.getResources().getConfiguration().locale.getLanguage());
		setRequestParameter("device_model",Build.MODEL);
		setRequestParameter("device_identifier", Device.getDeviceIdentifier());
		setRequestParameter("system_name", "Android");
		setRequestParameter("system_version", Build.VERSION.RELEASE);

		// Pattern with milliseconds and a numeric zone offset; Locale.US keeps the digits ASCII,
		// and with UTC the offset always prints as +0000.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = LibraryCpgManager.getInstance().getEntity(SyncManager.class).getLatestModificationDateForSyncingEntities();
		String dateStr = sdf.format(date);
		setRequestParameter("library_update_date", dateStr);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		String networkStatus = "Not connected";
		// A network that is still connecting also counts, and its type name (such as "WIFI") is
		// sent; otherwise "Not connected".
		if (ni != null && ni.isConnectedOrConnecting())
		{
			networkStatus = ni.getTypeName();
		}
		setRequestParameter("network_status", networkStatus);
	}

//------------------------------------------------------------------------------------------------------------------

}
