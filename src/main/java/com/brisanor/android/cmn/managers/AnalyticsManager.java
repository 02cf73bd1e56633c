package com.brisanor.android.cmn.managers;

import android.content.Context;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends each logged event both to Flurry and to Google Analytics. Subclasses supply the keys and
 * the library calls, with trackers passed around as Object.
 */
abstract public class AnalyticsManager extends AbstractEntity {
	
	/** Analytics event name values */
	public static String EVENT_NAME             = "EventName";
	public static String EVENT_NAME_PAGE_VIEW   = "PageView";
	public static String EVENT_NAME_ISSUE_VIEW  = "IssueView";
	public static String EVENT_NAME_IMAGE_GALLERY_VIEW = "ImageGalleryView";
	public static String EVENT_NAME_IMAGE_SEQUENCE_VIEW = "ImageSequenceView";
	public static String EVENT_NAME_VIDEO_PLAY	= "VideoPlay";
	public static String EVENT_NAME_SOUND_PLAY	= "SoundPlay";
	public static String EVENT_NAME_LINK_INVOKED	= "LinkInvoked";
	public static String EVENT_NAME_ISSUE_DOWNLOAD = "IssueDownload";
	public static String EVENT_NAME_PREVIEW_PAGES_VIEW = "PreviewPagesView";
	public static String EVENT_NAME_ISSUE_PURCHASE     = "IssuePurchase"; 
	public static String EVENT_NAME_SUBSCRIPTION_PURCHASE = "SubscriptionPurchase";
	public static String EVENT_NAME_SOCIAL_SHARING		= "SocialSharing";
	
	
	/** Analytics event extended parameters keys */
	public static String KEY_ISSUE_TITLE = "issue-title";
	public static String KEY_ID			 = "id";
	public static String KEY_PAGE_INDEX	 = "page_index";
	public static String KEY_FULLSCREEN  = "fullscreen";

	private String mFlurryKey;
	private boolean mWasFlurryAgentInitialized;
	private Context mContext;
	
	/**
	 * Current screen - set when onStartActivity is called
	 */
	private Context mCurrentScreen;
	
	protected Context getContext() {
		return mContext;
	}
	
	public AnalyticsManager(IAbstractEntityProvider entityProvider) {
		super(entityProvider);
	}
	
	/**
	 * Gets Flurry analytics library key. Should be redeclared in application-specific AnalyticsManager. 
	 * @return Flurry key
	 */
	abstract protected String provideFlurryKey();
	
	protected String getFlurryKey() {
		// A null key means Flurry is disabled. In that case provideFlurryKey is called again on
		// every access, because null is never cached.
		if (mFlurryKey == null) {
			mFlurryKey = provideFlurryKey();
		}
		return mFlurryKey;
	}

	/**
	 * Method used to register tracker and send view
	 * @param context to get tracker from
	 */
	public abstract void sendGoogleAnalyticsScreenView(Context context);

	/** Tracking categories */
	private static class GoogleAnalyticsContract {
	    
	    public static class Category {
	        private static String PURCHASES = "purchases";
	    }
	    
	    /** Tracking action values */
	    public static class Action {
	        public static String PREVIEW = "preview";
	        public static String DOWNLOAD = "download";
	        public static String READ = "read";
	        public static String GALLERY_VIEW = "gallery_view";
	        public static String VIDEO_PLAY = "video_play";
	        public static String SOUND_PLAY = "sound_play";
	        public static String IMAGE_SEQUENCE_MOVE = "image_sequence_move";
	        public static String HYPERLINK_TAP = "hyperlink_tap";
	        public static String PAGELINK_TAP = "pagelink_tap";
	        public static String SOCIAL_SHARING = "social_sharing";
	        public static String SUBSCRIPTIONS = "subsriptions";
	        public static String ISSUE_PURCHASE = "issue_purchase";
	    }
	}   
	
	private String getScreenName(Context context) {
		String screenName = "Unknown";
		
		if (context != null) {
			// All ReaderActivity instances and subclasses share the single screen name "Reader".
			// Other screens report their simple class name.
			if (context instanceof ReaderActivity) {
				screenName = "Reader";
			} else {
				screenName = context.getClass().getSimpleName();
			}
		}
		
		return screenName;
	}
	
