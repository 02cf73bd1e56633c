/*
 * Robolectric tests that install the sample issue through ReaderTouches, open it in the reader and
 * drive it with synthetic taps, swipes, double taps and pinches. The looper is then idled or
 * awaited until animations and page jumps settle, and the test checks the pager position, strip
 * centring, topic list, zoom scale and back handling. setUp rebuilds the app's singletons and
 * database before each test, and tearDown closes them, so an installed issue and its reading page
 * never leak into the next test.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.managers.FileManager;
import com.brisanor.android.cmn.ui.MViewPager;
import com.brisanor.android.cmn.ui.PageView;
import com.brisanor.android.cmn.ui.TopicsListView;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.ConfigurationStore;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The reader on the sample issue: paging, reading mode and its strips, topics, bottom bar, zoom and back.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationReaderActivityTest {

    /**
     * JUnit creates a new instance for each test method, so each test has its own ReaderTouches.
     * That instance does the installing, the opening and the gestures.
     */
    private final ReaderTouches touches = new ReaderTouches();

    @Before
    public void setUp() throws Exception {
        // This must run before anything reaches LibraryCpgManager or installs the issue, because
        // it replaces those singletons with fresh ones.
        LibraryTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // This closes the stores' SQLite helpers and clears the singletons and event bus, so the
        // next test starts on its own database.
        LibraryTestSupport.stop();
    }

    /**
     * The item whose middle is nearest the middle of the strip.
     */
    private static View centered(RecyclerView strip) {
        // The result stays null when the strip has no children.
        View centered = null;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            // Comparing left plus right with the width compares doubled midpoints and avoids
            // halving. For example, with width 360, a child spanning 100 to 260 scores 0 and wins.
            // Because the test is strictly less, a tie keeps the earlier child.
            if (centered == null || Math.abs(child.getLeft() + child.getRight() - strip.getWidth())
                    < Math.abs(centered.getLeft() + centered.getRight() - strip.getWidth())) {
                centered = child;
            }
        }
        return centered;
    }

    private void tapItem(RecyclerView strip, int position) {
        // The position must be laid out on screen; otherwise findViewByPosition gives null and the
        // next line fails.
        View item = strip.getLayoutManager().findViewByPosition(position);
        // The tap lands at the item's horizontal middle and the strip's vertical middle. For
        // example, an item from 200 to 320 in a strip 100 high is tapped at (260, 50).
        touches.tap(strip, (item.getLeft() + item.getRight()) / 2f, strip.getHeight() / 2f);
    }

    @Test
    public void opensTheIssueOfTheLibraryAtThePageLastReadAndKeepsThePageRead() throws Exception {
        Publication issue = touches.install();
        // The page last read is saved in the database before the reader opens, so the reader must
        // take its start page from there.
        issue.setCurrentReadingPage(1);
        issue.update();
        ActivityController<PublicationReaderActivity> controller = Robolectric.buildActivity(PublicationReaderActivity.class,
                new Intent().putExtra("extra_publication_identifier", ReaderTouches.IDENTIFIER)).setup();
        MViewPager pager = controller.get().getViewPager();
        // The sample issue has four pages, and the pager opens on index 1, the saved page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // The jump skips animation. Pausing the activity is what writes the current page back, and
        // refresh reloads the row so the check sees the stored value.
        pager.setCurrentItem(3, false);
        controller.pause();
        issue.refresh();
        assertEquals(3, issue.getCurrentReadingPage().intValue());
    }

    @Test
    public void swipesPagesAndTheStripsInReadingModeFollowAndJump() throws Exception {
        final ReaderActivity reader = touches.open();
        final MViewPager pager = reader.getViewPager();

        // Each swipe advances the pager by one page, so two swipes take it from 0 to 2.
        touches.swipe(pager, 250, 30, 200);
        touches.swipe(pager, 250, 30, 200);
        assertEquals(2, pager.getCurrentItem());

        // A tap on the page enters reading mode, which shows the category and thumbnail strips
        // together with the action bar.
        touches.tap(ReaderTouches.page(reader), 160, 200);
        ViewGroup strips = (ViewGroup) reader.findViewById(R.id.horizontalNavigationGroup);
        assertEquals(View.VISIBLE, strips.getVisibility());
        assertTrue(reader.getActionBar().isShowing());
        RecyclerView categories = (RecyclerView) strips.getChildAt(0);
        RecyclerView thumbs = (RecyclerView) strips.getChildAt(1);
        // The strips centre on the current page: the category strip on page 2's category, Culture,
        // and the thumbnail strip on position 2.
        assertEquals("Culture", ((TextView) centered(categories)).getText().toString());
        assertEquals(2, thumbs.getLayoutManager().getPosition(centered(thumbs)));

        // Tapping a thumbnail moves the pager to that page. The test awaits because the jump and
        // the strip's recentring settle over looper time.
        tapItem(thumbs, 3);
        touches.await(() -> pager.getCurrentItem() == 3);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, thumbs.getLayoutManager().getPosition(centered(thumbs)));

        // Tapping the first category, News, jumps to the first page of that category, which is
        // index 0.
        tapItem(categories, 0);
        touches.await(() -> pager.getCurrentItem() == 0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("News", ((TextView) centered(categories)).getText().toString());

        // A tap on the overlay leaves reading mode, hiding the strips and the action bar again.
        touches.tap(reader.findViewById(R.id.overlay));
        assertEquals(View.GONE, strips.getVisibility());
        assertFalse(reader.getActionBar().isShowing());
    }

    @Test
    public void topicsCoverContentsShareAndBack() throws Exception {
        ApplicationConfiguration configuration = new ApplicationConfiguration();
        // The share body is stored with HTML markup before the reader opens. The share intent
        // later carries it as plain text, starting with "Read this".
        configuration.setShareEmailBody("Read <b>this</b>");
        LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).insertOrReplace(configuration);
        ReaderActivity reader = touches.open();
        final MViewPager pager = reader.getViewPager();
        touches.tap(ReaderTouches.page(reader), 160, 200);

        Menu menu = shadowOf(reader).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_topics).isVisible());
        // Topics are opened from the options menu. The 600 ms idle lets the transition finish,
        // after which the topic list has replaced the strips.
        menu.performIdentifierAction(R.id.action_topics, 0);
        touches.idle(600);
        TopicsListView topics = (TopicsListView) reader.findViewById(R.id.topicsListView);
        View strips = reader.findViewById(R.id.horizontalNavigationGroup);
        assertEquals(View.VISIBLE, topics.getVisibility());
        assertEquals(View.GONE, strips.getVisibility());
        // Clicking the topic at position 2 moves the pager to page 2.
        topics.performItemClick(topics, 2, 0);
        touches.idle(100);
        assertEquals(2, pager.getCurrentItem());

        // The contents button swaps the topic list back for the strips.
        touches.tap(reader.findViewById(R.id.contentImageButton));
        assertEquals(View.GONE, topics.getVisibility());
        assertEquals(View.VISIBLE, strips.getVisibility());

        // The cover button returns to page 0, awaited because the move settles over looper time.
        touches.tap(reader.findViewById(R.id.coverImageButton));
        touches.await(() -> pager.getCurrentItem() == 0);
        assertEquals(0, pager.getCurrentItem());

        touches.tap(reader.findViewById(R.id.shareAppImageButton));
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Read this"));

        // The first back leaves reading mode and hides the strips without finishing; only the
        // second back finishes the reader.
        reader.onBackPressed();
        touches.idle(600);
        assertEquals(View.GONE, strips.getVisibility());
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aTopicWithoutItsThumbnailFileShowsNoImage() throws Exception {
        Publication issue = touches.install();
        // The descriptor now points the topic at t2.gif instead of t2.png, so that topic has no
        // thumbnail file.
        LibraryTestSupport.change(issue.getStorageRootFolder(), FileManager.PUBLICATION_DESCRIPTOR, "topics/t2.png", "topics/t2.gif");
        ReaderActivity reader = touches.open(issue);
        touches.tap(ReaderTouches.page(reader), 160, 200);
        shadowOf(reader).getOptionsMenu().performIdentifierAction(R.id.action_topics, 0);
        touches.idle(600);

        TopicsListView topics = (TopicsListView) reader.findViewById(R.id.topicsListView);
        // Of the three topic rows, the first shows an image and the third, whose file is missing,
        // shows none.
        assertEquals(3, topics.getChildCount());
        assertNotNull(((ImageView) topics.getChildAt(0).findViewById(R.id.topicImageView)).getDrawable());
        assertNull(((ImageView) topics.getChildAt(2).findViewById(R.id.topicImageView)).getDrawable());
        // the first row, recycled for the third topic, drops the first topic's image
        View row = topics.getAdapter().getView(2, topics.getChildAt(0), topics);
        assertNull(((ImageView) row.findViewById(R.id.topicImageView)).getDrawable());
    }

    @Test
    public void pinchAndDoubleTapZoomAPageAndBackZoomsAZoneOut() throws Exception {
        ReaderActivity reader = touches.open();
        PageView page = ReaderTouches.page(reader);
        // The fit scale, the scale the page opens at, is the baseline for the zoom checks.
        float fit = page.getFitScale();

        // The first double tap zooms to the maximum scale and the second returns to fit. The pinch
        // must leave the page at least 0.1 above fit.
        touches.doubleTap(page, 160, 200);
        assertEquals(page.getMaxScale(), page.getActualScale(), 0.01f);
        touches.doubleTap(page, 160, 200);
        assertEquals(fit, page.getActualScale(), 0.01f);
        touches.pinch(page, 160, 200, 100, 250);
        assertTrue(page.getActualScale() > fit + 0.1f);

        // Page 2 holds a gallery zone. Pinching it moves the zone into the zoom helper view, and
        // back must return it to its first parent after the 1000 ms animation without finishing
        // the reader.
        reader.getViewPager().setCurrentItem(2, false);
        touches.idle(100);
        GalleryZoneView gallery = ReaderTouches.zone(reader, GalleryZoneView.class);
        ViewParent content = gallery.getParent();
        touches.pinch(gallery, 60, 50, 40, 300);
        assertSame(reader.findViewById(R.id.zoomHelperView), gallery.getParent());
        reader.onBackPressed();
        touches.idle(1000);
        assertSame(content, gallery.getParent());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void aFingerDownWhileADoubleTapZoomsLeavesThePageWhereTheZoomTakesIt() throws Exception {
        ReaderActivity reader = touches.open();
        PageView page = ReaderTouches.page(reader);
        touches.doubleTap(page, 160, 200);
        // This records the scroll position reached by a maximum zoom from (160, 200), for
        // comparison after the interrupted zoom.
        String zoomed = page.getScrollX() + "," + page.getScrollY();
        touches.doubleTap(page, 160, 200);

        // a double tap zooms in again, and a finger lands on the page and stays while it zooms
        for (int i = 0; i < 3; i++) {
            // The up event reuses the down time, so each pair forms one tap. The first two pairs,
            // 40 ms apart, make a double tap, and on the third pass the finger stays down for 600
            // ms while that zoom runs.
            long down = SystemClock.uptimeMillis();
            ReaderTouches.touch(page, MotionEvent.ACTION_DOWN, 160, 200, down);
            if (i == 2) {
                touches.idle(600);
            }
            ReaderTouches.touch(page, MotionEvent.ACTION_UP, 160, 200, down);
            touches.idle(40);
        }
        assertEquals(page.getMaxScale(), page.getActualScale(), 0.01f);
        assertEquals(zoomed, page.getScrollX() + "," + page.getScrollY());
    }

    @Test
    public void aZoneZoomedOutTwiceOrClearedAsItZoomsInIsBackInPlace() throws Exception {
        ReaderActivity reader = touches.open();
        reader.getViewPager().setCurrentItem(2, false);
        touches.idle(100);
        GalleryZoneView gallery = ReaderTouches.zone(reader, GalleryZoneView.class);
        ViewParent content = gallery.getParent();
        // The zone's position and layout size are recorded before any zoom, so the test can prove
        // the zone is put back exactly.
        String place = gallery.getLeft() + "," + gallery.getTop() + " " + gallery.getLayoutParams().width + "x" + gallery.getLayoutParams().height;
        ZoomManager zoom = (ZoomManager) reader.findViewById(R.id.zoomHelperView);

        zoom.zoomIn(gallery);
        touches.idle(1000);
        // Two zoom-outs in a row must still leave the zone back in its first parent once the
        // animation settles.
        zoom.zoomOut(gallery);
        zoom.zoomOut(gallery);
        touches.idle(1000);
        assertSame(content, gallery.getParent());

        // Clearing while the zoom-in is still animating must also return the zone, with the
        // position and size it had before.
        zoom.zoomIn(gallery);
        zoom.clear();
        touches.idle(1000);
        assertSame(content, gallery.getParent());
        assertEquals(place, gallery.getLeft() + "," + gallery.getTop() + " " + gallery.getLayoutParams().width + "x" + gallery.getLayoutParams().height);
    }

    @Test
    public void aFolderWithoutItsDescriptorOpensNoPages() throws Exception {
        Publication issue = touches.install();
        // Without the descriptor the reader builds no pager adapter, so there are no pages.
        new File(issue.getStorageRootFolder(), FileManager.PUBLICATION_DESCRIPTOR).delete();
        ReaderActivity reader = touches.open(issue);
        assertNull(reader.getViewPager().getAdapter());

        // A tap still shows the bottom bar. The first back hides it after the 600 ms idle, and the
        // second back finishes the reader.
        touches.tap(reader.getViewPager());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bottomBarFromHorizontalNavigationGroup).getVisibility());
        reader.onBackPressed();
        touches.idle(600);
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }
}
