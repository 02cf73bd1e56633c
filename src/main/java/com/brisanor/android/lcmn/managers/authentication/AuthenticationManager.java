package com.brisanor.android.lcmn.managers.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.AuthenticationStatusChangedEvent;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionIntervalDao;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import eu.pianomedia.Piano;

import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the signed-in state in the private "AuthenticationPreferences" file and runs login, logout
 * and restore through the strategy named by R.string.authentication_strategy. Every dialog it
 * builds is attached to the activity ApplicationManager reports as current.
 */
public class AuthenticationManager extends AbstractEntity {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationManager.class);

    private static final String LOG_TAG = "Authentication";

    private static final String PREFERENCES_NAME = "AuthenticationPreferences";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String IS_USER_LOGED_IN_KEY = "isUserLoggedIn";

    /**
     * Set to true only by restoreUserPurchases and back to false only by initiateLoginFlow, so it
     * stays true after a restore until the next login prompt. Only the external success path reads
     * it.
     */
    protected boolean mRestoring = false;

    public AuthenticationManager(IAbstractEntityProvider delegate) {
        super(delegate);
    }

    /**
     * Getter for the username of the user currently logged in (or null if user is not logged in).
     * @return  The username
     */
    public String getUsername() {
        return getPreferences().getString(USERNAME_KEY, null);
    }

    /**
     * Setter for the username of the user.
     */
    public void setUsername(String username) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(USERNAME_KEY, username);
        edit.commit();
    }

    /**
     * Getter for the password of the user currently logged in (or null if user is not logged in).
     * @return  The password
     */
    public String getPassword() {
        return getPreferences().getString(PASSWORD_KEY, null);
    }

    /**
     * Setter for the password of the user.
     */
    public void setPassword(String password) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PASSWORD_KEY, password);
        edit.commit();
    }

    /**
     * Returns boolean indicating if the user is logged in.
     * @return  The login status
     */
    public boolean isUserLoggedIn() {
        return getPreferences().getBoolean(IS_USER_LOGED_IN_KEY, false);
    }

    /**
     * Update the isUserLoggedIn flag and fire an authentication status changed event.
     * @param isUserLoggedIn  True for logged in, false for logged out
     */
    protected void setUserLoggedInStatus(boolean isUserLoggedIn) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(IS_USER_LOGED_IN_KEY, isUserLoggedIn);
        edit.commit();
        // Posted after the synchronous commit, so subscribers that read isUserLoggedIn see the new
        // value. It is posted on every call, even when the value does not change.
        EventBus.getDefault().post(new AuthenticationStatusChangedEvent(isUserLoggedIn));
    }

    /**
     * Store the user credentials in shared preferences.  Storing null for both will clear user credentials.
     * @param username  The username to store (or null to clear)
     * @param password  The password to store (or null to clear)
     */
    protected void storeUserCredentials(String username, String password) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        // Both values must be non-null and non-empty to be written. Any other pair clears both, so
        // the two keys are never left half-set; ("bob", "") removes both.
        if (username != null && username.length() > 0 && password != null && password.length() > 0) {
            edit.putString(USERNAME_KEY, username);
            edit.putString(PASSWORD_KEY, password);
        } else {
            edit.remove(USERNAME_KEY);
            edit.remove(PASSWORD_KEY);
        }
        edit.commit();
    }

    /**
     * Call this method to start the login/logout flow.
     */
    public void startUserLoginFlow() {
        // Acts as a toggle. The stored flag alone decides whether the login prompt or the logout
        // confirmation appears.
        if (!isUserLoggedIn()) {
            initiateLoginFlow();
        } else {
            initiateLogoutFlow();
        }
    }

    /**
     * Does the following:
     *    remove credentials from local storage
     *    delete the print subscription and its intervals
     *    clear publication records/assets or previously stored but no longer accessible
     *    set logged out status flag
     */
    protected void logoutUser() {
        // Does nothing when the flag is already false, so a rejected first login clears nothing.
        // The flag is cleared last, so status-event subscribers see the credentials, subscription
        // and publications already removed.
        if (isUserLoggedIn()) {
            // Remove the user credentials from storage
            storeUserCredentials(null, null);

            // Delete the print subscription and it's associated intervals
            Subscription subscription = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getPrintSubscription();
            if (subscription != null) {
                // Intervals are deleted in one transaction before their subscription row is
                // removed.
                SubscriptionIntervalDao dao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getSubscriptionIntervalDao();
                dao.deleteInTx(subscription.getIntervals());
                subscription.delete();
            }

            // Clean up any publication records that had been previously downloaded
            // but are no longer accessible given they are no longer purchased
            LibraryCpgManager.getInstance().getEntity(PublicationStore.class).cleanupPubsWhoWereNotLongerDownloaded();

            // Update the logged in status
            setUserLoggedInStatus(false);
        }
    }

    /**
     * Call this method to start the login process.  This method should only be called
     * if the user is not logged in.
     */
    public void initiateLoginFlow() {
        if (!isUserLoggedIn()) {
            // A prompt-driven login is never a restore, so the custom message on external success
            // is shown again.
            mRestoring = false;
            showLoginCredentialsPrompt();
        }
    }

    /**
     * Call this method to start the logout process.
     */
    public void initiateLogoutFlow() {
        if (isUserLoggedIn()) {
            AlertDialog alertDialog = getConfirmLogoutAlertDialog(getUsername());
            alertDialog.show();
        }
    }

    /**
     * Restore the user's purchases.
     */
    public void restoreUserPurchases() {
        if (isUserLoggedIn()) {
            mRestoring = true;
            // Reuses the stored credentials, so a restore makes the same server call as a login.
            // mRestoring only suppresses the external success message.
            runAuthenticationStrategy(getUsername(), getPassword());
        }
    }

    private void showLoginCredentialsPrompt() {
        // Show login credential view controller
        final AlertDialog loginPrompt = getLoginCredentialsPromptAlertDialog();
        // The dialog must be shown before its views and buttons are looked up; AlertDialog builds
        // its content and getButton returns null until show().
        loginPrompt.show();

        // Grab text fields for username and password
        final EditText username = (EditText)loginPrompt.findViewById(R.id.login_credential_promt_alert_username);
        final EditText password = (EditText)loginPrompt.findViewById(R.id.login_credential_promt_alert_password);

        // Grab the positive button
        final Button positiveButton = loginPrompt.getButton(DialogInterface.BUTTON_POSITIVE);

        // Color the title divider line if the dialog has one
        Context context = ApplicationManager.getInstance().getCurrentActivity();
        // The divider id is platform-internal and not in the public R, so it is looked up by name.
        // Some themes have no divider, hence the null check.
        int resourceId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = loginPrompt.findViewById(resourceId);
        if (titleDivider != null) {
            int colorResourceId = context.getResources().getIdentifier("cpg_accent_color", "color", context.getPackageName());
            titleDivider.setBackgroundColor(context.getResources().getColor(colorResourceId));
        }

        // Listen for changes in the username and password edit box so that we can enable/disable the positive button
        updatePositiveButtonEnable(positiveButton, username, password);
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePositiveButtonEnable(positiveButton, username, password);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePositiveButtonEnable(positiveButton, username, password);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Force showing soft keyboard so user can interact
        new Handler().postDelayed(new Runnable() {
            public void run() {
                EditText usernameEditText = (EditText)loginPrompt.findViewById(R.id.login_credential_promt_alert_username);
                InputMethodManager imm = (InputMethodManager)ApplicationManager.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(usernameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    protected void runAuthenticationStrategy(String username, String password) {
        // Get the authentication strategy being used
        Context context = ApplicationManager.getInstance().getApplicationContext();
        String strategy = context.getResources().getString(R.string.authentication_strategy);

        // Matched case-insensitively. Any value other than "piano" or "external" makes login and
        // restore do nothing, with no dialog and no log entry.
        if (strategy.equalsIgnoreCase("piano")) {
            runPianoAuthenticationStrategy(username, password);
        } else if (strategy.equalsIgnoreCase("external")) {
            runExternalAuthenticationStrategy(username, password);
        }
    }


    // Run Piano authentication strategy
    private void runPianoAuthenticationStrategy(final String username, final String password) {

        final ApplicationConfiguration conf = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        // Piano keeps whatever base path it already had when the configuration has no login URL or
        // an empty one.
        if (conf != null && conf.getLoginServiceURL() != null && !conf.getLoginServiceURL().isEmpty()) {
            Piano.setBasePath(conf.getLoginServiceURL());
        }

        if (conf == null) {
            // We expect a device configuration to be present at this point.  If one is not present
            // this method should have never been called.
            logger.error("No device configuration in runPianoAuthenticationStrategy, we cannot proceed.");
            NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
        } else {

            // Instantiate the authentication data provider based on the strategy being used
            AuthenticationDataProvider dataProvider = new PianoAuthenticationDataProvider(username, password);

            // Instantiate the Piano authentication strategy and call login
            final PianoAuthenticationStrategy authStrategy = new PianoAuthenticationStrategy(dataProvider);

            authStrategy.runWithCompletionHandler(new AuthenticationStrategy.CompletionHandler() {
                @Override
                public void onComplete(Throwable error) {
                    // Any transport or strategy error ends here with the generic connection alert,
                    // leaving stored credentials, flag and records untouched.
                    if (error != null) {

                        logger.error("Piano auth strategy result with error: ", error);
                        NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());

                    } else {

                        // Determine what result was suppiled by the authentication strategy
                        PianoAuthenticationStrategy.Result result = authStrategy.getAuthenticationResult();

                        // Handle the various results we may have
                        if (result == PianoAuthenticationStrategy.Result.INVALID_LOGIN) {

                            // Optimistically log the user out of the service
                            Piano.getInstance().logUserOut(new Piano.LoginHandler() {
                                @Override
                                public void onLoginResult(Piano.LoginResult loginResult, Exception e) {
                                    // The outcome of the service logout is ignored; local logout
                                    // and the invalid-login dialog always follow. logoutUser
                                    // clears nothing unless the user was already logged in.
                                    logoutUser();
                                    getDefaultInvalidLoginAlertDialog().show();
                                }
                            });

                        } else if (result == PianoAuthenticationStrategy.Result.LOGIN_SUCCEDED) {

                            // Update publication records based off of access agreements
                            if (authStrategy.getPurchasedPublicationIdentifiers() != null) {
                                // For each access agreement, lookup the corresponding publication by product identifier in our
                                // persistent store and set it's purchase agreement type to be EXTERNAL_NON_CONSUMABLE.
                                // Note:  we don't expect to find an agreement without a corresponding publication record, however we
                                // will handle it gracefully regardless.
                                for (String productIdentifier : authStrategy.getPurchasedPublicationIdentifiers()) {
                                    Publication pub = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);
                                    // Only records whose type differs are written. Publications
                                    // missing from the response keep their current type here, so
                                    // access is never revoked by this loop.
                                    if (pub != null && pub.getPurchaseTypeEnum() != PurchaseType.EXTERNAL_NON_CONSUMABLE) {
                                        pub.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
                                        pub.update();
                                    }
                                }
                            }

                            // Create or update the print subscription, intervals within which the user has access to print publications
                            SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
                            // All print intervals are dropped first so the stored set ends up
                            // matching the response exactly; an interval the server no longer
                            // returns disappears.
                            subscriptionStore.deleteAllPrintSubscriptionIntervals();

                            // On Piano, an empty or missing interval list also triggers this extra
                            // deletion. The external path has no such branch and only relies on
                            // the deletion above.
                            if (authStrategy.getPurchasedPrintSubscriptionIntervals() == null || authStrategy.getPurchasedPrintSubscriptionIntervals().size() == 0) {
                                // No purchased intervals were found in the response, so clear out any existing ones.
                                subscriptionStore.deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK();

                            } else {
                                // A subscription row is created only when at least one interval
                                // arrived, so a user with none gets no print subscription record.
                                Subscription printSubscription = subscriptionStore.createPrintSubscriptionIfDoesNotExists();
                                for (HashMap<String, Date> intervalDictionary : authStrategy.getPurchasedPrintSubscriptionIntervals()) {
                                    // Keys must be exactly "notValidBefore" and "notValidAfter"; a
                                    // missing key passes a null Date through to
                                    // addSubscriptionInterval.
                                    Date notValidBeforeDate = intervalDictionary.get("notValidBefore");
                                    Date notValidAfterDate = intervalDictionary.get("notValidAfter");
                                    printSubscription.addSubscriptionInterval(notValidBeforeDate, notValidAfterDate);
                                }
                            }

                            // Store the username and password
                            storeUserCredentials(username, password);

                            // Update login status flag
                            setUserLoggedInStatus(true);

                        } else if (result == PianoAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION) {
                            // This is not applicable to the piano authentication strategy
                        }
                    } // end else block
                } // end onComplete
            });
        }
    }

    // Run external authentication strategy
    private void runExternalAuthenticationStrategy(final String username, final String password) {

        final ApplicationConfiguration conf = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        if (conf == null) {

            // We expect a device configuration to be present at this point.  If one is not present
            // this method should have never been called.
            logger.error("No device configuration in runExternalAuthenticationStrategy, we cannot proceed.");
            NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());

        } else {

            // Grab the login service URL from the device configuration
            String url = conf.getLoginServiceURL();

            // Instantiate the authentication data provider based on the strategy being used
            AuthenticationDataProvider dataProvider = new ExternalAuthenticationDataProvider(url, username, password);

            // Instantiate the external authentication strategy and call login
            final ExternalAuthenticationStrategy authStrategy = new ExternalAuthenticationStrategy(dataProvider);

            authStrategy.runWithCompletionHandler(new AuthenticationStrategy.CompletionHandler() {
                @Override
                public void onComplete(Throwable error) {
                    if (error != null) {

                        logger.warn("External auth strategy result with error: ", error);
                        NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());

                    } else {

                        // Determine what result was suppiled by the authentication strategy
                        ExternalAuthenticationStrategy.Result result = authStrategy.getAuthenticationResult();

                        // Handle the various results we may have
                        if (result == ExternalAuthenticationStrategy.Result.INVALID_LOGIN) {

                            // Optimistically log the user out of the service
                            logoutUser();

                            // Handle response message/redirect
                            if (!handleResponseMessageOrWebUrl(authStrategy)) {
                                // The default retry/cancel dialog appears only when the server
                                // supplied neither a custom message nor a redirect URL.
                                getDefaultInvalidLoginAlertDialog().show();
                            }

                        } else if (result == ExternalAuthenticationStrategy.Result.LOGIN_SUCCEDED) {

                            // Update publication records based off of access agreements
                            if (authStrategy.getPurchasedPublicationIdentifiers() != null) {
                                // For each access agreement, lookup the corresponding publication by product identifier in our
                                // persistent store and set it's purchase agreement type to be EXTERNAL_NON_CONSUMABLE.
                                // Note:  we don't expect to find an agreement without a corresponding publication record, however we
                                // will handle it gracefully regardless.
                                for (String productIdentifier : authStrategy.getPurchasedPublicationIdentifiers()) {
                                    Publication pub = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);
                                    if (pub != null && pub.getPurchaseTypeEnum() != PurchaseType.EXTERNAL_NON_CONSUMABLE) {
                                        pub.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
                                        pub.update();
                                    }
                                }
                            }

                            // Create or update the print subscription, intervals within which the user has access to print publications
                            SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
                            subscriptionStore.deleteAllPrintSubscriptionIntervals();

                            if (authStrategy.getPurchasedPrintSubscriptionIntervals() != null && authStrategy.getPurchasedPrintSubscriptionIntervals().size() > 0) {
                                Subscription printSubscription = subscriptionStore.createPrintSubscriptionIfDoesNotExists();
                                for (HashMap<String, Date> intervalDictionary : authStrategy.getPurchasedPrintSubscriptionIntervals()) {
                                    Date notValidBeforeDate = intervalDictionary.get("notValidBefore");
                                    Date notValidAfterDate = intervalDictionary.get("notValidAfter");
                                    printSubscription.addSubscriptionInterval(notValidBeforeDate, notValidAfterDate);
                                }
                            }

                            // If we are not restoring, handle the custom response message or web page redirect
                            if (!mRestoring) {
                                // Skipped during a restore so a silent refresh of purchases does
                                // not pop up login messages or open a browser. The return value is
                                // not needed here.
                                handleResponseMessageOrWebUrl(authStrategy);
                            }

                            // Store the username and password
                            storeUserCredentials(username, password);

                            // Update login status flag
                            setUserLoggedInStatus(true);

                        } else if (result == ExternalAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION) {

                            // Handle response message/redirect
                            handleResponseMessageOrWebUrl(authStrategy);

                        }
                    } // end else block
                } // end onComplete
            });
        }
    }

    private AlertDialog getLoginRegisterAlertDialog() {
        Context displayContext = ApplicationManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(displayContext);

        builder.setTitle(R.string.UserLoginView_Title);

        // Offers the credential prompt for existing accounts; the neutral button opens the
        // configured create-account page.
        builder.setPositiveButton(R.string.UserLoginRegisterAlert_ExcistingAccountButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showLoginCredentialsPrompt();
            }
        });

        builder.setNeutralButton(R.string.UserLoginRegisterAlert_NewAccountButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String webUrl = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration().getCreateAccountURL();
                showWebPage(webUrl);
            }
        });

        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);

        builder.setCancelable(false);

        return builder.create();
    }

    private AlertDialog getLoginCredentialsPromptAlertDialog() {
        // Grab and activity to display the alert view in
        Activity activity = ApplicationManager.getInstance().getCurrentActivity();

        // Initialize and configure alert builder view
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        ApplicationConfiguration appConf = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();

        String loginTitle = null;
        // A non-empty configured title wins; otherwise the application name is used. If both are
        // empty the dialog has no title.
        if (appConf != null && appConf.getLoginTitle() != null && appConf.getLoginTitle().length() > 0) {
            loginTitle = appConf.getLoginTitle();
        } else {
            // Grab the application name to construct a dynamic prompt title
            loginTitle = ConfigurationStore.getApplicationName(activity);
        }

        if (loginTitle != null && loginTitle.length() > 0) {
            // Below Lollipop the title is tinted with cpg_accent_color through a span covering the
            // whole string. From Lollipop on it is set as plain text.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                Context context = ApplicationManager.getInstance().getCurrentActivity();
                int resourceId = context.getResources().getIdentifier("cpg_accent_color", "color", context.getPackageName());
                int loginTitleColor = context.getResources().getColor(resourceId);

                Spannable loginTitleSpan = new SpannableString(loginTitle);
                loginTitleSpan.setSpan(new ForegroundColorSpan(loginTitleColor), 0, loginTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setTitle(loginTitleSpan);
            } else {
                builder.setTitle(loginTitle);
            }
        }

        // Inflate the login credential prompt layout
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null root because the dialog supplies the parent when setView attaches
        // it.
        View loginView = inflater.inflate(R.layout.login_credential_promt_alert_layout, null);
        builder.setView(loginView);

        // Grab the username and password text fields
        final EditText username = (EditText) loginView.findViewById(R.id.login_credential_promt_alert_username);
        final EditText password = (EditText) loginView.findViewById(R.id.login_credential_promt_alert_password);

        // Set up the positive button
        builder.setPositiveButton(R.string.UserLoginView_LoginButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Grab the username and password that were provided
                String usernameString = username.getText().toString();
                String passwordString = password.getText().toString();

                // Try logging in with these credentials
                runAuthenticationStrategy(usernameString, passwordString);
            }
        });

        // Set up the negative button
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Hide the keyboard
                if (username != null) {
                    InputMethodManager imm = (InputMethodManager) username.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
                } else if (password != null) {
                    InputMethodManager imm = (InputMethodManager) password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                }

                dialog.dismiss();
            }
        });

        // Show a button to create a new account if there is a valid, non empty URL
        if (LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration() != null) {
            final String createAccountURL = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration().getCreateAccountURL();
            if (createAccountURL != null && createAccountURL.length() > 0) {
                builder.setNeutralButton(R.string.UserLoginRegisterAlert_NewAccountButton_Title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showWebPage(createAccountURL);
                    }
                });
            }
        }

        // Back and outside taps do not dismiss the prompt, so Cancel is the only way out besides
        // logging in.
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * Update whether we should or should not be able to interact with the positive button in the
     * login credential alert view (depending on whether there is a username and password or not).
     * @param button    The button
     * @param username  The username text box
     * @param password  The password text box
     */
    private void updatePositiveButtonEnable(Button button, EditText username, EditText password) {
        // Whitespace counts as content; a single space in each field enables the button.
        button.setEnabled(username.getText().length() > 0 && password.getText().length() > 0);
    }

    /**
     * Returns a default "invalid login" alert dialog.
     * @return  The alert dialog
     */
    private AlertDialog getDefaultInvalidLoginAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());

        builder.setTitle(R.string.UserLoginView_InvalidLoginAlert_Body);

        builder.setPositiveButton(R.string.Global_Alert_RetryButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showLoginCredentialsPrompt();
            }
        });

        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);

        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * Returns an alert dialog asking the user to confirm logging out.
     * @param username  The username shown as the dialog title
     * @return  The alert dialog
     */
    private AlertDialog getConfirmLogoutAlertDialog(String username) {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // Read once when the dialog is built and captured for the click handler.
        final String strategy = context.getResources().getString(R.string.authentication_strategy);

        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());

        builder.setTitle(username);

        builder.setPositiveButton(R.string.UserLoginView_LogoutButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With Piano the service logout completes first and local logout follows whatever
                // its result. With any other strategy value the button only dismisses the dialog.
                if (strategy.equalsIgnoreCase("piano")) {
                    Piano.getInstance().logUserOut(new Piano.LoginHandler() {
                        @Override
                        public void onLoginResult(Piano.LoginResult loginResult, Exception e) {
                            logoutUser();
                        }
                    });
                } else if (strategy.equalsIgnoreCase("external")) {
                    logoutUser();
                }
            }
        });

        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);

        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * Show a web page with the specified url in the native web browser.
     * @param strWebPage   The URL
     */
    private void showWebPage(String strWebPage) {
        // A null or empty URL, or no current activity, silently does nothing.
        if (strWebPage != null && strWebPage.length() > 0) {
            // Grab the current activity
            Activity act = ApplicationManager.getInstance().getCurrentActivity();
            if (act != null) {
                // Create an intent for viewing a web page and try to launch a web browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(strWebPage));
                act.startActivity(browserIntent);
            }
        }
    }

    /**
     * Show the custom response message and/or open the redirect URL, if any were provided.
     * @return  True if a message or web page was shown
     */
    private boolean handleResponseMessageOrWebUrl(final ExternalAuthenticationStrategy authStrategy) {
        boolean handled = false;

        String customMessage = authStrategy.getCustomMessage();
        final String redirectURL = authStrategy.getRedirectURL();
        String redirectURLAction = authStrategy.getRedirectURLAction();

        // Message only gives a dialog with OK; URL only opens the page with no dialog; both give a
        // dialog with OK plus a button that opens the page; neither returns false.
        if (customMessage != null || redirectURL != null) {
            if (customMessage == null) {
                showWebPage(redirectURL);
                handled = true;
            } else {
                // Grab the current context
                Context context = ApplicationManager.getInstance().getCurrentActivity();

                // Build out the alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(ConfigurationStore.getApplicationName(context));
                builder.setMessage(customMessage);

                // Add OK/View buttons as needed
                builder.setPositiveButton(R.string.Global_Alert_OKButton_Title, null);

                if (redirectURL != null) {

                    // If view button custom title was not specified, default to "View"
                    if (redirectURLAction == null || redirectURLAction.isEmpty()) {
                        // An empty action title from the server is treated like a missing one.
                        redirectURLAction = context.getString(R.string.Global_ViewButton_Title);
                    }

                    builder.setNeutralButton(redirectURLAction, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showWebPage(redirectURL);
                        }
                    });
                }

                builder.setCancelable(false);

                // Show the dialog
                AlertDialog dialog = builder.create();
                dialog.show();

                // We handled the responseMessage or webURL
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Convenience method for getting the general shared preferences.
     * @return  The preferences
     */
    protected SharedPreferences getPreferences() {
        // Fetched from the application context on every call rather than cached, so it stays valid
        // across activity changes.
        return ApplicationManager.getInstance().getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