    /**
     * Initializes Flurry agent once, only if Flurry key is declared
     */
    private void initFlurryAgentIfNeeded(Context context) {
    	// The flag is set only after a successful init with a non-null key, so a later non-null
    	// key can still trigger initialization.
    	if (!mWasFlurryAgentInitialized && getFlurryKey() !=  null) {
    		flurryAgentInit(context, getFlurryKey());    		
    		mWasFlurryAgentInitialized = true;
    	}
    }
	
    /** Cached Google Analytics tracker */
    private Object tracker;
    
    /**
     * Gets google analytics tracker instance, initialize tracker if needed 
     * @return tracker instance
     */

    protected Object getGoogleAnalyticsTracker(Context context) {
        // The tracker is created once. A missing or empty GA key, or an exception from
        // provideGAKey, returns null and leaves the tracker uncreated, so creation is retried on
        // the next call.
        if (tracker == null && context != null) {
            String gaTrackingId;
			try {
				gaTrackingId = provideGAKey();
			} catch (Exception e) {
				return null;
			}

            if (gaTrackingId == null || gaTrackingId.length() <= 0) {
                return null;
            }

            Object googleAnalytics = provideGoogleAnalytics(context);
            tracker = provideNewGoogleAnalyticsTracker(googleAnalytics, gaTrackingId);

            // 300 is the dispatch timeout in seconds.
            setGoogleAnalyticsTrackerTimeout(tracker, 300);
            setGoogleAnalyticsExceptionReporting(tracker, true);
        }
				
		// The screen name is refreshed on every call, so an event sent after onStartActivity is
		// attributed to the latest started screen.
		if (mCurrentScreen != null) {			
			setGoogleAnalyticsScreenName(tracker, getScreenName(mCurrentScreen));
		}

        return tracker;
    }

    /**
     * Returns key identifier for Google Analytics. Returned value should be implemented in app specific implementation of AnalyticsManager.
     * @see AnalyticsManager#getGoogleAnalyticsTracker(Context)
     * @return Google Analytics key identifier
     */
    abstract protected String provideGAKey();

    /**
     * Gets application google analytics instance
     * @param context - will be used to get {@link com.google.android.gms.analytics.GoogleAnalytics} object. See
     * {@link com.google.android.gms.analytics.GoogleAnalytics#getInstance(android.content.Context)}
     * @return google analytics instance
     */
    abstract protected Object provideGoogleAnalytics(Context context);

    /**
     * Returns maybe implementation specific tracker instance, based on {@link com.google.android.gms.analytics.Tracker}. See
     * {@link AnalyticsManager#getGoogleAnalyticsTracker} method.
     * @param googleAnalytics - instance of GoogleAnalytics object
     * @param gaTrackingId - google analytics tracking identifier
     * @return
     */
    abstract protected Object provideNewGoogleAnalyticsTracker(Object googleAnalytics, String gaTrackingId);

    /**
     * Sets google analytics exception reporting enabled for tracker
     * @param tracker instance of Tracker object return by {@link AnalyticsManager#getGoogleAnalyticsTracker(Context)}
     * @param setEnabled true if you want to enable exception reporting
     */
	abstract protected void setGoogleAnalyticsExceptionReporting(Object tracker, boolean setEnabled);

	/**
	 * Sets the timeout for dispatching any pending hits.
     * @param dispatchTimeoutInSeconds timeout dispatch value in seconds
	 */
	abstract protected void setGoogleAnalyticsTrackerTimeout(Object tracker, int dispatchTimeoutInSeconds);

	/**
	 * Set the screen name for the current tracker. This should be called by the {@link com.google.android.gms.analytics.Tracker} object.
	 * @param tracker object
	 * @param screenName current screen name
	 */
	abstract protected void setGoogleAnalyticsScreenName(Object tracker, String screenName);
    
    /**
     * Track an event in google analytics
     * @param params parameters for an event
     */
    private void sendGoogleAnalyticsEvent(Map<String, String> params) {
        // Events are dropped until onStartActivity or onStopActivity has supplied a context, or
        // when no tracker can be built.
        if (mContext != null && getGoogleAnalyticsTracker(mContext) != null) {
        	googleAnalyticsTrackerSend(getGoogleAnalyticsTracker(mContext), params);
        }
    }

