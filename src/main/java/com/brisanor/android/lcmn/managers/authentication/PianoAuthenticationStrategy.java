/*
 * Turns the outcome of a Piano login into a login result and subscription entitlements.
 * runWithCompletionHandler takes a Piano.LoginResult from the data provider and hands it to
 * processResponseWithResponseData. On LOGGED, that method asks Piano.getInstance() for the user's
 * packages, and processPackages turns their subscriptions into either one unlimited interval or
 * dated intervals, according to the configuration's intervals flag. The result is stored only when
 * the ProcessHandler fires, which may come after the asynchronous package lookup, and the caller
 * then receives processError.
 */
package com.brisanor.android.lcmn.managers.authentication;

import android.annotation.SuppressLint;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.stores.ConfigurationStore;

import eu.pianomedia.Piano;
import eu.pianomedia.data.Subscription;
import eu.pianomedia.data.UserPackage;
import eu.pianomedia.exceptions.PianoInvalidArgumentsException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PianoAuthenticationStrategy extends AuthenticationStrategy {

    /**
     * Set only on the LOGGED path when the configuration or the package lookup fails. Otherwise it
     * stays null unless an earlier run set it.
     */
    private Error processError;
    private Result authenticationResult;

    public static final String NOT_VALID_BEFORE_KEY = "notValidBefore";
    public static final String NOT_VALID_AFTER_KEY = "notValidAfter";

    private List<String> purchasedPublicationIdentifiers = new ArrayList<>();
    /**
     * May be replaced by null in processPackages, so callers of the getter must handle null.
     */
    private List<HashMap<String, Date>> purchasedSubscriptionIntervals = new ArrayList<>();

    public Result getAuthenticationResult() {
        return this.authenticationResult;
    }

    public List<String> getPurchasedPublicationIdentifiers() {
        return this.purchasedPublicationIdentifiers;
    }

    public List<HashMap<String, Date>> getPurchasedPrintSubscriptionIntervals() {
        return this.purchasedSubscriptionIntervals;
    }

    public PianoAuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    public void runWithCompletionHandler(final CompletionHandler completion) {
        super.runWithCompletionHandler(completion);
        this.dataProvider.runWithCompletionHandler(new AuthenticationDataProvider.CompletionHandler() {
            @Override
            public void onComplete(Throwable error, Object data) {
                if (error != null) {
                    PianoAuthenticationStrategy.this.authenticationResult = Result.ERROR;
                    completion.onComplete(error);
                }
                else {
                    // The cast assumes the provider delivers a Piano.LoginResult.
                    PianoAuthenticationStrategy.this.processResponseWithResponseData((Piano.LoginResult) data, new ProcessHandler() {
                        @Override
                        public void onResult(Result result) {
                            PianoAuthenticationStrategy.this.authenticationResult = result;
                            completion.onComplete(PianoAuthenticationStrategy.this.processError);
                        }
                    });
                }
            }
        });
    }

    protected void processResponseWithResponseData(Piano.LoginResult loginResult, final ProcessHandler processHandler) {
        // Read once before branching so that the asynchronous callback sees the same
        // configuration. It may be null.
        final ApplicationConfiguration conf = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        if (loginResult == Piano.LoginResult.LOGGED) {
            try {
                // A fixed default is used when no configuration or service id is available.
                String serviceId = "818"; // default service id
                if (conf != null && conf.getPianoServiceId() != null) {
                    serviceId = String.valueOf(conf.getPianoServiceId());
                }
                Piano.getInstance().userPackages(serviceId, new Piano.UserPackagesHandler() {
                    @Override
                    public void onUserPackagesResult(Piano.UserPackagesResult userSubscriptionResult, ArrayList<UserPackage> packages, Exception e) {
                        // The configuration is checked again inside the callback. Without it, the
                        // flag below cannot be unboxed, so the run reports ERROR even though the
                        // lookup itself finished.
                        if (conf == null || conf.getSubscriptionIntervalsEnabled() == null) {
                            PianoAuthenticationStrategy.this.processError = new Error("User packages some argument is null");
                            processHandler.onResult(Result.ERROR);
                        } else {
                            // Only the configuration decides success here. The lookup's result
                            // code and exception are not read, and a null package list leaves the
                            // intervals unchanged but still reports success.
                            PianoAuthenticationStrategy.this.processPackages(packages, conf.getSubscriptionIntervalsEnabled());
                            processHandler.onResult(Result.LOGIN_SUCCEDED);
                        }
                    }
                });
            } catch (PianoInvalidArgumentsException e) {
                PianoAuthenticationStrategy.this.processError = new Error("User packages process invalid arguments");
                processHandler.onResult(Result.ERROR);
            } catch (NullPointerException e) {
                PianoAuthenticationStrategy.this.processError = new Error("User packages some argument is null");
                processHandler.onResult(Result.ERROR);
            }
        } else if (loginResult == Piano.LoginResult.ERROR) {
            // A Piano login error maps to INVALID_LOGIN with no processError set.
            processHandler.onResult(Result.INVALID_LOGIN);
        } else {
            // Any other login result is passed to the caller as a custom action.
            processHandler.onResult(Result.UNDEFINED_CUSTOM_ACTION);
        }
    }

    protected void processPackages(ArrayList<UserPackage> packages, boolean subscriptionIntervalsEnabled) {
        if (packages != null) {
            if (!subscriptionIntervalsEnabled) {
                // nowDate is the current time pushed one day ahead.
                Date nowDate = this.makeAllDay(this.makeNowDate());
                for (UserPackage up : packages) {
                    // Once one current subscription has been found, the remaining packages are
                    // skipped, so at most one unlimited interval is added per call.
                    if (this.purchasedSubscriptionIntervals.size() > 0) {
                        break;
                    }

                    for(Subscription s: up.getSubscriptions()) {
                        Date notValidBeforeDate = this.dateFromYYYYMMDDString(s.getStartDate());
                        Date notValidAfterDate = this.dateFromYYYYMMDDString(s.getEndDate());
                        // Both comparisons are strict and the end is not shifted. For a
                        // subscription ending on day E at local midnight, nowDate is earlier than
                        // E only while the current time is before the start of day E-1, so it
                        // stops matching a day before its end date.
                        if (notValidBeforeDate != null && notValidAfterDate != null && nowDate.compareTo(notValidBeforeDate) > 0 && nowDate.compareTo(notValidAfterDate) < 0) {
                            HashMap<String, Date> unlimitedIntervalMap = new HashMap<>();
                            unlimitedIntervalMap.put(NOT_VALID_BEFORE_KEY, new Date(Long.MIN_VALUE)); // begin of time :)
                            unlimitedIntervalMap.put(NOT_VALID_AFTER_KEY, new Date(Long.MAX_VALUE)); // end of time :)
                            this.purchasedSubscriptionIntervals.add(unlimitedIntervalMap);
                            break;
                        }
                    }
                }
                if (this.purchasedSubscriptionIntervals.size() == 0) {
                    // When no current subscription is found, the getter returns null instead of an
                    // empty list.
                    this.purchasedSubscriptionIntervals = null;
                }
            }
            else {
                for (UserPackage up : packages) {
                    for(Subscription s: up.getSubscriptions()) {
                        Date notValidBeforeDate = this.dateFromYYYYMMDDString(s.getStartDate());
                        Date notValidAfterDate = this.dateFromYYYYMMDDString(s.getEndDate());
                        if (notValidAfterDate != null) {
                            // Makes the end exclusive by one day, as in the external strategy. The
                            // same rule then drops only intervals whose start equals the shifted
                            // end.
                            notValidAfterDate = this.makeAllDay(notValidAfterDate);
                        }
                        if (notValidBeforeDate != null && notValidAfterDate != null && notValidBeforeDate.compareTo(notValidAfterDate) != 0) {
                            HashMap<String, Date> subscriptionIntervalMap = new HashMap<>();
                            subscriptionIntervalMap.put(NOT_VALID_BEFORE_KEY, notValidBeforeDate);
                            subscriptionIntervalMap.put(NOT_VALID_AFTER_KEY, notValidAfterDate);
                            this.purchasedSubscriptionIntervals.add(subscriptionIntervalMap);
                        }
                    }
                }
            }
        }
    }

    private Date makeNowDate() {
        Calendar c = Calendar.getInstance();
        Date nowDate = c.getTime();
        return nowDate;
    }

    /**
     * Adds one calendar day in the device's default time zone.
     */
    private Date makeAllDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 1);
        return c.getTime();
    }

    @SuppressLint("SimpleDateFormat")
	private Date dateFromYYYYMMDDString(String dateString) {
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Lets the asynchronous package lookup report its Result back to runWithCompletionHandler.
     */
    private interface ProcessHandler {
        void onResult(Result result);
    }

    public enum Result {
        LOGIN_SUCCEDED,
        INVALID_LOGIN,
        ERROR, UNDEFINED_CUSTOM_ACTION
    }
}
