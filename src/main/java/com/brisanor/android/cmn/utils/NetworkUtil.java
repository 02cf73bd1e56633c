/*
 * Checks for an active network connection and shows modal alert dialogs. Their title, message and
 * button text are looked up by resource name through ResourcesUtil. Each alert is non-cancelable,
 * so only its one button closes it. That button has a null listener, so it only dismisses the
 * dialog.
 */
package com.brisanor.android.cmn.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisanor.android.cmn.utils.ResourcesUtil.Type;

public class NetworkUtil {
	/**
	 * Returns false for a null context, for no active network, or for a network that is neither
	 * connected nor connecting. The alert can appear only in the network cases, and only when the
	 * flag is true.
	 */
	public static boolean checkInternetConnection(Context context, boolean showNoneConnectionAlert) {

		boolean result = false;

		if (context != null) {

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			// A network that is still connecting counts as available, so true does not mean
			// traffic can pass yet.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				result = true;
			} else {
				if (showNoneConnectionAlert)
					showNoneConnectionAlert(context);
			}
		}

		return result;
	}

	protected static void showNoneConnectionAlert(Context context) {

		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			// Strings are found by name at runtime, so the app using this class must define these
			// string resources.
			builder.setTitle(ResourcesUtil.getResId(context, "NetworkManager_HostUnreachableAlert_Title", Type.STRING));
			builder.setMessage(ResourcesUtil.getResId(context, "NetworkManager_HostUnreachableAlert_Body", Type.STRING));
			builder.setPositiveButton(ResourcesUtil.getResId(context, "Global_Alert_OKButton_Title", Type.STRING), null);
			builder.create().show();
		}
	}

	public static void showUnknownConnectionAlert(Context context) {

		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setTitle(ResourcesUtil.getResId(context, "NetworkManager_UnknownConnectionErrorAlert_Title", Type.STRING));
			builder.setMessage(ResourcesUtil.getResId(context, "NetworkManager_UnknownConnectionErrorAlert_Body", Type.STRING));
			// Unlike the other two alerts, the OK text goes on the negative button.
			builder.setNegativeButton(ResourcesUtil.getResId(context, "Global_Alert_OKButton_Title", Type.STRING), null);
			builder.create().show();
		}
	}

	public static void showCustomAlert(Context context, String msg) {

		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setTitle(ResourcesUtil.getResId(context, "NetworkManager_UnknownConnectionErrorAlert_Title", Type.STRING));
			builder.setMessage(msg);
			builder.setPositiveButton(ResourcesUtil.getResId(context, "Global_Alert_OKButton_Title", Type.STRING), null);
			builder.create().show();
		}
	}
}
