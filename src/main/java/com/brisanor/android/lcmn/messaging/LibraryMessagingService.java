package com.brisanor.android.lcmn.messaging;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.messaging.CpgMessagingService;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.events.ContentAvailableGCMEvent;

import de.greenrobot.event.EventBus;

/**
 * The library's push messages: new content starts a sync, a text message is shown as an alert or,
 * in the background, as a notification that opens the library.
 */
public class LibraryMessagingService extends CpgMessagingService {

    @Override
    protected void handleContentAvailableMessage() {
        // Only posts the event on the default bus; whatever subscribes to it starts the sync.
        EventBus.getDefault().post(new ContentAvailableGCMEvent(getApplicationContext()));
    }

    @Override
    protected void handleReceivedTextMessage(String message, String title) {
        // LibraryActivity is the screen the background notification opens.
        ApplicationManager.getInstance().handleReceivedTextMessage(message, title, getApplicationContext(), LibraryActivity.class);
    }
}
