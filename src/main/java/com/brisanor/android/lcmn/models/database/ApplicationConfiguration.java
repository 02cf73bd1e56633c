/*
 * Holds the application's configuration as one persisted record and refreshes it from a JSON
 * payload. The sync base class reaches recordId, modificationDate and deletedLogical through the
 * overridden accessors. updateWithJSONObject copies each key that is present into its field and
 * leaves the fields of absent keys untouched. The subscriptionBanner key is not stored on this
 * object; its value is handed to the subscription store instead. getDao and that banner step both
 * look up shared objects through LibraryCpgManager.getInstance(), so the manager must already hold
 * those stores before either runs.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are wrapper types, so they stay null until a constructor, setter or JSON update
 * supplies them. recordId is a primitive long, so it defaults to 0 rather than null.
 */
public class ApplicationConfiguration extends BasicSyncEntity {
	/**
	 * Row key used by the DAO. It is separate from recordId, and no JSON key in
	 * updateWithJSONObject sets either of them.
	 */
	private Long id;
	private long recordId;
	private java.util.Date modificationDate;
	private Boolean deletedLogical;
	private String flurryKey;
	private String gaKey;
	private String guestUsername;
	private String guestPassword;
	private String loginActionButtonType;
	private String loginActionButtonURL;
	private Boolean tourAtFirstLaunch;
	private String resourcesZipPath;
	private String httpReferer;
	private String shareEmailBody;
	private String appStoreApplicationURL;
	private Boolean isWhitelabeled;
	private String feedbackCustomEmail;
	private Boolean feedbackEnabled;
	private Boolean coverflowEnabled;
	private String createAccountURL;
	private String infoXML;
	private String libraryBannerScript;
	private String loginServiceURL;
	private String magazinePopoutBannerScript;
	private Boolean subscriptionIntervalsEnabled;
	private Long pianoServiceId;
	private String loginTitle;

	/**
	 * Leaves every field at its default (null, or 0 for recordId); only setters or
	 * updateWithJSONObject give it content.
	 */
	public ApplicationConfiguration() {
	}

	/**
	 * Sets only the row key. Every configuration field stays null until it is filled in.
	 */
	public ApplicationConfiguration(Long id) {
		this.id = id;
	}

