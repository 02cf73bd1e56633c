package com.brisanor.android.lcmn;

import android.app.Application;

import com.brisanor.android.cmn.managers.ApplicationManager;

/**
 * The process start: services, the new-issue receiver and the reader can start without the library
 * screen, so the application context and the library's entities are set up here.
 */
public class LibraryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so the entity provider started next and everything it sets up can already
        // reach the application context.
        ApplicationManager.getInstance().setApplicationContext(this);
        // The provider is created here on its first call.
        LibraryCpgManager.getInstance().onCreate(this);
    }
}
