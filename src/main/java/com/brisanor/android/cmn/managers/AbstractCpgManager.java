/*
 * Supplies entity objects on request, creating each through a constructor that takes this provider
 * and caching it by the requested class. It also lazily opens private shared preferences and
 * builds the migration manager from them. onCreate must run first, because the preferences and
 * notification channel code read the stored context.
 */
package com.brisanor.android.cmn.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.brisanor.android.cmn.interfaces.IAbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.RegisterForGCMNotificationsNetworkRequest;

import java.util.HashMap;

public abstract class AbstractCpgManager implements IAbstractEntityProvider {
	
	private static final String PREFERENCES_NAME = "ApplicationPreferences";
	
	/**
	 * Keyed by the class the caller asked for; findEntity can also match an entry whose direct
	 * superclass is the requested class.
	 */
	private HashMap<Class<?>, IAbstractEntity> entities = new HashMap<Class<?>, IAbstractEntity>(); 
	private SharedPreferences mPrefs;
	private ApplicationTypeMigrationManager mApplicationTypeMigrationManager;
	private Context mContext;
	
	/** Id of the default notification channel used on Android O and later */
	public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default_channel_id";
	
	public AbstractCpgManager() { }
	
	public Context getApplicationContext() {
		return mContext;
	}
	
	@Override
	public SharedPreferences getSharedPreferences() {
		// The context is null until onCreate has run, so calling this earlier throws a
		// NullPointerException.
		if (mPrefs == null) {
			mPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
		
		return mPrefs;
	}
	
	/**
	 * Builds specific for each theme type {@link ApplicationTypeMigrationManager} object. Usually this cannot be done in
	 * constructor, since there could be different implementation of {@link ApplicationTypeMigrationManager} for each type
	 * of theme
	 * @return specific {@link ApplicationTypeMigrationManager} object
	 */
	protected abstract ApplicationTypeMigrationManager instantiateApplicationTypeManager(SharedPreferences preferences);
	
	/**
	 * Built once and cached. The ApplicationTypeMigrationManager constructor runs performMigration
	 * right away, so migration happens on the first call only.
	 */
	protected ApplicationTypeMigrationManager runApplicationTypeMigration() {
		if (mApplicationTypeMigrationManager == null) {
			mApplicationTypeMigrationManager = instantiateApplicationTypeManager(getSharedPreferences());
		}
		
		return mApplicationTypeMigrationManager;
	}
	
	public void onCreate(Context context) {
		this.mContext = context;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends IAbstractEntity> T getEntity(Class<T> clazz) {
		T entity = findEntity(clazz);
		if (entity == null) {
			entity = populateEntity(clazz);
			if (entity != null) {
				// A failed construction returns null and is not cached, so the next request tries
				// reflection again.
				entities.put(clazz, entity);
			}
		}
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	private <T extends IAbstractEntity> T findEntity(Class<T> clazz) {
		// Exact-class lookup comes first. The fallback checks one superclass level only: asking
		// for Base finds a stored Sub extends Base. If several entries match, the last one
		// iterated wins.
		T out = (T) entities.get(clazz); // caution: extends T
		
		if (out == null) {
			for (IAbstractEntity entry : entities.values()) {
				if (clazz == entry.getClass().getSuperclass()) {
					out = (T) entry; // caution: extends T
				}
			}
		}
		return out;
	}
	
	private <T extends IAbstractEntity> T populateEntity(Class<T> clazz) {
		T out = null;
		Class<?>[] args = { IAbstractEntityProvider.class };
		try {
			// Needs a constructor declared with exactly one IAbstractEntityProvider parameter. Any
			// failure, such as no such constructor, an abstract class or a thrown exception, is
			// printed and gives null.
			out = clazz.getDeclaredConstructor(args).newInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	protected void sendRegistrationTokenToBackend(String token) {
		RegisterForGCMNotificationsNetworkRequest request = new RegisterForGCMNotificationsNetworkRequest(token);
		request.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
			
			@Override
			public void onSuccess(Object result) {

			}
			
			@Override
			public void onError(Exception error) {

			}
		});
	}
	
	protected void registerDefaultNotificationChannel() {
		if (mContext == null) {
			Log.w("AbstractCpgManager", "Cannot register default notification channel, because context is null");
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// NotificationChannel exists only from API 26, so on older devices no channel is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Notifications";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			
			NotificationChannel notificationChannel = new NotificationChannel(AbstractCpgManager.DEFAULT_NOTIFICATION_CHANNEL_ID, name, importance);
			notificationChannel.enableLights(true);
			// Off and on durations in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
			notificationChannel.setVibrationPattern(new long[]{ 0, 1000, 500, 1000});
			
			notificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
}
