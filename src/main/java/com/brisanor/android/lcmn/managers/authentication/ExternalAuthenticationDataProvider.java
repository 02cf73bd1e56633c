package com.brisanor.android.lcmn.managers.authentication;

import android.content.Context;
import android.os.Build;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.network.TLSSocketFactory;
import com.brisanor.android.cmn.network.serializer.XMLResponseSerializer;
import com.brisanor.android.lcmn.models.database.Device;

/**
 * Sends the stored credentials plus device details to the external validation URL and hands back
 * the parsed XML response.
 */
public class ExternalAuthenticationDataProvider implements AuthenticationDataProvider {

    /**
     * URL of external validation that needs to be accessed for successful login
     */
    private String url;
    /**
     * Username that external validation needs for successful login
     */
    private String username;
    /**
     * Password that external validation needs for successful login
     */
    private String password;

    /**
     * Create External data provider
     * @param url URL of external validation that needs to be used
     * @param username Username for external login
     * @param password Password for external login
     */
    public ExternalAuthenticationDataProvider(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public void runWithCompletionHandler(final CompletionHandler completion) {
        Context ctx = ApplicationManager.getInstance().getApplicationContext();

        final NetworkRequest finalRequest = new NetworkRequest(this.url, NetworkRequest.NetworkRequestMethod.POST);
        try {
            // Failure to install the TLS socket factory is ignored, so the request still runs with
            // the default socket factory.
            finalRequest.setSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception e) {
        }

        finalRequest.setRequestParameter("login", this.username);
        finalRequest.setRequestParameter("password", this.password);
        finalRequest.setRequestParameter("device_os", "Android " + Build.VERSION.RELEASE);
        finalRequest.setRequestParameter("device_identifier", Device.getDeviceIdentifier());
        // Only the language part of the current locale is sent, e.g. "de" for German (Germany).
        finalRequest.setRequestParameter("device_language", ctx.getResources().getConfiguration().locale.getLanguage());
        finalRequest.setRequestParameter("device_model", Build.MODEL);
        finalRequest.setResponseSerializer(new XMLResponseSerializer());
        finalRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
                @Override
                public void onSuccess(Object response) {
                    // Passes the serializer's parsed result rather than the raw response; the
                    // error argument is null on success.
                    completion.onComplete(null, finalRequest.getResponseSerializer().getSerializedResponse());
                }

                @Override
                public void onError(Exception error) {
                    // On failure the response is always null, so callers must check the error
                    // first.
                    completion.onComplete(error, null);
                }
            });
    }
}
