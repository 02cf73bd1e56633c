/*
 * Puts the sample issue into the library and opens it in PublicationReaderActivity, then sends it
 * synthesized touch events for tests. mActivity holds the activity opened or started last. idle
 * advances the main looper in steps of at most 20 ms and draws that activity's decor view after
 * each step, so scrollers and animations progress. Because of this, open or start must come before
 * idle, tap, swipe, doubleTap, pinch or await. page and zone are static lookups on a reader and
 * need no state.
 */
package com.brisanor.android.lcmn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.managers.FileManagerTest;

import com.brisanor.android.cmn.ui.PageView;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens the sample issue in the reader and touches its views as a finger would; time passes in frames that are
 * drawn, as the screen does, so scrollers and zoom animations run.
 */
public class ReaderTouches {

    /**
     * The activity whose window idle draws; null until open or start runs, and idle throws until
     * then.
     */
    private Activity mActivity;

    /**
     * The product identifier of the installed issue, which analytics tests also compare events
     * against.
     */
    public static final String IDENTIFIER = "com.brisanor.sample.issue101";

    /**
     * Set by open from the issue's storage root path.
     */
    private String mPath;

    /**
     * The folder of the opened issue, ending in '/'.
     */
    public String path() {
        return mPath;
    }

    /**
     * The downloaded sample issue in the library's database, unpacked where the library keeps it.
     */
    public Publication install() throws Exception {
        // Record 101 is stored as finished downloading and not deleted, so the library treats it
        // as a downloaded issue; the sample files are then copied into its storage folder.
        Publication issue = new Publication();
        issue.setRecordId(101);
        issue.setProductIdentifier(IDENTIFIER);
        issue.setName("Spring issue");
        issue.setDeletedLogical(false);
        issue.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession()
                .getPublicationDao().insert(issue);
        LibraryTestSupport.copy(new File(FileManagerTest.SAMPLE), issue.getStorageRootFolder());
        return issue;
    }

    public ReaderActivity open() throws Exception {
        return open(install());
    }

    /**
     * Opens the issue as the library does, by its identifier; its media files are known to the media player as
     * files a minute long.
     */
    public ReaderActivity open(Publication issue) {
        // Each media file that exists is registered with a 60000 ms duration and a 10 ms
        // preparation delay; a missing file stays unregistered, so the player does not know it.
        mPath = issue.getStorageRootPath();
        for (String media : new String[] {"zones/sound.wav", "zones/video.mp4"}) {
            if (new File(mPath + media).exists()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mPath + media), new ShadowMediaPlayer.MediaInfo(60000, 10));
            }
        }
        Intent intent = new Intent().putExtra("extra_publication_identifier", issue.getProductIdentifier());
        // setup runs the activity through its creation and resume; the 100 ms of idle frames that
        // follow let the first page lay out.
        ReaderActivity reader = Robolectric.buildActivity(PublicationReaderActivity.class, intent).setup().get();
        mActivity = reader;
        idle(100);
        return reader;
    }

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        mActivity = activity;
        idle(100);
        return activity;
    }

    /**
     * Steps of 20 ms, with the last one shorter: idle(50) runs 20, 20 and 10 ms; drawing is
     * skipped until the root has a nonzero width, and each frame draws into a fresh bitmap of the
     * root's size.
     */
    public void idle(long ms) {
        View root = mActivity.getWindow().getDecorView();
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, ms - t)));
            if (root.getWidth() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /**
     * Lets background work end, until the condition holds (at most 2 s).
     */
    public void await(Callable<Boolean> condition) throws Exception {
        // The real sleep lets background threads progress, and idle runs what they post; after 100
        // rounds it returns without complaint, so callers must assert the outcome themselves.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    /**
     * A single-pointer event in view coordinates, dispatched straight to the view without going
     * through the window, then recycled.
     */
    public static void touch(View view, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(View view, float x, float y) {
        // DOWN and UP share one down time and are 40 ms apart, short enough to count as a tap; the
        // 600 ms afterwards let click handling and animations finish.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        idle(40);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        idle(600);
    }

    public void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    public void doubleTap(View view, float x, float y) {
        // Two down-up pairs 40 ms apart, close enough to be read as one double tap.
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            touch(view, MotionEvent.ACTION_DOWN, x, y, down);
            touch(view, MotionEvent.ACTION_UP, x, y, down);
            idle(40);
        }
        idle(600);
    }

    /**
     * Ten moves 10 ms apart at even steps: from 120 to 10 the moves fall at 109, 98 and so on down
     * to 10, followed by UP at 10.
     */
    public void swipe(View view, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, fromX, y, down);
        for (int i = 1; i <= 10; i++) {
            idle(10);
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, down);
        }
        touch(view, MotionEvent.ACTION_UP, toX, y, down);
        idle(600);
    }

    /**
     * Both pointers sit on x, pointer 0 at y0 and pointer 1 at y1, each a finger with pressure and
     * size 1.
     */
    private static MotionEvent twoFingers(long downTime, int action, float x, float y0, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = i == 0 ? y0 : y1;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers on a vertical line through x, their distance going from one span to the other.
     */
    public void pinch(View view, float x, float centerY, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        // Shifts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, x, centerY - fromSpan / 2, down);
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | second, x,
                centerY - fromSpan / 2, centerY + fromSpan / 2));
        for (int i = 1; i <= 10; i++) {
            idle(10);
            // The span grows in even tenths: from 100 to 300 it goes 120, 140, up to 300.
            float span = fromSpan + (toSpan - fromSpan) * i / 10;
            view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, x, centerY - span / 2, centerY + span / 2));
        }
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | second, x,
                centerY - toSpan / 2, centerY + toSpan / 2));
        // The first finger lifts last, at its final place; the 1000 ms afterwards leave time for a
        // zoom animation to end.
        touch(view, MotionEvent.ACTION_UP, x, centerY - toSpan / 2, down);
        idle(1000);
    }

    /**
     * The page the reader's pager rests on.
     */
    public static PageView page(ReaderActivity reader) {
        // The pager keeps neighbouring pages as children; the resting one is the child whose left
        // edge equals the scroll, and null comes back mid-scroll.
        ViewGroup pager = reader.getViewPager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (PageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the first direct child of the page's interactive content of that class, or null if
     * there is none; this throws if no page is at rest.
     */
    public static <T extends View> T zone(ReaderActivity reader, Class<T> zoneClass) {
        ViewGroup content = page(reader).getInteractiveContent();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (zoneClass.isInstance(content.getChildAt(i))) {
                return zoneClass.cast(content.getChildAt(i));
            }
        }
        return null;
    }
}
