/*
 * Robolectric tests for PublicationStore queries on issues inserted directly, with release dates
 * counted back from now. One test lists content-server issues by tag id and by negative pseudo-tag
 * ids, first with a non-sandbox device row and then with the same row switched to sandbox. One
 * test picks downloaded issues whose last read is older than each automatic-delete period. One
 * test finds a tag link by its record id.
 */
package com.brisanor.android.lcmn.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PublicationOrigin;
import com.brisanor.android.lcmn.models.database.PublicationTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicationStoreTest {

    /**
     * One day in milliseconds, 86,400,000. Because DAY is a long, days * DAY is computed in long
     * arithmetic. For 600 days that gives 51,840,000,000, which is too large for an int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private DaoSession session;
    private PublicationStore store;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
        session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
        store = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
    }

    @After
    public void tearDown() throws Exception {
        LibraryTestSupport.stop();
    }

    private static Date daysAgo(int days) {
        // A negative count gives a future date. Issue 4, added with -5, is released five days from
        // now.
        return new Date(System.currentTimeMillis() - days * DAY);
    }

    /**
     * Every issue is stored as live and from the content server. Its tag links point at its record
     * id, not at its database id.
     */
    private Publication addIssue(long recordId, int releasedDaysAgo, boolean sandbox, PublicationDownloadState state,
                                 Date lastRead, long... tagIds) {
        Publication issue = new Publication();
        issue.setRecordId(recordId);
        issue.setName("Issue " + recordId);
        issue.setReleaseDate(daysAgo(releasedDaysAgo));
        issue.setIsSandbox(sandbox);
        issue.setDeletedLogical(false);
        issue.setOriginEnum(PublicationOrigin.CONTENT_SERVER);
        issue.setDownloadStateEnum(state);
        issue.setLastReadDate(lastRead);
        session.getPublicationDao().insert(issue);
        for (long tagId : tagIds) {
            PublicationTag link = new PublicationTag();
            link.setFk_tag_id(tagId);
            link.setFk_publication_id(recordId);
            session.getPublicationTagDao().insert(link);
        }
        return issue;
    }

    private static List<Long> records(List<Publication> publications) {
        List<Long> records = new ArrayList<>();
        for (Publication publication : publications) {
            records.add(publication.getRecordId());
        }
        return records;
    }

    /**
     * Sorted for queries whose result order the tests do not check.
     */
    private static List<Long> sortedRecords(List<Publication> publications) {
        List<Long> records = records(publications);
        Collections.sort(records);
        return records;
    }

    @Test
    public void contentServerListFollowsTagAndPseudoTags() {
        Device device = new Device();
        device.setIsSandbox(false);
        session.getDeviceDao().insert(device);
        addIssue(1, 30, false, PublicationDownloadState.FINISHED, null, 5);
        addIssue(2, 20, false, PublicationDownloadState.NONE, null, 6);
        addIssue(3, 10, true, PublicationDownloadState.NONE, null, 5);
        addIssue(4, -5, false, PublicationDownloadState.NONE, null, 5);
        Publication deleted = addIssue(5, 5, false, PublicationDownloadState.NONE, null, 5);
        deleted.setDeletedLogical(true);
        deleted.update();

        // For the non-sandbox device the full list leaves out sandbox issue 3, future issue 4 and
        // deleted issue 5. It is ordered newest release first: issue 2, released 20 days ago, then
        // issue 1, released 30 days ago.
        assertEquals(Arrays.asList(2L, 1L), records(store.getAllPublicationsFromContentServer()));
        assertEquals(Arrays.asList(1L), records(store.getAllPublicationsFromContentServer(5L)));
        assertEquals(Arrays.asList(2L), records(store.getAllPublicationsFromContentServer(6L)));
        // Negative ids are pseudo-tags, not tag rows. The expected lists show which of the issues
        // each one yields.
        assertEquals(Arrays.asList(1L), records(store.getAllPublicationsFromContentServer(-101L)));
        assertTrue(store.getAllPublicationsFromContentServer(-102L).isEmpty());

        device.setIsSandbox(true);
        session.getDeviceDao().update(device);

        // With a sandbox device the sandbox issue and the future issue appear as well, still
        // newest release first. Issue 4, due in five days, comes ahead of issue 3, released ten
        // days ago.
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), records(store.getAllPublicationsFromContentServer(-100L)));
        assertEquals(Arrays.asList(3L), records(store.getAllPublicationsFromContentServer(-102L)));
        assertEquals(Arrays.asList(4L, 3L, 1L), records(store.getAllPublicationsFromContentServer(5L)));
    }

    @Test
    public void automaticDeletePicksDownloadsLastReadBeforeThePeriod() {
        // All of these issues were released 600 days ago, so only the download state and the
        // last-read date decide.
        addIssue(11, 600, false, PublicationDownloadState.FINISHED, daysAgo(3));
        addIssue(12, 600, false, PublicationDownloadState.FINISHED, daysAgo(20));
        addIssue(13, 600, false, PublicationDownloadState.FINISHED, daysAgo(100));
        addIssue(14, 600, false, PublicationDownloadState.FINISHED, daysAgo(500));
        addIssue(15, 600, false, PublicationDownloadState.FINISHED, null);
        addIssue(16, 600, false, PublicationDownloadState.NONE, daysAgo(500));

        // ONE_WEEK picks issues 12, 13 and 14, read 20, 100 and 500 days ago. It leaves out issue
        // 11, read 3 days ago, issue 15, never read, and issue 16, which is not downloaded. Each
        // longer period drops the issues read more recently than itself.
        assertEquals(Arrays.asList(12L, 13L, 14L), sortedRecords(store.getAllPublicationsToAutomaticDelete(AutomaticDeleteValue.ONE_WEEK)));
        assertEquals(Arrays.asList(13L, 14L), sortedRecords(store.getAllPublicationsToAutomaticDelete(AutomaticDeleteValue.ONE_MONTH)));
        assertEquals(Arrays.asList(14L), sortedRecords(store.getAllPublicationsToAutomaticDelete(AutomaticDeleteValue.ONE_YEAR)));
        // NONE yields null, not an empty list.
        assertNull(store.getAllPublicationsToAutomaticDelete(AutomaticDeleteValue.NONE));
    }

    @Test
    public void tagLinkIsFoundByItsRecordId() {
        // The links get record ids 7 and 8 with tag ids 70 and 80. Their database ids are assigned
        // on insert and differ from the record ids, so tag 80 is found only if the lookup uses the
        // record id.
        for (long recordId = 7; recordId <= 8; recordId++) {
            PublicationTag link = new PublicationTag();
            link.setRecordId(recordId);
            link.setFk_tag_id(recordId * 10);
            session.getPublicationTagDao().insert(link);
        }

        assertEquals(80, LibraryCpgManager.getInstance().getEntity(PublicationTagsStore.class).getRecordWithId(8L).getFk_tag_id());
    }
}
