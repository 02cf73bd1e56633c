/*
 * Turns the XML reply of an external login check into a login result and entitlements.
 * runWithCompletionHandler gets a parsed DOM Document from the data provider, and
 * parseResponseWithResponseData reads the root status and version attributes. Depending on those
 * values it fills the custom message, the redirect link, purchased publication identifiers and
 * subscription intervals. The result and any parsing error are stored in fields before the
 * caller's handler runs, so the getters only reflect a run once it has completed. Nothing in this
 * class clears the lists, so repeated runs append to them.
 */
package com.brisanor.android.lcmn.managers.authentication;

import android.annotation.SuppressLint;
import android.content.Context;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExternalAuthenticationStrategy extends AuthenticationStrategy {

    /**
     * Keys of each interval map in purchasedPrintSubscriptionIntervals, and also the attribute
     * names read from each subscription element.
     */
    public static final String NOT_VALID_BEFORE_KEY = "notValidBefore";
    public static final String NOT_VALID_AFTER_KEY = "notValidAfter";

    /**
     * Set only when the reply has no status attribute or has a version above 2. It is passed to
     * the completion handler, which otherwise receives null unless an earlier run set it.
     */
    private Error parsingError;

    private Result authenticationResult;
    /**
     * Holds the text of the first message element, or a localized string when a legacy reply has
     * status 1001.
     */
    private String customMessage;
    private String redirectURL;
    /**
     * Holds the action attribute of the first link element, or an empty string if that element has
     * no such attribute.
     */
    private String redirectURLAction;
    private List<String> purchasedPublicationIdentifiers = new ArrayList<>();
    /**
     * Each entry maps NOT_VALID_BEFORE_KEY to a start Date and NOT_VALID_AFTER_KEY to an end Date
     * that is one day past the stated last day.
     */
    private List<HashMap<String, Date>> purchasedPrintSubscriptionIntervals = new ArrayList<>();

    public Result getAuthenticationResult() {
        return this.authenticationResult;
    }

    public String getCustomMessage() {
        return this.customMessage;
    }

    public String getRedirectURL() {
        return this.redirectURL;
    }

    public String getRedirectURLAction() {
        return this.redirectURLAction;
    }

    public List<String> getPurchasedPublicationIdentifiers() {
        return this.purchasedPublicationIdentifiers;
    }

    public List<HashMap<String, Date>> getPurchasedPrintSubscriptionIntervals() {
        return this.purchasedPrintSubscriptionIntervals;
    }

    public ExternalAuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    public void runWithCompletionHandler(final CompletionHandler completion) {
        super.runWithCompletionHandler(completion);
        this.dataProvider.runWithCompletionHandler(new AuthenticationDataProvider.CompletionHandler() {
            @Override
            public void onComplete(Throwable error, Object xmlDocument) {
                if (error != null) {
                    ExternalAuthenticationStrategy.this.authenticationResult = Result.ERROR;
                    completion.onComplete(error);
                }
                else {
                    // The cast assumes the provider delivers an org.w3c.dom.Document, as a
                    // provider with an XML response serializer does; any other type throws
                    // ClassCastException here.
                    ExternalAuthenticationStrategy.this.authenticationResult = ExternalAuthenticationStrategy.this.parseResponseWithResponseData((Document) xmlDocument);
                    // On a successful parse parsingError is normally still null, so the caller
                    // sees no error.
                    completion.onComplete(ExternalAuthenticationStrategy.this.parsingError);
                }
            }
        });
    }

    private Result parseResponseWithResponseData(Document xmlDocument) {
        // status is required attribute
        String statusString = xmlDocument.getDocumentElement().getAttribute("status");
        // DOM getAttribute returns an empty string for a missing attribute, which is why the
        // length is checked. A non-numeric status throws NumberFormatException out of this method.
        if(statusString != null && statusString.length() > 0) {
            int status = Integer.parseInt(statusString);

            // version is an attribute but obsolete versions (version < 2) don't offer it
            int version = 0;
            String versionString = xmlDocument.getDocumentElement().getAttribute("version");
            if(versionString != null && versionString.length() > 0) {
                version = Integer.parseInt(versionString);
            }
            else version = 1;

            // Legacy replies carry no entitlement lists. Status 0 grants an unlimited interval,
            // status 1000 is a failed login, and every other status still counts as a login.
            if (version < 2) {
                if (status == 0) {
                    // log in successful
                    HashMap<String, Date> unlimitedIntervalMap = new HashMap<String, Date>();
                    // The MIN and MAX long millisecond values give an interval that covers every
                    // representable Date.
                    unlimitedIntervalMap.put(NOT_VALID_BEFORE_KEY, new Date(Long.MIN_VALUE)); // begin of time :)
                    unlimitedIntervalMap.put(NOT_VALID_AFTER_KEY, new Date(Long.MAX_VALUE)); // end of time :)
                    this.purchasedPrintSubscriptionIntervals.add(unlimitedIntervalMap);
                    return Result.LOGIN_SUCCEDED;
                } else if (status == 1000) {
                    // unable to login
                    return Result.INVALID_LOGIN;
                } else if (status == 1001) {
                    Context ctx = ApplicationManager.getInstance().getApplicationContext();
                    // subscription inactive
                    this.customMessage = ctx.getString(R.string.UserLoginView_SubscriptionInactiveAlert_Body);
                    return Result.LOGIN_SUCCEDED;
                } else {
                    // other status
                    this.parseCustomMessageAndURLFromResponseElement(xmlDocument);
                    return Result.LOGIN_SUCCEDED;
                }
            }
            else if (version == 2) {
                // Version 2 reads the message and link first, whatever the status, so they are
                // also available on failure or custom-action results.
                this.parseCustomMessageAndURLFromResponseElement(xmlDocument);
                if (status == 0) {
                    this.parsePublicationPurchasesFromResponseElement(xmlDocument);
                    this.parseSubscriptionIntervalsFromResponseElement(xmlDocument);
                    return Result.LOGIN_SUCCEDED;
                } else {
                    if (status == 1000) {
                        // unable to login
                        return Result.INVALID_LOGIN;
                    }
                    else {
                        // Any version-2 status other than 0 or 1000 asks the caller to act on the
                        // message or link.
                        return Result.UNDEFINED_CUSTOM_ACTION;
                    }
                }
            }
            else {
                // version > 2
                this.parsingError = new Error("Unsupported response version in response XML");
                return Result.ERROR;
            }
        }
        else {
            this.parsingError = new Error("Status attribute not found in response XML");
            return Result.ERROR;
        }
    }

    private void parseCustomMessageAndURLFromResponseElement(Document xmlDocument) {
        // getElementsByTagName searches all descendants, not only direct children. Only the first
        // match is used.
        NodeList messageElements = xmlDocument.getDocumentElement().getElementsByTagName("message");
        if(messageElements != null && messageElements.getLength() > 0) {
            Element messageElement = (Element) messageElements.item(0);
            this.customMessage = messageElement.getTextContent();
        }

        NodeList linkElements = xmlDocument.getDocumentElement().getElementsByTagName("link");
        if(linkElements != null && linkElements.getLength() > 0) {
            Element linkElement = (Element) linkElements.item(0);
            this.redirectURL = linkElement.getTextContent();
            this.redirectURLAction = linkElement.getAttribute("action");
        }
    }

    private void parsePublicationPurchasesFromResponseElement(Document xmlDocument) {
        // Identifiers are appended as found, so duplicates are kept. A project without an
        // identifier attribute adds an empty string.
        NodeList projectsElements = xmlDocument.getDocumentElement().getElementsByTagName("projects");
        if (projectsElements != null && projectsElements.getLength() > 0) {
            Element projectsElement = (Element) projectsElements.item(0);
            NodeList projectElements = projectsElement.getElementsByTagName("project");
            if (projectElements != null && projectElements.getLength() > 0) {
                for (int i = 0; i < projectElements.getLength(); ++i) {
                    Element projectElement = (Element) projectElements.item(i);
                    String productIdentifier = projectElement.getAttribute("identifier");
                    this.purchasedPublicationIdentifiers.add(productIdentifier);
                }
            }
        }
    }

    private void parseSubscriptionIntervalsFromResponseElement(Document xmlDocument) {
        NodeList subscriptionsElements = xmlDocument.getDocumentElement().getElementsByTagName("subscriptions");
        if (subscriptionsElements != null && subscriptionsElements.getLength() > 0) {
            Element subscriptionsElement = (Element) subscriptionsElements.item(0);
            NodeList subscriptionElements = subscriptionsElement.getElementsByTagName("subscription");
            if (subscriptionElements != null && subscriptionElements.getLength() > 0) {
                for (int i = 0; i < subscriptionElements.getLength(); ++i) {
                    Element subscriptionElement = (Element) subscriptionElements.item(i);

                    Date notValidBeforeDate = this.dateFromYYYYMMDDString(subscriptionElement.getAttribute(NOT_VALID_BEFORE_KEY));
                    // An absent or malformed date comes back as null, and the subscription is then
                    // skipped below.
                    Date notValidAfterDate = this.dateFromYYYYMMDDString(subscriptionElement.getAttribute(NOT_VALID_AFTER_KEY));

                    if (notValidAfterDate != null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(notValidAfterDate);
                        // Adding one day turns the last valid day into an exclusive end. A last
                        // day D, parsed as midnight UTC, becomes midnight at the start of D+1, so
                        // the whole of day D stays covered.
                        c.add(Calendar.DATE, 1);
                        notValidAfterDate = c.getTime();
                    }

                    // Only an interval whose start equals the adjusted end is dropped. For
                    // example, start D+1 with end D gives an adjusted end of D+1, so it is
                    // skipped. An end that lies further before the start is still stored.
                    if (notValidBeforeDate != null && notValidAfterDate != null && notValidBeforeDate.compareTo(notValidAfterDate) != 0) {
                        HashMap<String, Date> subscriptionIntervalMap = new HashMap<String, Date>();
                        subscriptionIntervalMap.put(NOT_VALID_BEFORE_KEY, notValidBeforeDate);
                        subscriptionIntervalMap.put(NOT_VALID_AFTER_KEY, notValidAfterDate);
                        this.purchasedPrintSubscriptionIntervals.add(subscriptionIntervalMap);
                    }
                }
            }
        }
    }

    /**
     * The formatter is created lazily on first use and reused by later calls, with its time zone
     * fixed to UTC.
     */
    private SimpleDateFormat dateFormat;

    @SuppressLint("SimpleDateFormat")
	private Date dateFromYYYYMMDDString(String dateString) {
        if (this.dateFormat == null) {
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        Date date = null;
        try {
            // When parsing fails, the exception is printed and null is returned.
            date = this.dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public enum Result {
        LOGIN_SUCCEDED,
        INVALID_LOGIN,
        ERROR, UNDEFINED_CUSTOM_ACTION
    }
}
