/*
 * Supplies the Flurry and Google Analytics specifics that the AnalyticsManager base class calls
 * through untyped hooks: key lookup, agent sessions, tracker creation and event hit building. Keys
 * come first from an application configuration held by the ConfigurationStore and otherwise from
 * string resources. Trackers reach these hooks as Object, so each tracker hook checks for a
 * Tracker instance and quietly ignores anything else. The public log methods at the end send each
 * library event twice: once as a Flurry event with a parameter map, and once as a GA event whose
 * category, action and label are built here.
 */
package com.brisanor.android.lcmn.managers;

import android.content.Context;

import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.AnalyticsManager;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is Library specific so is located in Library
 *
 */

public class LibraryAnalyticsManager extends AnalyticsManager {


    /**
     * The entity provider is passed to the base class unchanged.
     */
    public LibraryAnalyticsManager(IAbstractEntityProvider abstractEntityProvider) {
        super(abstractEntityProvider);
    }

    @Override
    protected String provideFlurryKey() {
        //First try from Configuration, second from resources
        ApplicationConfiguration configuration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();

        String flurryKey;

        if (configuration != null && configuration.getFlurryKey() != null && configuration.getFlurryKey().length() > 0) {
            flurryKey = configuration.getFlurryKey();
        } else if (getContext() != null) {
            // Only a String value from the flurryKey resource is used; a missing resource or
            // another type gives null.
            Object flurryKeyFromRes = ResourcesUtil.getResource(getContext(), "flurryKey", ResourcesUtil.Type.STRING);
            if (flurryKeyFromRes != null && flurryKeyFromRes instanceof String) {
                flurryKey = String.valueOf(flurryKeyFromRes);
            } else {
                flurryKey = null;
            }
        } else {
            flurryKey = null;
        }

        // An empty key, such as an empty flurryKey string resource, becomes null, so callers only
        // need a null check.
        if (flurryKey == null || flurryKey.length() <= 0) {
            // should be null here
            flurryKey = null;
        }

        return flurryKey;
    }

    @Override
    protected String provideGAKey() {
        //First try from Configuration, second from resources
        ApplicationConfiguration configuration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        String gaKey;
        if (configuration != null && configuration.getGaKey() != null && configuration.getGaKey().length() > 0) {
            gaKey = configuration.getGaKey();
        } else if (getContext() != null) {
            // Unlike the Flurry lookup, there is no final empty check here, so an empty
            // ga_trackingId resource comes back as an empty string, and
            // provideNewGoogleAnalyticsTracker then returns no tracker for it.
            Object gaKeyFromRes = ResourcesUtil.getResource(getContext(), "ga_trackingId", ResourcesUtil.Type.STRING);
            if (gaKeyFromRes != null && gaKeyFromRes instanceof String) {
                gaKey = String.valueOf(gaKeyFromRes);
            } else {
                gaKey = null;
            }

        } else {
            gaKey = null;
        }

        return gaKey;
    }

    @Override
    protected void flurryAgentInit(Context context, String flurryKey) {
        FlurryAgent.init(context, flurryKey);
    }

    @Override
    protected Object provideGoogleAnalytics(Context context) {
        // Passing the application context keeps the Google Analytics singleton from holding an
        // Activity.
        return GoogleAnalytics.getInstance(context.getApplicationContext());
    }

    @Override
    protected Object provideNewGoogleAnalyticsTracker(Object googleAnalytics, String gaTrackingId) {
        Tracker tracker = null;
        // A null or empty tracking ID, or an object that is not GoogleAnalytics, yields a null
        // tracker.
        if (gaTrackingId != null && gaTrackingId.length() > 0) {
            if (googleAnalytics != null && googleAnalytics instanceof GoogleAnalytics) {
                GoogleAnalytics ga = (GoogleAnalytics) googleAnalytics;
                if (ga != null) {
                    tracker = ga.newTracker(gaTrackingId);
                }
            }
        }

        return tracker;
    }

    @Override
    protected void setGoogleAnalyticsTrackerTimeout(Object googleAnalyticsTracker, int timeout) {
        // Tracker hooks take Object; a null or non-Tracker value is ignored silently.
        if (googleAnalyticsTracker != null && googleAnalyticsTracker instanceof Tracker) {
            ((Tracker) googleAnalyticsTracker).setSessionTimeout(timeout);
        }
    }

    @Override
    protected void setGoogleAnalyticsExceptionReporting(Object googleAnalyticsTracker, boolean report) {
        // Exception reporting is toggled on the tracker itself, behind the same type guard.
        if (googleAnalyticsTracker != null && googleAnalyticsTracker instanceof Tracker) {
            ((Tracker) googleAnalyticsTracker).enableExceptionReporting(report);
        }
    }

