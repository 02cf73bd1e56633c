package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.lcmn.models.database.Publication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's full-text search on the sample issue, from the search item of the action bar to the highlighted page.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationReaderSearchTest {

    private final ReaderTouches touches = new ReaderTouches();

    private ReaderActivity reader;

    private SearchView searchView;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // the reader closes the search's database and forgets its query when it is destroyed
        TextSearchManager.getInstance().onDestroy();
        LibraryTestSupport.stop();
    }

    /**
     * The reader's options menu is created when the activity is set up, before the first tap needs it.
     */
    private static MenuItem searchItem(ReaderActivity reader) {
        return shadowOf(reader).getOptionsMenu().findItem(R.id.action_search);
    }

    /**
     * Opens the sample issue, shows the bars with a tap on the page and opens the search with its item.
     */
    private ListView openSearch() throws Exception {
        return openSearch(touches.install());
    }

    private ListView openSearch(Publication issue) throws Exception {
        reader = touches.open(issue);
        touches.tap(ReaderTouches.page(reader), 160, 200);
        // The search item shows only on an issue that has text.db, and only once the bars are
        // shown.
        assertTrue(searchItem(reader).isVisible());
        searchView = (SearchView) searchItem(reader).getActionView();
        // Expands the search view as a tap on its icon would.
        searchView.setIconified(false);
        touches.idle(600);
        return (ListView) reader.findViewById(R.id.textSearchListView);
    }

    private void type(String query, Callable<Boolean> done) throws Exception {
        // With submit false, the search must run on the text change alone.
        searchView.setQuery(query, false);
        touches.await(done);
    }

    private String info() {
        return ((TextView) reader.findViewById(R.id.textSearchInfoTextView)).getText().toString();
    }

    /**
     * Each row as its page and its snippet, the found text in brackets; each with its thumbnail shown.
     */
    private List<String> rows(ListView list) throws Exception {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            String page = ((TextView) row.findViewById(R.id.textSearchItemPageTextView)).getText().toString();
            Spanned snippet = (Spanned) ((TextView) row.findViewById(R.id.textSearchItemSubTextTextView)).getText();
            // Only the first colored span is read; a row without one would throw here, so every
            // row must show its found text.
            ForegroundColorSpan found = snippet.getSpans(0, snippet.length(), ForegroundColorSpan.class)[0];
            String text = snippet.toString();
            rows.add(page + " " + text.substring(0, snippet.getSpanStart(found)) + "[" + text.substring(snippet.getSpanStart(found),
                    snippet.getSpanEnd(found)) + "]" + text.substring(snippet.getSpanEnd(found)));

            final ImageView thumb = (ImageView) row.findViewById(R.id.textSearchItemThumbImageView);
            // Waits for each row's thumbnail; a row that never gets one times the test out.
            touches.await(() -> thumb.getDrawable() != null);
            assertNotNull(thumb.getDrawable());
        }
        return rows;
    }

    /**
     * The highlights the page under the pager shows, in page pixels.
     */
    private List<String> highlights() {
        List<String> highlights = new ArrayList<String>();
        ViewGroup content = ReaderTouches.page(reader).getInteractiveContent();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Highlights are the visible children tagged with a Rect; hidden ones are left out.
            if (child.getTag() instanceof Rect && child.getVisibility() == View.VISIBLE) {
                highlights.add(child.getLeft() + "," + child.getTop() + "," + child.getRight() + "," + child.getBottom());
            }
        }
        // Sorting as strings makes the order independent of child order. "195,…" sorts before
        // "20,…" because '1' comes before '2'.
        Collections.sort(highlights);
        return highlights;
    }

    @Test
    public void withoutTextDbTheIssueHasNoSearchItem() throws Exception {
        Publication issue = touches.install();
        // The assert makes sure text.db existed before the check.
        assertTrue(new File(issue.getStorageRootFolder(), "text.db").delete());
        ReaderActivity reader = touches.open(issue);
        touches.tap(ReaderTouches.page(reader), 160, 200);
        assertFalse(searchItem(reader).isVisible());
    }

    @Test
    public void aWordAndAPhraseListTheirPagesAndAResultOpensItsPageHighlighted() throws Exception {
        final ListView list = openSearch();

        // Three hits: the title and the text of page 1, and page 3.
        type("spring", () -> list.getChildCount() == 3);
        // Row labels count from 1, while the pager counts from 0, so "Page 2" opens pager item 1.
        assertEquals("[Page 1 ...[Spring] issue..., Page 1 ...Welcome to the [spring] issue. The café on ..., "
                + "Page 3 ...w their work at the [spring] festival in the old...]", rows(list).toString());

        type("market square", () -> list.getChildCount() == 2);
        assertEquals("[Page 1 ...ue. The café on the [market square] opens again in May...., "
                + "Page 2 ...ouncil meets at the [market square] on Monday. Young ru...]", rows(list).toString());

        View second = list.getChildAt(1);
        touches.tap(list, list.getWidth() / 2f, (second.getTop() + second.getBottom()) / 2f);
        touches.await(() -> highlights().size() == 2);
        assertEquals(1, reader.getViewPager().getCurrentItem());
        // Choosing a result hides the search view.
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.textSearchView).getVisibility());
        // the phrase wraps from the end of one line to the start of the next
        assertEquals("[195,70,237,84, 20,88,62,102]", highlights().toString());
    }

    @Test
    public void aRowReusedForAHitWithoutThumbnailShowsNone() throws Exception {
        Publication issue = touches.install();
        // the second page's text is listed for a tenth page, which the issue lacks
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(issue.getStorageRootFolder(), "text.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE blocks SET page = 9 WHERE page = 1");
        db.close();
        final ListView list = openSearch(issue);
        type("spring", () -> list.getChildCount() == 3);
        // Loads the thumbnails of all three rows, so the row reused for page 10 has one to drop.
        rows(list);

        // the second row now shows the hit on the tenth page
        type("market square", () -> list.getChildCount() == 2);
        // The page column counts from 0, so page 9 is labeled "Page 10".
        assertEquals("Page 10", ((TextView) list.getChildAt(1).findViewById(R.id.textSearchItemPageTextView)).getText().toString());
        final ImageView thumb = (ImageView) list.getChildAt(1).findViewById(R.id.textSearchItemThumbImageView);
        // The row that showed a thumbnail must lose it, as page 10 has none.
        touches.await(() -> thumb.getDrawable() == null);
        assertNull(thumb.getDrawable());
    }

    @Test
    public void aHitWithoutWordsAndAPageDroppedWhileItsWordsLoadLeaveLaterHitsHighlighted() throws Exception {
        Publication issue = touches.install();
        // the text of page 2 has no words listed, its title has
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(issue.getStorageRootFolder(), "text.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM words WHERE block_id = 4");
        db.close();
        final ListView list = openSearch(issue);
        type("market square", () -> list.getChildCount() == 2);
        View second = list.getChildAt(1);
        touches.tap(list, list.getWidth() / 2f, (second.getTop() + second.getBottom()) / 2f);
        // The highlights are read only once loader 2 is gone too, so nothing is still on its way.
        touches.await(() -> reader.getViewPager().getCurrentItem() == 1 && reader.getLoaderManager().getLoader(2) == null);
        assertEquals("[]", highlights().toString());

        // The tap shows the bars again so the search can reopen.
        touches.tap(ReaderTouches.page(reader), 160, 200);
        searchView.setIconified(false);
        type("news", () -> list.getChildCount() == 1);
        // bottom / 2 is the middle of the first row only while that row starts at the top of the
        // list.
        touches.tap(list, list.getWidth() / 2f, list.getChildAt(0).getBottom() / 2f);
        touches.await(() -> highlights().size() == 1);
        // The hit without words does not keep a later hit from being highlighted.
        assertEquals("[70,24,110,46]", highlights().toString());

        // page 1 asks for the words of its hit, and the pager drops it before the answer comes
        touches.tap(ReaderTouches.page(reader), 160, 200);
        searchView.setIconified(false);
        type("spring", () -> list.getChildCount() == 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The pager moves on right after the click, before the words of the hit arrive.
        reader.getViewPager().setCurrentItem(3, false);
        touches.await(() -> reader.getLoaderManager().getLoader(2) == null);
        // The answer that comes late must not move the pager back from page 3.
        assertEquals(3, reader.getViewPager().getCurrentItem());
    }

    @Test
    public void noHitAndAShortQuerySaySoAndClosingTheSearchTogglesTheBarsOnce() throws Exception {
        openSearch();
        final String noResults = reader.getString(R.string.Reader_Search_NoResults_Text);
        // 3 is the least number of characters searched, and "ca" has two.
        final String minimum = String.format(reader.getString(R.string.Reader_Search_MinimumChars_Text), 3);

        type("zebra", () -> info().equals(noResults));
        assertEquals(noResults, info());
        type("ca", () -> info().equals(minimum));
        assertEquals(minimum, info());

        // the bars were shown when the search opened: one toggle hides them, a second would show them again;
        // the first tap on the close button empties the query, the second closes the search
        searchView.setIconified(true);
        searchView.setIconified(true);
        touches.idle(600);
        // After the close, the search is hidden, the action bar is gone and the strips are gone.
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.textSearchView).getVisibility());
        assertFalse(reader.getActionBar().isShowing());
        assertEquals(View.GONE, reader.findViewById(R.id.horizontalNavigationGroup).getVisibility());
    }
}
