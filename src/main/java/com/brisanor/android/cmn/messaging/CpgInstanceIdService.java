package com.brisanor.android.cmn.messaging;

import com.brisanor.android.cmn.network.RegisterForGCMNotificationsNetworkRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Service is responsible for sending the FCM registration token to the backend.
 * The service should be registered in the application's manifest.
 */
public class CpgInstanceIdService extends FirebaseInstanceIdService
{
    /**
     * Called whenever Firebase issues a new token, so every new token is registered with the
     * backend.
     */
    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Send registration token to the backend.
        sendRegistrationTokenToBackend(refreshedToken);
    }

    /**
     * Sends the registration token to the backend.
     *
     * @param fcmToken The new token.
     */
    private void sendRegistrationTokenToBackend(String fcmToken)
    {
        // The request runs on the calling thread; any failure is printed and nothing retries it
        // until the next token refresh.
        RegisterForGCMNotificationsNetworkRequest request = new RegisterForGCMNotificationsNetworkRequest(fcmToken);

        try
        {
            request.run();
        }
        catch(Exception e)
        {
            System.out.println("Failed to register device for GCM. " + e.toString());
        }
    }
}