    @Override
    protected void setGoogleAnalyticsScreenName(Object googleAnalyticsTracker, String screenName) {
        if (googleAnalyticsTracker != null && googleAnalyticsTracker instanceof Tracker) {
            ((Tracker) googleAnalyticsTracker).setScreenName(screenName);
        }
    }

    @Override
    protected void flurryAgentStartSession(Context context) {
        // Session start and end are passed straight to FlurryAgent with the caller's context.
        FlurryAgent.onStartSession(context);
    }

    @Override
    protected void flurryAgentEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    protected boolean isFlurryAgentSessionActive() {
        return FlurryAgent.isSessionActive();
    }

    @Override
    protected void flurryAgentLogEvent(String eventName, Map<String, String> params) {
        // Without a Flurry key the event is dropped here, while the log methods still go on to
        // send their GA hit.
        if (getFlurryKey() != null) {
            FlurryAgent.logEvent(eventName, params);
        }
    }

    @Override
    protected void googleAnalyticsTrackerSend(Object googleAnalyticsTracker, Map<String, String> params) {
        // The params map is the one built by makeParams.
        if (googleAnalyticsTracker != null && googleAnalyticsTracker instanceof Tracker) {
            ((Tracker) googleAnalyticsTracker).send(params);
        }
    }

    @Override
    protected Map<String, String> makeParams(String category, String action, String label) {
        // Relies on makeBuilder returning a HitBuilders.EventBuilder; an override returning
        // another type would fail this cast.
        HitBuilders.EventBuilder builder = (HitBuilders.EventBuilder) makeBuilder(category, action, label);
        return builder.build();
    }

    @Override
    protected Map<String, String> makeParams(String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = (HitBuilders.EventBuilder) makeBuilder(category, action, label);
        // Builds the same hit as the three-argument form plus a numeric event value.
        builder.setValue(value);
        return builder.build();
    }

    @Override
    protected Object makeBuilder(String category, String action, String label) {
        // Each call builds a fresh EventBuilder, so hits share no state.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);

        return builder;
    }

