package com.brisanor.android.lcmn.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreview;
import com.brisanor.android.lcmn.models.database.PublicationPreviewsAvailability;

import contentserver.ContentServer;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicationPreviewsStoreTest {

    private Context context;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        context = LibraryTestSupport.start();
        server = LibraryTestSupport.startServer(new File("stubs/contentserver/data"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        LibraryTestSupport.stop();
    }

    @Test
    public void previewsAreDownloadedAndStored() throws Exception {
        final PublicationStore publications = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
        LibraryCpgManager.getInstance().getEntity(SyncManager.class).performSync();
        LibraryTestSupport.waitFor(() -> publications.getPublicationWithProductIdentifier("com.example.samplemagazine.issue101") != null);
        Publication spring = publications.getPublicationWithProductIdentifier("com.example.samplemagazine.issue101");
        final Object[] answer = new Object[1];

        PublicationPreviewsStore.getInstance().obtainPreviews(spring, new PublicationPreviewsStore.PreviewDownloaderListener() {
            @Override
            public void onComplete(Object response) {
                answer[0] = response;
            }

            @Override
            public void onError(Throwable error) {
                answer[0] = error;
            }
        }, context);

        LibraryTestSupport.waitFor(() -> answer[0] != null);
        List<PublicationPreview> previews = PublicationPreviewsStore.getInstance().getPreviewsViaPublication(spring);
        assertEquals(answer[0], previews);
        assertEquals("Cover story", previews.get(0).getTitle());
        assertEquals("Exhibitions and books of the season.", previews.get(1).getDescription());
        assertTrue(previews.get(1).getImage().length > 0);
        assertEquals(PublicationPreviewsAvailability.AVAILABLE, spring.getPreviewsAvailabilityEnum());
    }
}
