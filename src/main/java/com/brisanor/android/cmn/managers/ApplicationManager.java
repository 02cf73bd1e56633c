package com.brisanor.android.cmn.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import com.brisanor.android.cmn.utils.NotificationIconSupport;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder of the current activity, the foreground state and the cached storage paths.
 */
public class ApplicationManager {
	
	private static final Logger logger = LoggerFactory.getLogger(ApplicationManager.class);
	
	private static ApplicationManager instance = null;
	private Activity currentActivity;
	private Context mApplicationContext;
	private boolean mForceResetLastReadForDownloadedPublications;
	
	private String tempDirPath = null;
	private String filesDirPath = null;
	private String publicationsDirPath = null;
	private String previewsDirPath = null;
	
	private boolean mForceFullResync = false;
	
	/** 
	 * Determines whether application is currently in foreground or in background. When we want to
	 * determine, is application visible for user or not (i.e. when push notification received),
	 * we have to know, if current visible activity is exists (and then we show alert dialog) or
	 * not (and then we put notification in system bar)
	 */
	private boolean activityVisible; 
	
	protected ApplicationManager() {	
		this.activityVisible = false;
	}
	
	public boolean getForceResetLastReadForDownloadedPublications() {
		return mForceResetLastReadForDownloadedPublications;
	}
	
	public void setForceResetLastReadForDownloadedPublications(boolean forceReset) {
		mForceResetLastReadForDownloadedPublications = forceReset;
	}
	
	public boolean getForceFullResync() {
		return mForceFullResync;
	}
	
	public void setForceFullResync(boolean forceSync) {
		mForceFullResync = forceSync;
	}
	
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public void setApplicationContext(Context context) {
		mApplicationContext = context;
	}

	public Context getApplicationContext() {
		// The current activity takes precedence. The stored context is used only when no activity
		// is set, and may itself be null.
		if (currentActivity != null) {
			return currentActivity.getApplicationContext(); 
		} else {
			return mApplicationContext;
		}
	}

	/**
	 * Sets the property {@link ApplicationManager#activityVisible} to true from next
	 * activity in onResume() method.
	 */
	public void activityResumed() {
		this.activityVisible = true;
	}

	/**
	 * Sets the property {@link ApplicationManager#activityVisible} to false from current
	 * activity in onPause() method.
	 */
	public void activityPaused() {
		this.activityVisible = false;
	}

	/**
	 * Determines whether current device is phone or tablet based on screen size property 
	 * @see Configuration 
	 * @return true if current device is phone, false if tablet 
	 */
	public boolean isPhone() {
		int maskedScreenLayout = getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Small and normal sizes count as phone; large and xlarge count as tablet. An undefined
		// size has the value 0, so it also counts as phone.
		boolean isSmallScreenSize = maskedScreenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE;
		
		return isSmallScreenSize;
	}
	
	/**
	 * Determines whether application is currently in foreground or in background. 
	 * @return  true if current activity is visible now, so application is in foreground
	 */
	public boolean isApplicationInForeground() {
		return this.activityVisible;
	}
	
	/**
	 * Gets singleton the only instance of {@link ApplicationManager}
	 * @return instance of application manager
	 */
	public static ApplicationManager getInstance(){
		// Lazy creation is unsynchronized, so two threads calling this at the same time can each
		// create an instance.
		if(instance == null){
			instance = new ApplicationManager();
		}
		return instance;
	}
	