	/**
	 * Sends event to tracker
	 * @param tracker Tracker object to send event to
	 * @param params map of event data
	 */
	abstract protected void googleAnalyticsTrackerSend(Object tracker, Map<String, String> params);

	/**
	 * Builds implementation specific builder used for parameters creation, for uses with {@link AnalyticsManager#makeParams}
	 * @param category Event category
	 * @param action Event action
	 * @param label Event label
	 */
	abstract protected Object makeBuilder(String category, String action, String label);

	/**
	 * Builds map of parameters used for sending event to Google Analytics. Implementation specific
	 * @param category Event category
	 * @param action Event action
	 * @param label Event label
	 * @return Map of parameters
	 */
	abstract protected Map<String, String> makeParams(String category, String action, String label);

	abstract protected Map<String, String> makeParams(String category, String action, String label, long value);
    
	abstract protected void flurryAgentInit(Context context, String flurryKey);

	abstract protected void flurryAgentStartSession(Context context);

	abstract protected void flurryAgentEndSession(Context context);

	abstract protected void flurryAgentLogEvent(String eventName, Map<String, String> params);

	abstract protected boolean isFlurryAgentSessionActive();

    /**
     * Method should be fired after activity started
     */
    public void onStartActivity(Context context) { 
    	// Stores the latest started context; getGoogleAnalyticsTracker uses it for the screen
    	// name.
    	mContext = context;
		mCurrentScreen = context;
    	
    	// Init must precede starting the session; both steps are skipped when no Flurry key
    	// exists.
    	initFlurryAgentIfNeeded(context);
    	
    	if (getFlurryKey() !=  null) {
    		flurryAgentStartSession(context);
    	}
		
		sendGoogleAnalyticsScreenView(context);
    }
    
    /**
     * Method should be fired after activity stopped
     */
    public void onStopActivity(Context context) { 
    	mContext = context;    	
    	// Only an active session is ended, so calling this after the session is already closed
    	// sends no second end.
    	if (getFlurryKey() !=  null && isFlurryAgentSessionActive()) { 
    		flurryAgentEndSession(context);
    	} 
    }
    
    /**
     * User entered into the page
     * @param id of the issue
     * @param issueTitle title of the issue
     * @param pageIndex index of the page
     * @param orientation of the device
     */
    public void logPageView(String id, String issueTitle, int pageIndex, String orientation) {
    	Map<String, String> params = new HashMap<String, String>();
    	
    	params.put(KEY_ID, id);
    	params.put(KEY_ISSUE_TITLE, issueTitle);
    	params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
    	params.put("device-orientation", orientation);
    	
    	flurryAgentLogEvent(EVENT_NAME_ISSUE_VIEW, params);
        // The GA category is the issue id and the label joins the title and page, e.g. title
        // "Spring" on page 3 gives "Spring | page 3".
        sendGoogleAnalyticsEvent(makeParams(id, GoogleAnalyticsContract.Action.READ, issueTitle + " | page " + pageIndex));
    }

    /** 
     * User has viewed an image gallery and (implicitly) went back to reader
     * @param id of the issue
     * @param pageIndex index of the page
     * @param galleryTitle title of the image gallery
     * @param fullscreen if image gallery was viewed in fullscreen
     */
    public void logImageGalleryView(String id, String issueTitle, int pageIndex, String galleryTitle, boolean fullscreen) {
    	// Flurry receives the fullscreen flag as the strings "yes" or "no".
    	String fullscreenValue;
    	if (fullscreen) {
    		fullscreenValue = "yes";
    	} else {
    		fullscreenValue = "no";
    	}
    	
    	Map<String, String> params = new HashMap<String, String>();
    
    	params.put(KEY_ID, id);
    	params.put(KEY_ISSUE_TITLE, issueTitle);
    	params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
    	params.put("image-gallery-title", galleryTitle);
    	params.put(KEY_FULLSCREEN, fullscreenValue);
    	
    	flurryAgentLogEvent(EVENT_NAME_IMAGE_GALLERY_VIEW, params);
        sendGoogleAnalyticsEvent(makeParams(id, GoogleAnalyticsContract.Action.GALLERY_VIEW, galleryTitle + " | page " + pageIndex));
    }
    