	/**
	 * Each argument is stored exactly as given, with no checks or defaults, so a null argument
	 * becomes a null field. Because many arguments share the same type, swapping two of them still
	 * compiles, so keep the argument order in step with the parameter list.
	 */
	public ApplicationConfiguration(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String flurryKey, String gaKey, String guestUsername, String guestPassword, String loginActionButtonType, String loginActionButtonURL, Boolean tourAtFirstLaunch, String resourcesZipPath, String httpReferer, String shareEmailBody, String appStoreApplicationURL, Boolean isWhitelabeled, String feedbackCustomEmail, Boolean feedbackEnabled, Boolean coverflowEnabled, String createAccountURL, String infoXML, String libraryBannerScript, String loginServiceURL, String magazinePopoutBannerScript, Boolean subscriptionIntervalsEnabled, Long pianoServiceId, String loginTitle) {
		this.id = id;
		this.recordId = recordId;
		this.modificationDate = modificationDate;
		this.deletedLogical = deletedLogical;
		this.flurryKey = flurryKey;
		this.gaKey = gaKey;
		this.guestUsername = guestUsername;
		this.guestPassword = guestPassword;
		this.loginActionButtonType = loginActionButtonType;
		this.loginActionButtonURL = loginActionButtonURL;
		this.tourAtFirstLaunch = tourAtFirstLaunch;
		this.resourcesZipPath = resourcesZipPath;
		this.httpReferer = httpReferer;
		this.shareEmailBody = shareEmailBody;
		this.appStoreApplicationURL = appStoreApplicationURL;
		this.isWhitelabeled = isWhitelabeled;
		this.feedbackCustomEmail = feedbackCustomEmail;
		this.feedbackEnabled = feedbackEnabled;
		this.coverflowEnabled = coverflowEnabled;
		this.createAccountURL = createAccountURL;
		this.infoXML = infoXML;
		this.libraryBannerScript = libraryBannerScript;
		this.loginServiceURL = loginServiceURL;
		this.magazinePopoutBannerScript = magazinePopoutBannerScript;
		this.subscriptionIntervalsEnabled = subscriptionIntervalsEnabled;
		this.pianoServiceId = pianoServiceId;
		this.loginTitle = loginTitle;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Overrides the sync base class contract. These four accessors are how shared sync code reads
	 * and writes the record's identity, timestamp and deletion flag.
	 */
	@Override
	public long getRecordId() {
		return recordId;
	}

	@Override
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	@Override
	public java.util.Date getModificationDate() {
		return modificationDate;
	}

	@Override
	public void setModificationDate(java.util.Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	/**
	 * Nullable. A null value is distinct from false and stays null unless a setter or constructor
	 * assigns it, since the JSON update never touches it.
	 */
	@Override
	public Boolean getDeletedLogical() {
		return deletedLogical;
	}

	@Override
	public void setDeletedLogical(Boolean deletedLogical) {
		this.deletedLogical = deletedLogical;
	}

	public String getFlurryKey() {
		return flurryKey;
	}

	public void setFlurryKey(String flurryKey) {
		this.flurryKey = flurryKey;
	}

	public String getGaKey() {
		return gaKey;
	}

	public void setGaKey(String gaKey) {
		this.gaKey = gaKey;
	}

	public String getGuestUsername() {
		return guestUsername;
	}

	public void setGuestUsername(String guestUsername) {
		this.guestUsername = guestUsername;
	}

	public String getGuestPassword() {
		return guestPassword;
	}

	public void setGuestPassword(String guestPassword) {
		this.guestPassword = guestPassword;
	}

	public String getLoginActionButtonType() {
		return loginActionButtonType;
	}

	public void setLoginActionButtonType(String loginActionButtonType) {
		this.loginActionButtonType = loginActionButtonType;
	}

	public String getLoginActionButtonURL() {
		return loginActionButtonURL;
	}

	public void setLoginActionButtonURL(String loginActionButtonURL) {
		this.loginActionButtonURL = loginActionButtonURL;
	}

	public Boolean getTourAtFirstLaunch() {
		return tourAtFirstLaunch;
	}

	public void setTourAtFirstLaunch(Boolean tourAtFirstLaunch) {
		this.tourAtFirstLaunch = tourAtFirstLaunch;
	}

	public String getResourcesZipPath() {
		return resourcesZipPath;
	}

	public void setResourcesZipPath(String resourcesZipPath) {
		this.resourcesZipPath = resourcesZipPath;
	}

	public String getHttpReferer() {
		return httpReferer;
	}

	public void setHttpReferer(String httpReferer) {
		this.httpReferer = httpReferer;
	}

	public String getShareEmailBody() {
		return shareEmailBody;
	}

	public void setShareEmailBody(String shareEmailBody) {
		this.shareEmailBody = shareEmailBody;
	}

	public String getAppStoreApplicationURL() {
		return appStoreApplicationURL;
	}

	public void setAppStoreApplicationURL(String appStoreApplicationURL) {
		this.appStoreApplicationURL = appStoreApplicationURL;
	}

	/**
	 * The field behind this getter is filled from the JSON key "whitelabeled", not
	 * "isWhitelabeled".
	 */
	public Boolean getIsWhitelabeled() {
		return isWhitelabeled;
	}

	public void setIsWhitelabeled(Boolean isWhitelabeled) {
		this.isWhitelabeled = isWhitelabeled;
	}

	public String getFeedbackCustomEmail() {
		return feedbackCustomEmail;
	}

	public void setFeedbackCustomEmail(String feedbackCustomEmail) {
		this.feedbackCustomEmail = feedbackCustomEmail;
	}

	public Boolean getFeedbackEnabled() {
		return feedbackEnabled;
	}

	public void setFeedbackEnabled(Boolean feedbackEnabled) {
		this.feedbackEnabled = feedbackEnabled;
	}

	public Boolean getCoverflowEnabled() {
		return coverflowEnabled;
	}

	public void setCoverflowEnabled(Boolean coverflowEnabled) {
		this.coverflowEnabled = coverflowEnabled;
	}

	public String getCreateAccountURL() {
		return createAccountURL;
	}

	public void setCreateAccountURL(String createAccountURL) {
		this.createAccountURL = createAccountURL;
	}

	public String getInfoXML() {
		return infoXML;
	}

	public void setInfoXML(String infoXML) {
		this.infoXML = infoXML;
	}

	public String getLibraryBannerScript() {
		return libraryBannerScript;
	}

	public void setLibraryBannerScript(String libraryBannerScript) {
		this.libraryBannerScript = libraryBannerScript;
	}

	public String getLoginServiceURL() {
		return loginServiceURL;
	}

	public void setLoginServiceURL(String loginServiceURL) {
		this.loginServiceURL = loginServiceURL;
	}

	public String getMagazinePopoutBannerScript() {
		return magazinePopoutBannerScript;
	}

	public void setMagazinePopoutBannerScript(String magazinePopoutBannerScript) {
		this.magazinePopoutBannerScript = magazinePopoutBannerScript;
	}

	public Boolean getSubscriptionIntervalsEnabled() {
		return subscriptionIntervalsEnabled;
	}

	public void setSubscriptionIntervalsEnabled(Boolean subscriptionIntervalsEnabled) {
		this.subscriptionIntervalsEnabled = subscriptionIntervalsEnabled;
	}

	public Long getPianoServiceId() {
		return pianoServiceId;
	}

	public void setPianoServiceId(Long pianoServiceId) {
		this.pianoServiceId = pianoServiceId;
	}

	public String getLoginTitle() {
		return loginTitle;
	}

	public void setLoginTitle(String loginTitle) {
		this.loginTitle = loginTitle;
	}

	/**
	 * Returns null, so this entity supplies no collection key; only the element key below names
	 * it. Both are static, so they are resolved per class rather than through an instance.
	 */
	public static String getSyncCollectionIdentifier() {
		return null;
	}
	
	/**
	 * Fixed element key for this entity.
	 */
	public static String getSyncElementIdentifier() {
		return "app";
	}
	
	/**
	 * Each block checks has() before reading, so a payload missing a key keeps the value already
	 * held. A present value that cannot be read as the requested type makes getBoolean or getLong
	 * throw JSONException. Nothing is rolled back, so fields assigned earlier in the same call
	 * keep their new values. The return value is true whenever the method completes; failure shows
	 * only as an exception.
	 */
	@Override
	public Boolean updateWithJSONObject(JSONObject json, DaoSession session) throws JSONException {
		
		// Example: the payload {"flurryKey":"k"} changes only flurryKey and leaves all other
		// fields as they were.
		if(json.has("flurryKey")){
			flurryKey = json.getString("flurryKey");
		}
		if(json.has("httpReferer")){
			httpReferer = json.getString("httpReferer");
		}
		if(json.has("shareEmailBody")){
			shareEmailBody = json.getString("shareEmailBody");
		}
		if(json.has("appStoreApplicationURL")){
			appStoreApplicationURL = json.getString("appStoreApplicationURL");
		}
		if(json.has("infoXML")){
			infoXML = json.getString("infoXML");
		}
		// Read with getBoolean, so the value must be a boolean or convertible to one, or the call
		// throws and stops the remaining updates.
		if (json.has("coverflowEnabled")) {
			coverflowEnabled = json.getBoolean("coverflowEnabled");
		}
		if (json.has("loginServiceURL")) {
			loginServiceURL = json.getString("loginServiceURL");
		}
		if (json.has("createAccountURL")) {
			createAccountURL = json.getString("createAccountURL");
		}
		if (json.has("libraryBannerScript")) {
			libraryBannerScript = json.getString("libraryBannerScript");
		}
		if (json.has("magazinePopoutBannerScript")) {
			magazinePopoutBannerScript = json.getString("magazinePopoutBannerScript");
		}
		if (json.has("subscriptionIntervalsEnabled")) {
			subscriptionIntervalsEnabled = json.getBoolean("subscriptionIntervalsEnabled");
		}
		
		if(json.has("feedbackCustomEmail")){
			feedbackCustomEmail = json.getString("feedbackCustomEmail");
		}
		
		if(json.has("feedbackEnabled")){
			feedbackEnabled = json.getBoolean("feedbackEnabled");
		}
		
		// The JSON key drops the "is" prefix that the field name carries.
		if(json.has("whitelabeled")){
			isWhitelabeled = json.getBoolean("whitelabeled");
		}
		
		if(json.has("gaKey")){
			gaKey = json.getString("gaKey");
		}
		
		// The guest credential keys use snake_case, unlike the camelCase keys elsewhere in this
		// payload.
		if(json.has("guest_username")){
			guestUsername = json.getString("guest_username");
		}
		
		if(json.has("guest_password")){
			guestPassword = json.getString("guest_password");
		}
		
		if(json.has("loginActionButtonType")){
			loginActionButtonType = json.getString("loginActionButtonType");
		}
		
		if(json.has("loginActionButtonURL")){
			loginActionButtonURL = json.getString("loginActionButtonURL");
		}
		
		if(json.has("tourAtFirstLaunch")){
			tourAtFirstLaunch = json.getBoolean("tourAtFirstLaunch");
		}
		
		if(json.has("resourcesZipPath")){
			resourcesZipPath = json.getString("resourcesZipPath");
		}
		
		// Stored as a Long. A value that cannot be read as a number throws JSONException at this
		// point, after every earlier field has already been updated.
		if(json.has("pianoServiceId")){
			pianoServiceId = json.getLong("pianoServiceId");
		}
		
		if(json.has("loginTitle")){
			loginTitle = json.getString("loginTitle");
		}
		
		// The banner value is passed on and never kept on this entity. The SubscriptionStore is
		// fetched from the manager on each call, and its call comes only after every field above
		// has been assigned.
		if(json.has("subscriptionBanner")){
			SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
			subscriptionStore.storeSubscriptionBannerImage(json.getString("subscriptionBanner"));
		}
		
		// The result does not depend on which keys were present; an empty payload also returns
		// true and changes nothing.
		return true;
	}

	/**
	 * A new lookup runs on every call: the persistent store comes from the manager, then the DAO
	 * comes from its readable session. Nothing is cached here, so the session in use is whatever
	 * the store returns at call time.
	 */
	public static ApplicationConfigurationDao getDao() {
		LibraryPersistentStore libPS = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class);
		return libPS.getReadableSession().getApplicationConfigurationDao();
	}

}