	/**
	 * Used for disabling sleep mode if specific screen is active
	 * @param value true if no sleep mode needed, false otherwise
	 */
	public void keepScreenOn(boolean value) {
		if (getCurrentActivity() != null) {
			if (value) {
				getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
	public void handleReceivedTextMessage(final String message, final String title, final Context applicationContext, final Class<?> activityClass) {
		
		// When in the foreground, a dialog is shown on the current activity. This needs a current
		// activity to be set, otherwise it throws a NullPointerException.
		if (isApplicationInForeground()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
			builder.setMessage(message);
			builder.setTitle(title);
			
			int okButtonTitleResId = ResourcesUtil.getResId(getCurrentActivity().getApplicationContext(), "Global_Alert_OKButton_Title", ResourcesUtil.Type.STRING);
			builder.setNeutralButton(okButtonTitleResId, null);
			
			builder.setCancelable(true);
			
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		} else {
			Intent notificationIntent = new Intent(applicationContext, activityClass);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("message", message);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the "message"
			// extra is replaced by the newest message.
			PendingIntent pIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The channel id must match the one registered in registerDefaultNotificationChannel,
			// or the notification is not shown on API 26 and later.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, AbstractCpgManager.DEFAULT_NOTIFICATION_CHANNEL_ID);
			builder.setTicker(message);
			
			String contentTitle = applicationContext.getResources().getString(ResourcesUtil.getResId(applicationContext, "app_name", ResourcesUtil.Type.STRING));
			builder.setContentTitle(contentTitle);
			builder.setContentText(message);

			builder.setSmallIcon(NotificationIconSupport.getNotificationIcon(applicationContext));
			builder.setColor(NotificationIconSupport.getHighlightColor(applicationContext));

			builder.setContentIntent(pIntent);
			builder.setAutoCancel(true);
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			Notification notification = builder.build();
			NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 0 is fixed, so each new message replaces the previous notification instead of
			// stacking.
			notificationManager.notify(0, notification);

		}
	}

	public int getApplicationVersion() {
		Context context = getApplicationContext();
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Getting our own package should not fail; if it does, the error becomes an unchecked
			// exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public void deleteUnnecessaryData() {
		// removes the obsolete .library file in background
		String libraryFilePath = getFilesDirPath() + "/.library";
		final File libraryFile = new File(libraryFilePath);
		
		// The file is deleted off the main thread. A missing file simply gives false, and nothing
		// is logged.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean deleted = libraryFile.delete();
				if (deleted) {
					logger.debug("Delete unnecessary data finished.");
				}
			}
		}).start();
	}
	
	/**
	 * Return available application storage
	 * @return storage
	 */
	public String getApplicationCacheDirPath(){
		// Chosen once per process. External storage is used when it is mounted, otherwise internal
		// cache is used, and the choice is not revisited if the mount state changes later.
		if (tempDirPath == null) {
		    File cacheDirFile = getApplicationContext().getExternalCacheDir();
            if(cacheDirFile != null && isExternalStorageWritable()){
                tempDirPath = cacheDirFile.getAbsolutePath();
            } else {
                tempDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
            }
            File tempDirFile = new File(tempDirPath);
            tempDirFile.mkdirs();
        }
		return tempDirPath;
	}

	public String getInternalFilesDirPath() {
		String path = null;

		final Context context = getApplicationContext();

		if (context != null) {
			final File dir = context.getFilesDir();
			dir.mkdirs();

			path = dir.getAbsolutePath();
		}

		return path;
	}
	
	public String getFilesDirPath(){
		if (filesDirPath == null) {
		    File filesDirFile = getApplicationContext().getExternalFilesDir(null);
            // The same external-or-internal choice as the cache path. The publications and
            // previews directories are built on this result, so they follow wherever it points.
            if(filesDirFile != null && isExternalStorageWritable()){
                filesDirPath = filesDirFile.getAbsolutePath();
            } else {
                filesDirPath = getApplicationContext().getFilesDir().getAbsolutePath();
            }
            File dirFile = new File(filesDirPath);
            dirFile.mkdirs();
		}
		return filesDirPath;
	}
	
	public String getPublicationsDirPath(){
		if (publicationsDirPath == null) {
			publicationsDirPath = getFilesDirPath() + "/.publications";
			File pubDir = new File(publicationsDirPath);
			pubDir.mkdirs();
		}
		return publicationsDirPath;
	}
	
    public String getPreviewsDirPath(){
        if (previewsDirPath == null) {
            previewsDirPath = getFilesDirPath() + "/.previews";
            File pubDir = new File(previewsDirPath);
            pubDir.mkdirs();
        }
        return previewsDirPath;
    }

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
}