    /** 
     * User has viewed and swiped image sequence
     * @param id of the issue
     * @param pageIndex index of the page
     * @param sequenceTitle title of the image sequence
     * @param fullscreen if image sequence was viewed in fullscreen
     */
    public void logImageSequenceView(String id, String issueTitle, int pageIndex, String sequenceTitle, boolean fullscreen) {
    	String fullscreenValue;
    	if (fullscreen) {
    		fullscreenValue = "yes";
    	} else {
    		fullscreenValue = "no";
    	}
    	
    	Map<String, String> params = new HashMap<String, String>();
    
    	params.put(KEY_ID, id);
    	params.put(KEY_ISSUE_TITLE, issueTitle);
    	params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
    	params.put("image-sequence-title", sequenceTitle);
    	params.put(KEY_FULLSCREEN, fullscreenValue);
    	
    	flurryAgentLogEvent(EVENT_NAME_IMAGE_SEQUENCE_VIEW, params);
        sendGoogleAnalyticsEvent(makeParams(id, GoogleAnalyticsContract.Action.IMAGE_SEQUENCE_MOVE, sequenceTitle + " | page " + pageIndex));
    }
    
    /** 
     * User has tapped on a link
     * @param id of the issue
     * @param pageIndex index of the page
     * @param title of the link
     */
    public void logLinkInvocation(String id, String issueTitle, int pageIndex, String title) {
    	Map<String, String> params = new HashMap<String, String>();
    	
    	params.put(KEY_ID, id);
    	params.put(KEY_ISSUE_TITLE, issueTitle);
    	params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
    	params.put("link-title", title);
    	
    	flurryAgentLogEvent(EVENT_NAME_LINK_INVOKED, params);
        sendGoogleAnalyticsEvent(makeParams(id, GoogleAnalyticsContract.Action.HYPERLINK_TAP, title + " | page " + pageIndex));
    }

    /** 
     * User has viewed or swiped video gallery widget
     * @param id of the issue
     * @param pageIndex index of the page
     * @param videoTitle title of the played video
     */
    public void logVideoPlay(String id, String issueTitle, int pageIndex, String videoTitle) {
    	Map<String, String> params = new HashMap<String, String>();
    	
    	params.put(KEY_ID, id);
    	params.put(KEY_ISSUE_TITLE, issueTitle);
    	params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
    	params.put("video-title", videoTitle);

    	flurryAgentLogEvent(EVENT_NAME_VIDEO_PLAY, params);
        sendGoogleAnalyticsEvent(makeParams(id, GoogleAnalyticsContract.Action.VIDEO_PLAY, videoTitle + " | page " + pageIndex));
    }

    /** 
     * User has viewed and swiped sound gallery widget
     * @param id of the issue
     * @param pageIndex index of the page
     * @param soundTitle title of the played sound
     */
    public void logSoundPlay(String id, String issueTitle, int pageIndex, String soundTitle) {
    	Map<String, String> params = new HashMap<String, String>();
    	
    	params.put(KEY_ID, id);
    	params.put(KEY_ISSUE_TITLE, issueTitle);
    	params.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
    	params.put("sound-title", soundTitle);

    	flurryAgentLogEvent(EVENT_NAME_SOUND_PLAY, params);
        sendGoogleAnalyticsEvent(makeParams(id, GoogleAnalyticsContract.Action.SOUND_PLAY, soundTitle + " | page " + pageIndex));
    }
    
    /** 
     * User shared something with social services
     * @param id of the issue
     * @param serviceType type of the social service with which something was shared
     */
    public void logSocialSharing(String id, String issueTitle, String serviceType) {
    	Map<String, String> params = new HashMap<String, String>();
    	
    	params.put(KEY_ID, id);
    	params.put(KEY_ISSUE_TITLE, issueTitle);
    	params.put("service-type", serviceType);
    	
    	flurryAgentLogEvent(EVENT_NAME_SOCIAL_SHARING, params);
        // No page index exists here, so the GA label is just the service type.
        sendGoogleAnalyticsEvent(makeParams(id, GoogleAnalyticsContract.Action.SOCIAL_SHARING, serviceType));
    }
    
}
