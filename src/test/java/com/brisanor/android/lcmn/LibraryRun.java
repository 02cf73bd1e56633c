/*
 * Runs the library screen against a local content server that serves stubs/contentserver/data and
 * records incoming data in target/contentserver-inbox. It waits until every visible cover has
 * loaded, draws the whole window into target/library.png, and prints each visible issue's title
 * with its action button's text. LibraryTestSupport.start has to come first because it rebuilds
 * the app's singletons; startServer then sets the base URL that the first sync uses.
 */
package com.brisanor.android.lcmn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.brisanor.android.lcmn.ui.LibraryItemView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in content server with the sample library, the library
 * screen after its first sync, a screenshot of it in target/library.png, and the issues it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryRun {

    @Test
    public void run() throws Exception {
        LibraryTestSupport.start();
        // Port 0 lets the server take a free port, and startServer copies the server's base URL
        // into BaseCoverpageNetworkRequest.BASE_URL.
        ContentServer server = LibraryTestSupport.startServer(new File("stubs/contentserver/data"), new File("target/contentserver-inbox"));
        LibraryActivity activity = LibraryTestSupport.startLibrary().get();
        ListView list = activity.findViewById(R.id.library_list_view);
        // The check covers only rows that are laid out at that moment. startLibrary has already
        // waited for the spring issue, so the list is not empty here.
        LibraryTestSupport.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((LibraryItemView) list.getChildAt(i)).getCoverImageView().getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        View decor = activity.getWindow().getDecorView();
        // The window's size comes from the qualifiers w360dp-h640dp-xhdpi: at xhdpi's factor of
        // two this is 720 by 1280 pixels, less nothing, since the decor view spans the window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/library.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Library at " + server.getBaseUrl() + ", screenshot target/library.png");
        for (int i = 0; i < list.getChildCount(); i++) {
            LibraryItemView item = (LibraryItemView) list.getChildAt(i);
            System.out.println("  " + item.getActionTitleText().getText() + ": [" + item.getActionButton().getText() + "]");
        }
        server.stop();
        LibraryTestSupport.stop();
    }
}
