package com.brisanor.android.lcmn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.widget.ListView;

import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.ui.LibraryItemView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Engine;

import contentserver.ContentServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The singletons and the event bus outlive a test in Robolectric's class loader: start runs the
 * application's start again on fresh ones, and stop drops them, so that every test has its own
 * database.
 */
public class LibraryTestSupport {

    /**
     * stop runs first, so a test that left its singletons behind still starts on fresh ones.
     * onCreate then builds them again on the same application object.
     */
    public static Context start() throws Exception {
        stop();
        Application application = RuntimeEnvironment.getApplication();
        application.onCreate();
        return application;
    }

    /**
     * The order matters: cover loads finish first, then the databases of the library stores close,
     * and only then are the singletons cleared for the next getInstance to build anew. Each field
     * is looked up by name, so renaming one of them fails here with NoSuchFieldException.
     */
    public static void stop() throws Exception {
        // Without this check, Glide.get would set Glide up in a test that never loaded an image.
        if (Glide.isSetup()) {
            // a cover still loading would reach its view in the next test, once the app is gone
            Object engine = field(Glide.class, "engine").get(Glide.get(RuntimeEnvironment.getApplication()));
            Map<?, ?> loads = (Map<?, ?>) field(Engine.class, "jobs").get(engine);
            // Runs the main looper so that finished loads deliver and leave the map; a load that
            // never ends times out the test.
            waitFor(loads::isEmpty);
        }
        Map<?, ?> entities = (Map<?, ?>) field(AbstractCpgManager.class, "entities").get(LibraryCpgManager.getInstance());
        for (Object entity : entities.values()) {
            // Only LibraryPersistentStore entities have an openHelper; other entities, and stores
            // whose helper is still null, are skipped.
            Object openHelper = entity instanceof LibraryPersistentStore ? field(LibraryPersistentStore.class, "openHelper").get(entity) : null;
            if (openHelper != null) {
                ((SQLiteOpenHelper) openHelper).close();
            }
        }
        // A null target is how a static field is set by reflection.
        field(EventBus.class, "defaultInstance").set(null, null);
        field(ApplicationManager.class, "instance").set(null, null);
        field(LibraryCpgManager.class, "instance").set(null, null);
    }

    /** Starts the stand-in content server on the data folder, and points the app at it. */
    public static ContentServer startServer(File dataDir) throws Exception {
        return startServer(dataDir, Files.createTempDirectory("inbox").toFile());
    }

    public static ContentServer startServer(File dataDir, File inbox) throws Exception {
        ContentServer server = ContentServer.start(dataDir, inbox, 0);
        // BASE_URL is static, so it keeps this server's address after the server stops, until the
        // next startServer.
        BaseCoverpageNetworkRequest.BASE_URL = server.getBaseUrl();
        return server;
    }

    /** The billing store becomes the one that the resource billing_store_impl names in a build for Samsung's store. */
    public static void useSamsungStore() {
        Context application = ApplicationManager.getInstance().getApplicationContext();
        final Resources resources = application.getResources();
        // Only billing_store_impl is answered differently; every other string comes from the real
        // resources.
        final Resources samsungResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.billing_store_impl ? "samsung-store" : super.getString(id);
            }
        };
        // The wrapper is in place only while the billing store is asked for, so the store reads
        // "samsung-store". The real context is back right after for everything else.
        ApplicationManager.getInstance().setApplicationContext(new ContextWrapper(application) {
            @Override
            public Resources getResources() {
                return samsungResources;
            }
        });
        LibraryCpgManager.getInstance().getEntity(BillingStore.class);
        ApplicationManager.getInstance().setApplicationContext(application);
    }

    /** Starts the library screen and waits until its first sync shows the spring issue. */
    public static ActivityController<LibraryActivity> startLibrary() throws Exception {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        // setup() takes the activity through create, start and resume; the spring issue appears
        // only after the sync, which runs on real threads.
        waitFor(() -> item(controller.get(), "Spring Issue") != null);
        return controller;
    }

    /** The list item of the library screen showing the issue of that name, or null. */
    public static LibraryItemView item(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.library_list_view);
        // The list may not exist yet before the layout is inflated, and then the result is null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            LibraryItemView item = (LibraryItemView) list.getChildAt(i);
            // Matches the whole title exactly, case included, and the first item that matches
            // wins.
            if (item.getActionTitleText().getText().toString().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /** A copy of the sample library that a test may change. */
    public static File copyOfSampleLibrary() throws Exception {
        File library = Files.createTempDirectory("library").toFile();
        copy(new File("stubs/contentserver/data"), library);
        return library;
    }

    /** Replaces text in a file of the library. */
    public static void change(File library, String file, String from, String to) throws Exception {
        Path path = new File(library, file).toPath();
        // Replaces every occurrence, reading and writing UTF-8; a text that is not found leaves
        // the file as it was, without an error.
        Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** A new free issue on the server, 104: a copy of the spring issue, changed after the first sync. */
    public static void addWinterIssue(File library) throws Exception {
        // 104 must not exist yet: copy cannot replace a directory that already has files.
        copy(new File(library, "publications/101"), new File(library, "publications/104"));
        String properties = "publications/104/publication.properties";
        change(library, properties, "name=Spring Issue", "name=Winter Issue");
        change(library, properties, "issue101", "issue104");
        // 1700000000 is less than the spring issue's 1709251200, so the winter issue's release
        // date comes before spring's.
        change(library, properties, "releaseDate=1709251200", "releaseDate=1700000000");
        // 1740000000 is more than 1730000000, so the copy counts as modified later than the
        // original.
        change(library, properties, "modificationDate=1730000000", "modificationDate=1740000000");
    }

    public static void copy(File from, File to) throws Exception {
        // Files.walk yields each directory before its contents, so every directory is created
        // before the files inside it are copied. Copying a directory makes it empty; its files
        // arrive as later entries. The stream is closed by the try to release directory handles.
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.toPath().resolve(from.toPath().relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; requests and background
     * tasks run on real threads meanwhile.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that already holds returns without
        // running the looper. Each round sleeps 10 ms of real time for the background threads,
        // then moves the looper clock on by 100 ms. The 500-round limit is at least 5 s of real
        // time and 50 s of looper time.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared by owner itself, not inherited ones, so
        // owner must be the class that declares the field, as with AbstractCpgManager's entities.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
