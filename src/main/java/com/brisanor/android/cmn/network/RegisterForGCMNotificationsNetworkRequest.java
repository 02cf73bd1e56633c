/*
 * Passes POST and the name Register_For_Gcm_Notifications to the superclass and sets the given id
 * as the registration_id parameter.
 */
package com.brisanor.android.cmn.network;

public class RegisterForGCMNotificationsNetworkRequest extends BaseCoverpageNetworkRequest {


    public RegisterForGCMNotificationsNetworkRequest (String registrationId) {
        super(NetworkRequest.NetworkRequestMethod.POST,"Register_For_Gcm_Notifications");
        this.setRequestParameter("registration_id",registrationId);
    }
}