    @Override
    public void sendGoogleAnalyticsScreenView(Context context) {
        // The tracker comes from the base class; a screen view hit carries whatever screen name
        // was last set on it through setGoogleAnalyticsScreenName.
        Object t = getGoogleAnalyticsTracker(context);
        if (t != null && t instanceof Tracker) {
            Tracker tracker = (Tracker) t;
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Specific contracts for this manager
     */
    private static class GoogleAnalyticsContract {
        /**
         * PURCHASES is private but still readable from the outer class, which uses it as the GA
         * category for both purchase events.
         */
        public static class Category {
            private static String PURCHASES = "purchases";
        }

        public static class Action {

            /**
             * Action values go to GA exactly as written, so editing a string changes the recorded
             * action.
             */
            public static String PREVIEW = "preview";
            public static String DOWNLOAD = "download";
            public static String READ = "read";
            public static String SUBSCRIPTIONS = "subsriptions";
            public static String ISSUE_PURCHASE = "issue_purchase";

        }
    }

    /**
     * Convenience methods for Library analytics reporting
     */



    /**
     * Logs page view start on Preview
     *
     * @param productIdentifier issues product identifier
     * @param issueTitle        title (formatted) try to send to have some human understandable data.
     */

    public void logPreviewPageViewStart(String productIdentifier, String issueTitle) {
        //Send Flurry event
        Map<String, String> flurryParams = new HashMap<>();
        // KEY_ID, KEY_ISSUE_TITLE and the EVENT_NAME constants come from the base class.
        flurryParams.put(KEY_ID, productIdentifier);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        // The GA hit that follows uses the product identifier itself as the category, with action
        // preview and the title as the label.
        flurryAgentLogEvent(EVENT_NAME_PREVIEW_PAGES_VIEW, flurryParams);

        //Send GA event
        googleAnalyticsTrackerSend(getGoogleAnalyticsTracker(getContext()),
                makeParams(productIdentifier, LibraryAnalyticsManager.GoogleAnalyticsContract.Action.PREVIEW, issueTitle));
    }

    /**
     * Logs issue purchases event
     *
     * @param productIdentifier issues product identifier
     * @param issueTitle        title (formatted) try to send to have some human understandable data.
     * @param price             price we send to the servers
     */
    public void logIssuePurchases(String productIdentifier, String issueTitle, Price price) {

        //Send Flurry event
        Map<String, String> flurryParams = new HashMap<>();
        // Flurry gets the same ID and title parameters as the preview event, under the issue
        // purchase event name.
        flurryParams.put(KEY_ID, productIdentifier);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryAgentLogEvent(EVENT_NAME_ISSUE_PURCHASE, flurryParams);

        //Send GA event
        String gaLabel = null;
        // The label is set only when there is a non-empty price; for example, title Spring and
        // price 2.99 give Spring|2.99, and otherwise the label is null.
        if (price != null && price.getValue() != null && price.getValue().length() > 0) {
            gaLabel = issueTitle + "|" + price.getValue();
        }
        // Category purchases and action issue_purchase group this hit with subscription purchases
        // under one category.
        googleAnalyticsTrackerSend(getGoogleAnalyticsTracker(getContext()),
                makeParams(LibraryAnalyticsManager.GoogleAnalyticsContract.Category.PURCHASES, LibraryAnalyticsManager.GoogleAnalyticsContract.Action.ISSUE_PURCHASE, gaLabel));
    }

    /**
     * Logs Subscription purchase event
     *
     * @param subscriptionName subscription type
     * @param price            price we send to the servers
     */
    public void logSubscriptionPurchase(String subscriptionName, String subscriptionEvenName, Price price) {
        //Send Flurry event
        Map<String, String> flurryParams = new HashMap<>();
        // Flurry gets only the subscription name; subscriptionEvenName is used for the GA label
        // alone.
        flurryParams.put("subscription-type", subscriptionName);
        flurryAgentLogEvent(EVENT_NAME_SUBSCRIPTION_PURCHASE, flurryParams);

        //Send GA event
        // GA label combines the subscription type and the price into one string
        String gaLabel = null;
        if (subscriptionEvenName != null && subscriptionEvenName.length() > 0) {
            gaLabel = subscriptionEvenName;
        }
        // Examples: name Monthly and price 4.99 give Monthly 4.99; no name gives 4.99; no price
        // gives Monthly; neither gives a null label.
        if (price != null && price.getValue() != null && price.getValue().length() > 0) {
            if (gaLabel != null) {
                gaLabel = gaLabel + " " + price.getValue();
            } else {
                gaLabel = price.getValue();
            }
        }

        googleAnalyticsTrackerSend(getGoogleAnalyticsTracker(getContext()),
                makeParams(LibraryAnalyticsManager.GoogleAnalyticsContract.Category.PURCHASES, LibraryAnalyticsManager.GoogleAnalyticsContract.Action.SUBSCRIPTIONS, gaLabel));
    }

    /**
     * Logs issue download
     *
     * @param productIdentifier issues product identifier
     * @param issueTitle        title (formatted) try to send to have some human understandable data.
     * @param state             Download state
     * @param purchaseModel   purchase model of the issue
     */
    public void logPublicationDownload(String productIdentifier, String issueTitle,PublicationDownloadState state, String purchaseModel) {

        // States other than FINISHED, CANCELED and ERROR, including null, are reported as Unknown.
        String stateString = "Unknown";
        if(state == PublicationDownloadState.FINISHED){
            stateString = "Successfull";
        } else if(state == PublicationDownloadState.CANCELED){
            stateString = "Canceled";
        } else if(state == PublicationDownloadState.ERROR){
            stateString = "Failed";
        }

        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put(KEY_ID, productIdentifier);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryParams.put("state",stateString);
        // A null purchase model is sent as a dash, so the parameter is always present.
        if(purchaseModel != null) {
            flurryParams.put("purchase-model", purchaseModel);
        } else {
            flurryParams.put("purchase-model", "-");
        }
        flurryAgentLogEvent(EVENT_NAME_ISSUE_DOWNLOAD, flurryParams);

        // The GA category is the product identifier and the action is download; the label is the
        // same state string sent to Flurry.
        googleAnalyticsTrackerSend(getGoogleAnalyticsTracker(getContext()),
                makeParams(productIdentifier, LibraryAnalyticsManager.GoogleAnalyticsContract.Action.DOWNLOAD, stateString));
    }


    /**
     * Logs issue read
     *
     * @param productIdentifier issues product identifier
     * @param issueTitle        title (formatted) try to send to have some human understandable data.
     */
    public void logIssueView(String productIdentifier, String issueTitle) {

        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put(KEY_ID, productIdentifier);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryAgentLogEvent(EVENT_NAME_ISSUE_VIEW, flurryParams);

        // Mirrors the preview log: Flurry gets the ID and title, and GA gets the product
        // identifier as category, action read and the title as label.
        googleAnalyticsTrackerSend(getGoogleAnalyticsTracker(getContext()),
                makeParams(productIdentifier, LibraryAnalyticsManager.GoogleAnalyticsContract.Action.READ, issueTitle));
    }
}
