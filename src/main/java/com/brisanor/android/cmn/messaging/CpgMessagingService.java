/*
 * Dispatches each incoming Firebase message to one of two hooks that subclasses implement. The
 * checks run in order and the first that applies wins: a collapse key of content-available
 * triggers handleContentAvailableMessage; otherwise a data entry named message is passed on with
 * the app name as title; otherwise a notification payload's body and title are passed on; anything
 * else is only printed.
 */
package com.brisanor.android.cmn.messaging;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Service is responsible to handle Firebase Cloud Messages.
 * The service should be registered in the application's manifest
 */
public abstract class CpgMessagingService
    extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getCollapseKey() != null && remoteMessage.getCollapseKey().equals("content-available"))
        {
            handleContentAvailableMessage();
        } else if (remoteMessage.getData().containsKey("message"))
        {
            String message = remoteMessage.getData().get("message");
            String title = getApplicationName(getBaseContext());

            handleReceivedTextMessage(message, title);
        } else if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            handleReceivedTextMessage(notification.getBody(), notification.getTitle());
        }
        else
        {
            System.out.println("Unknown message type: " + remoteMessage.getMessageType());
        }
    }

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    protected abstract void handleContentAvailableMessage();

    protected abstract void handleReceivedTextMessage(String message, String title);

    protected String getApplicationName(Context context)
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;

        // A labelRes of 0 means the label is a literal string rather than a resource, so
        // nonLocalizedLabel is used; otherwise the resource is resolved for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
