/*
 * Robolectric tests for Publication.updateWithJSONObject, which applies one sync record to a
 * stored issue. Each test inserts a title with record id 1 and an issue with record id 42, and
 * then applies a JSON change naming that title and issue. One test checks that a free issue loses
 * its price row. The other checks that the record's tag ids become tag links of the issue.
 */
package com.brisanor.android.lcmn.models.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicationTest {

    private DaoSession session;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
        session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
    }

    @After
    public void tearDown() throws Exception {
        LibraryTestSupport.stop();
    }

    /**
     * The record ids match the change's titleId 1 and id 42. Inserting gives both rows database
     * ids that the tests load by.
     */
    private Publication addIssue42() {
        Title title = new Title();
        title.setRecordId(1);
        title.setName("Magazine");
        session.getTitleDao().insert(title);
        Publication issue = new Publication();
        issue.setRecordId(42);
        session.getPublicationDao().insert(issue);
        return issue;
    }

    /**
     * The change marks the issue free and has no tags key, so a test adds tags only when it needs
     * them.
     */
    private static JSONObject change() throws Exception {
        return new JSONObject()
                .put("id", 42).put("titleId", 1).put("name", "Issue 42").put("appStoreProductIdentifier", "issue.42")
                .put("releaseDate", 1690000000L).put("sandbox", false).put("formatVersion", 1).put("version", 2)
                .put("coverAspectRatio", 0.75).put("clearedForSale", true).put("isFree", true)
                .put("coverURL", "cover.jpg").put("libraryZIPURL", "preview.zip").put("sampleURL", "");
    }

    @Test
    public void issueThatTurnedFreeInASyncDropsItsPrice() throws Exception {
        Publication issue = addIssue42();
        Price price = new Price();
        price.setValue("2.99");
        price.setIsDirty(false);
        price.setFk_publication_id(issue.getId());
        // The price is linked both ways, by its publication key and by setPrice, and update stores
        // the link in the issue's row.
        session.getPriceDao().insert(price);
        issue.setPrice(price);
        issue.update();

        assertTrue(issue.updateWithJSONObject(change(), session));
        // The update writes the dropped price link to the issue's row after the JSON has been
        // applied.
        issue.update();

        assertNull(issue.getPrice());
        // The price row itself is deleted, not only unlinked from the issue.
        assertNull(session.getPriceDao().load(price.getId()));
        // Clearing the session's cache makes the next load read the row from the database. A price
        // key of 0 there means the stored row has no price.
        session.clear();
        assertEquals(0, session.getPublicationDao().load(issue.getId()).getFk_price_id());
    }

    @Test
    public void tagsOfASyncAreFoundThroughTheIssue() throws Exception {
        Publication issue = addIssue42();

        // Tag ids 3 and 5 become two link rows, and the first link holds tag 3, the first id in
        // the array.
        assertTrue(issue.updateWithJSONObject(change().put("tags", new JSONArray().put(3).put(5)), session));

        assertEquals(2, issue.getPublicationTags().size());
        assertEquals(3, issue.getPublicationTags().get(0).getFk_tag_id());
    }
}
