package com.brisanor.android.lcmn;

import android.content.Context;

import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library on fresh singletons the way the application start does, and takes it down
 * again after a test, so that every test has its own database.
 */
public class LibraryTestSupport {

    public static Context start() throws Exception {
        field(ApplicationManager.class, "instance").set(null, null);
        field(LibraryCpgManager.class, "instance").set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        ApplicationManager.getInstance().setApplicationContext(context);
        LibraryCpgManager.getInstance().onCreate(context);
        return context;
    }

    public static void stop() throws Exception {
        Map<?, ?> entities = (Map<?, ?>) field(AbstractCpgManager.class, "entities").get(LibraryCpgManager.getInstance());
        for (Object entity : entities.values()) {
            if (EventBus.getDefault().isRegistered(entity)) {
                EventBus.getDefault().unregister(entity);
            }
            if (entity instanceof LibraryPersistentStore) {
                ((LibraryPersistentStore) entity).getWritableSession().getDatabase().close();
            }
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
