/*
 * Exercises full-text search on the sample issue's text.db through the TextSearchManager
 * singleton. Before each test it is pointed at the sample folder and bound to a newly built
 * activity's LoaderManager, and it is released with onDestroy afterwards. Queries run through
 * loaders: search and executeQueryAsync return at once, and the Result listener's await blocks
 * until delivery, then hands back its own copy of the rows. The tests cover word and phrase hits
 * with snippets, accent folding, null results, closing of database cursors, an issue without
 * text.db, and the word rectangles a page uses for highlights.
 */
package com.brisanor.android.cmn.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.fulltextsearch.TextSearchContract;
import com.brisanor.android.lcmn.LibraryTestSupport;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's full-text search on the sample issue's text.db, through the manager's loaders as
 * the search view and the pages use them.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSearchManagerTest {

    /**
     * The shared singleton; setUp re-points it at the sample and re-inits it for each test's
     * activity, and tearDown releases it.
     */
    private TextSearchManager manager;

    private Activity activity;

    @Before
    public void setUp() {
        // A started activity supplies the LoaderManager the search loaders run on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = TextSearchManager.getInstance();
        manager.setPublicationPath(FileManagerTest.SAMPLE);
        manager.init(activity, activity.getLoaderManager());
    }

    @After
    public void tearDown() {
        manager.onDestroy();
    }

    /** Runs the loaders until the listener has its result, a copy of the delivered rows (the query loader closes its cursor after the delivery). */
    private static class Result implements TextSearchManager.OnQueryListener {
        /**
         * Set even when the delivered cursor is null, so await also returns for a search with no
         * result.
         */
        boolean finished;
        MatrixCursor cursor;

        @Override
        public void onLoadFinished(Cursor cursor) {
            finished = true;
            if (cursor != null) {
                this.cursor = new MatrixCursor(cursor.getColumnNames());
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        // Every column is copied as a string; later getInt calls on the
                        // MatrixCursor parse those strings back into numbers.
                        row[i] = cursor.getString(i);
                    }
                    this.cursor.addRow(row);
                }
            }
        }

        Cursor await() throws Exception {
            // Blocks until onLoadFinished has run, then returns the copy, or null when no cursor
            // was delivered.
            LibraryTestSupport.waitFor(() -> finished);
            return cursor;
        }
    }

    private Cursor search(String query) throws Exception {
        Result result = new Result();
        manager.search(query, result);
        return result.await();
    }

    /** Page and found text of each hit, cut from the snippet by its offsets. */
    private static List<String> hits(Cursor cursor) {
        List<String> hits = new ArrayList<String>();
        // Fails on an empty cursor, so hits() is only used for queries expected to match.
        assertTrue(cursor.moveToFirst());
        do {
            String snippet = cursor.getString(cursor.getColumnIndexOrThrow("snippet_text"));
            int offset = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_find_offset"));
            int length = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_find_length"));
            // Each entry is page:text; for example page 0 with offset 4 and length 6 gives "0:"
            // followed by snippet.substring(4, 10).
            hits.add(cursor.getInt(cursor.getColumnIndexOrThrow("page")) + ":" + snippet.substring(offset, offset + length));
        } while (cursor.moveToNext());
        return hits;
    }

    @Test
    public void aWordAndAPhraseAreFoundOnEachPageWithTheirSnippets() throws Exception {
        assertTrue(manager.isTextSearchSupported());

        // Matching ignores case: "spring" finds "Spring" and "spring" on page 0 and one "spring"
        // on page 2, in that order.
        assertEquals("[0:Spring, 0:spring, 2:spring]", hits(search("spring")).toString());

        Cursor cursor = search("Market Square");
        assertEquals("[0:market square, 1:market square]", hits(cursor).toString());
        assertTrue(cursor.moveToFirst());
        // The snippet is cut out of the surrounding text, and an ellipsis marks each cut at its
        // start and end.
        assertEquals("...ue. The café on the market square opens again in May....",
                cursor.getString(cursor.getColumnIndexOrThrow("snippet_text")));
        // the manager keeps the folded string for the pages' highlights
        assertEquals("market square", manager.getLastSearchString());
    }

    @Test
    public void anAccentedQueryFindsTheUnaccentedTextAndBack() throws Exception {
        // Accents are folded both ways: "Café" also matches "cafe" on page 3, and "elan" matches
        // "élan", while each hit keeps the page's own spelling and case.
        assertEquals("[0:café, 3:cafe]", hits(search("Café")).toString());
        assertEquals("[1:élan]", hits(search("elan")).toString());
        assertEquals("[3:Naïve]", hits(search("NAÏVE")).toString());
    }

    @Test
    public void noHitAndAQueryUnderTheMinimumGiveNoResult() throws Exception {
        // A query with no hit delivers a null cursor rather than an empty one.
        assertNull(search("zebra"));
        // Two characters are below the search minimum, so this query also delivers null.
        assertNull(search("ca"));
        // a backslash is searched as itself: the word is found, but no snippet holds the backslash
        assertEquals(0, search("spring\\").getCount());
    }

    @Test
    public void theDatabaseCursorsOfASearchAreClosed() throws Exception {
        final List<Cursor> opened = new ArrayList<Cursor>();
        // Opens the database with a cursor factory that records every cursor the queries create,
        // so the test can check afterwards that each one was closed.
        TextSearchManager own = new TextSearchManager() {
            @Override
            protected SQLiteDatabase initializeDatabase(String databasePath) {
                return SQLiteDatabase.openDatabase(databasePath, (db, driver, table, query) -> {
                    Cursor cursor = new SQLiteCursor(driver, table, query);
                    opened.add(cursor);
                    return cursor;
                }, SQLiteDatabase.OPEN_READONLY);
            }
        };
        // A separate activity and LoaderManager keep this instance's loaders apart from the
        // singleton set up in setUp.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        own.setPublicationPath(FileManagerTest.SAMPLE);
        own.init(other, other.getLoaderManager());
        try {
            for (String query : new String[] {"spring", "zebra"}) {
                Result result = new Result();
                own.search(query, result);
                result.await();
            }
            // Each search opens one database cursor, including the one for "zebra" that found
            // nothing.
            assertEquals(2, opened.size());
            for (Cursor cursor : opened) {
                assertTrue(cursor.isClosed());
            }
        } finally {
            // Runs in finally so the instance is released even when an assertion fails.
            own.onDestroy();
        }
    }

    @Test
    public void anIssueWithoutTextDbAnswersAQueryWithNoResult() throws Exception {
        // Releases the sample database before pointing the singleton at a new, empty temporary
        // folder that has no text.db.
        manager.onDestroy();
        manager.setPublicationPath(Files.createTempDirectory("issue").toString() + "/");
        manager.init(activity, activity.getLoaderManager());
        assertFalse(manager.isTextSearchSupported());

        Result result = new Result();
        ArrayList<Integer> blockIds = new ArrayList<Integer>();
        blockIds.add(1);
        // A direct block query, bypassing search, also delivers null when the issue has no
        // database.
        manager.executeQueryAsync(TextSearchContract.makeQuery(TextSearchContract.QueryType.WORDS_BY_BLOCK_IDS,
                blockIds, "market"), result);
        assertNull(result.await());
    }

    @Test
    public void theWordsOfTheHitBlocksComeInReadingOrderWithTheirRectangles() throws Exception {
        // The query ends in a partial word; the later word query uses the manager's last search
        // string, not this literal.
        Cursor blocks = search("market squ");
        // the block ids of one page, collected as a page collects them for its highlights
        ArrayList<Integer> blockIds = new ArrayList<Integer>();
        assertTrue(blocks.moveToFirst());
        do {
            // Only blocks on page 1 are kept, as one page asks only for the highlights of its own
            // blocks.
            if (blocks.getInt(blocks.getColumnIndex("page")) == 1) {
                blockIds.add(blocks.getInt(blocks.getColumnIndex("_id")));
            }
        } while (blocks.moveToNext());

        Result result = new Result();
        manager.executeQueryAsync(TextSearchContract.makeQuery(TextSearchContract.QueryType.WORDS_BY_BLOCK_IDS,
                blockIds, manager.getLastSearchString()), result);
        Cursor words = result.await();

        // consecutive ids in reading order, the phrase wrapping to the next line, rectangles in page pixels
        List<String> found = new ArrayList<String>();
        assertTrue(words.moveToFirst());
        do {
            found.add(words.getInt(words.getColumnIndexOrThrow("_id")) + " "
                    + words.getString(words.getColumnIndexOrThrow("text")) + " "
                    + words.getInt(words.getColumnIndexOrThrow("left")) + ","
                    + words.getInt(words.getColumnIndexOrThrow("top")) + ","
                    + words.getInt(words.getColumnIndexOrThrow("right")) + ","
                    + words.getInt(words.getColumnIndexOrThrow("bottom")));
        } while (words.moveToNext());
        // Word 25 "market" ends one line at x 195 to 237, and word 26 "square" starts the next
        // line at the left, x 20 to 62, y 88 to 102.
        assertEquals("[25 market 195,70,237,84, 26 square 20,88,62,102]", found.toString());
    }
}
