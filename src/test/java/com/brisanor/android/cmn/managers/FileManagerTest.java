/*
 * Reads the sample issue folder into a PublicationVO with FileManager.obtainPublicationVO and
 * checks that categories, pages and topics carry paths resolved against that folder. It then hands
 * the result to a PublicationStore and checks the flattened page list and when the current-page
 * listener fires. A second test writes a truncated descriptor into a temporary folder and checks
 * that the store then reports no publication.
 */
package com.brisanor.android.cmn.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.stores.PublicationStore;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample issue of the stand-in content server, read as the reader reads an unpacked issue.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * Absolute and ending in a slash, because the expected paths are built by plain concatenation,
     * as in SAMPLE + "pages/p2.xml"; other test classes import it to reach the same sample.
     */
    public static final String SAMPLE = new File("stubs/contentserver/data/publications/101/content").getAbsolutePath() + "/";

    /**
     * JUnit creates a new empty folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheSamplePublicationIntoTheStore() {
        PublicationVO publicationVO = FileManager.obtainPublicationVO(SAMPLE);

        assertEquals(2, publicationVO.categories.size());
        // Index 1 is the second category; its first page has id 2 and sits at position 2 of the
        // store's flat list, so the first category contributes pages 0 and 1.
        CategoryVO culture = (CategoryVO) publicationVO.categories.get(1);
        assertEquals("Culture", culture.title);
        assertEquals(2, culture.pages.get(0).id);
        assertEquals(SAMPLE + "pages/p2.xml", culture.pages.get(0).dataPathVO.vertical);
        assertEquals(SAMPLE + "thumbs/p2.png", culture.pages.get(0).thumbVO.vertical);
        TopicVO topic = (TopicVO) publicationVO.topics.get(2);
        assertEquals(2, topic.page);
        assertEquals("Exhibitions", topic.title);
        assertEquals(SAMPLE + "topics/t2.png", topic.thumbVO.src);

        final List<Integer> changes = new ArrayList<Integer>();
        PublicationStore store = new PublicationStore();
        store.setOnPublicationListener(new PublicationStore.OnPublicationListener() {
            @Override
            public void onChangeCurrentPage(PageVO pageVO, int position) {
                changes.add(position);
            }
        });
        // Setting the publication makes the first page current without calling the listener; only
        // the explicit setCurrentPage below calls it, once.
        store.setPublicationVO(publicationVO);
        assertEquals(0, changes.size());
        List<PageVO> pages = store.getPages();
        assertEquals(4, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            assertEquals(i, pages.get(i).id);
        }
        // The store's list holds the same PageVO objects as the categories, not copies.
        assertSame(culture.pages.get(0), pages.get(2));
        assertSame(pages.get(0), store.getCurrentPage());

        store.setCurrentPage(pages.get(3), 3);
        assertEquals(3, store.getCurrentPagePosition());
        assertEquals(1, changes.size());
    }

    @Test
    public void aFolderWithABrokenDescriptorHasNoPublication() throws Exception {
        FileWriter writer = new FileWriter(new File(folder.getRoot(), FileManager.PUBLICATION_DESCRIPTOR));
        // Cut off inside an open page element, so the XML cannot be parsed.
        writer.write("<publication><category title=\"News\"><page>");
        writer.close();
        PublicationStore store = new PublicationStore();
        // Whatever obtainPublicationVO returns for the broken descriptor, the store must end up
        // without a publication.
        store.setPublicationVO(FileManager.obtainPublicationVO(folder.getRoot().getAbsolutePath() + "/"));
        assertFalse(store.isPublication());
    }
}
