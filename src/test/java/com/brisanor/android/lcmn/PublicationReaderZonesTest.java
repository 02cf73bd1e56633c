/*
 * Drives the reader on the sample issue through ReaderTouches and checks how each kind of
 * interactive zone answers taps and swipes. Galleries and image sequences step in place, media
 * play in place or full screen, and links and attachments fire the expected intents. Each test
 * installs the issue, opens the reader at a page index, finds zones on the resting page, and
 * starts full-screen activities from the intents the reader fired. After such a start, idle draws
 * the new activity's window. Some tests rewrite or delete the unpacked files before opening, so
 * the reader meets a looping sound or missing media.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.cmn.GalleryActivity;
import com.brisanor.android.cmn.ImageSequenceActivity;
import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.VideoActivity;
import com.brisanor.android.cmn.WebViewActivity;
import com.brisanor.android.cmn.models.interactivity.ImageScrollView;
import com.brisanor.android.cmn.ui.AudioPlayer;
import com.brisanor.android.cmn.ui.VideoFrameView;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.PageLinkZoneView;
import com.brisanor.android.cmn.ui.zones.ScrollZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.ui.zones.WebZoneView;
import com.brisanor.android.cmn.ui.zones.ZoneView;
import com.brisanor.android.lcmn.models.database.Publication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The zones of the sample issue: on page 3 (index 2) one of each kind on the page, on page 4 a gallery, a video
 * and an image sequence that open full screen and an external web zone.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationReaderZonesTest {

    /**
     * One helper per test instance; it remembers the current activity and the issue folder, so
     * openAt or open must run before any touch or any call to path().
     */
    private final ReaderTouches touches = new ReaderTouches();

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        LibraryTestSupport.stop();
    }

    /**
     * Installs a fresh copy of the sample issue and opens it; tests that must change the issue's
     * files first install it themselves and call the other overload.
     */
    private ReaderActivity openAt(int page) throws Exception {
        return openAt(touches.install(), page);
    }

    private ReaderActivity openAt(Publication issue, int page) {
        ReaderActivity reader = touches.open(issue);
        // Jumps without smooth scrolling, then lets 100 ms of drawn frames pass so the page's
        // zones are laid out; ReaderTouches.zone only searches the child whose left edge equals
        // the pager's scroll, which holds once the jump has settled.
        reader.getViewPager().setCurrentItem(page, false);
        touches.idle(100);
        return reader;
    }

    /**
     * Reads the colour at (5, 5) of the image's bitmap; this throws if the drawable is not a
     * BitmapDrawable or is null.
     */
    private static int pixel(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test
    public void galleriesSwipeAndCountFullScreenAndSequencesStepFrames() throws Exception {
        ReaderActivity reader = openAt(2);
        GalleryZoneView gallery = ReaderTouches.zone(reader, GalleryZoneView.class);
        // Dragging left from x 120 to 10 at y 50 moves the gallery's pager from item 0 to item 1.
        touches.swipe(gallery.getViewPager(), 120, 10, 50);
        assertEquals(1, gallery.getViewPager().getCurrentItem());

        ImageSequenceZoneView sequence = ReaderTouches.zone(reader, ImageSequenceZoneView.class);
        ImageView frame = (ImageView) sequence.getChildAt(0);
        // The colour of the first frame; after a 100-pixel drag the same ImageView must show
        // another frame.
        assertEquals(0xff37474f, pixel(frame));
        touches.swipe(sequence, 120, 20, 50);
        assertNotEquals(0xff37474f, pixel(frame));

        // On page index 3 the same kinds of zone open full screen instead of answering in place.
        reader.getViewPager().setCurrentItem(3, false);
        touches.idle(100);
        touches.tap(ReaderTouches.zone(reader, GalleryZoneView.class));
        // getNextStartedActivity removes the intent it returns, so the following call sees only
        // the sequence's intent.
        Intent galleryIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        touches.tap(ReaderTouches.zone(reader, ImageSequenceZoneView.class));
        Intent sequenceIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(ImageSequenceActivity.class.getName(), sequenceIntent.getComponent().getClassName());

        // start makes this activity the one whose window idle draws, so the touches below reach
        // its views.
        GalleryActivity fullGallery = touches.start(GalleryActivity.class, galleryIntent);
        ViewGroup galleryView = (ViewGroup) ((ViewGroup) fullGallery.findViewById(android.R.id.content)).getChildAt(0);
        TextView counter = (TextView) fullGallery.getActionBar().getCustomView()
                .findViewById(R.id.fullScreenGalleryActionBarCounter);
        // The tap brings up the action bar counter at 1/3 for the first of three images; the drag
        // from 250 to 30 then moves it to 2/3.
        touches.tap(galleryView);
        assertEquals("1/3", counter.getText().toString());
        touches.swipe(galleryView, 250, 30, 200);
        assertEquals("2/3", counter.getText().toString());

        ImageSequenceActivity fullSequence = touches.start(ImageSequenceActivity.class, sequenceIntent);
        assertEquals("Sequence", fullSequence.getActionBar().getTitle().toString());
        ViewGroup sequenceView = (ViewGroup) ((ViewGroup) fullSequence.findViewById(android.R.id.content)).getChildAt(0);
        // The full-screen sequence opens on the same first frame the in-page zone showed.
        assertEquals(0xff37474f, pixel((ImageView) sequenceView.getChildAt(0)));
    }

    @Test
    public void videosAndSoundsPlayInPlaceOneAtATimeAndVideosFullScreen() throws Exception {
        ReaderActivity reader = openAt(2);
        VideoZoneView video = ReaderTouches.zone(reader, VideoZoneView.class);
        SoundZoneView sound = ReaderTouches.zone(reader, SoundZoneView.class);
        // Tapping the sound while the video plays must stop the video, as only one of them plays
        // at a time.
        touches.tap(video);
        assertTrue(video.isPlaying());
        touches.tap(sound);
        assertTrue(sound.isPlaying());
        assertFalse(video.isPlaying());
        // A second tap on a playing sound stops it.
        touches.tap(sound);
        assertFalse(sound.isPlaying());

        reader.getViewPager().setCurrentItem(3, false);
        touches.idle(100);
        // On page index 3 the video zone does not play in place; a tap starts VideoActivity.
        VideoZoneView offStage = ReaderTouches.zone(reader, VideoZoneView.class);
        touches.tap(offStage);
        Intent videoIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), videoIntent.getComponent().getClassName());
        // a host that hears no video selection leaves the tap unanswered
        offStage.addOnInteractiveViewListener(new ZoneView.OnInteractiveViewListener() {
        });
        touches.tap(offStage);
        assertNull(shadowOf(reader).getNextStartedActivity());
        VideoActivity fullVideo = touches.start(VideoActivity.class, videoIntent);
        VideoFrameView frame = (VideoFrameView) ((ViewGroup) fullVideo.findViewById(android.R.id.content)).getChildAt(0);
        // VideoActivity starts playback on its own once set up; its frame view is the first child
        // of the content root.
        assertTrue(frame.getVideoView().isPlaying());
    }

    /**
     * The sound loops here, and its players throw as a device does when called in a state that forbids the call.
     */
    @Test
    public void soundsPausedWhilePreparingStartWhenReadyAndLoopsPlayOnAfterAnError() throws Exception {
        Publication issue = touches.install();
        // The page file is rewritten before the reader opens, so the sound zone is parsed with
        // loop true; the replaced text must match exactly, newline and indentation included, or
        // the file is written back unchanged.
        Path page = new File(issue.getStorageRootFolder(), "pages/p2.xml").toPath();
        String xml = new String(Files.readAllBytes(page), StandardCharsets.UTF_8);
        Files.write(page, xml.replace("autoplay=\"false\" loop=\"false\"\n                exclusivePlayback=\"true\" src=\"zones/sound.wav\"",
                "autoplay=\"false\" loop=\"true\"\n                exclusivePlayback=\"true\" src=\"zones/sound.wav\"").getBytes(StandardCharsets.UTF_8));
        // A one-element array lets the listener hand the created player out; only AudioPlayer
        // instances are kept, so a video's player is ignored.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            if (created instanceof AudioPlayer) {
                player[0] = created;
                // ASSERT makes a call made in a state that forbids it fail the test instead of
                // being ignored.
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
        ReaderActivity reader = openAt(issue, 2);
        SoundZoneView sound = ReaderTouches.zone(reader, SoundZoneView.class);
        // open registers the media info, so the 3000 ms preparation delay can only be set after
        // opening.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(touches.path() + "zones/sound.wav")).setPreparationDelay(3000);
        // Each tap idles 640 ms, so three taps plus 2000 ms pass the 3000 ms preparation; an odd
        // number of taps leaves the sound asked to play, and it must start once prepared without
        // any forbidden call.
        touches.tap(sound);
        touches.tap(sound);
        touches.tap(sound);
        touches.idle(2000);
        assertTrue(sound.isPlaying());

        // Simulates the media server dying; because the sound loops it must be playing again after
        // 3100 ms, just past another 3000 ms preparation.
        shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        touches.idle(3100);
        assertTrue(sound.isPlaying());
    }

    @Test
    public void aMissingVideoReportsAnErrorAndAMissingSoundDoesNotPlay() throws Exception {
        Publication issue = touches.install();
        // Deleting before opening also keeps open from registering media info for these files, as
        // it only registers files that exist.
        new File(issue.getStorageRootFolder(), "zones/video.mp4").delete();
        new File(issue.getStorageRootFolder(), "zones/sound.wav").delete();
        ReaderActivity reader = openAt(issue, 2);
        SoundZoneView sound = ReaderTouches.zone(reader, SoundZoneView.class);
        // With its file gone, the tap must leave the sound stopped.
        touches.tap(sound);
        assertFalse(sound.isPlaying());

        reader.getViewPager().setCurrentItem(3, false);
        touches.idle(100);
        touches.tap(ReaderTouches.zone(reader, VideoZoneView.class));
        VideoActivity fullVideo = touches.start(VideoActivity.class, shadowOf(reader).getNextStartedActivity());

        // VideoActivity reports the missing file with an alert carrying the video error text;
        // pressing its positive button finishes the activity.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fullVideo.getString(R.string.Global_Alert_Error_VideoError_Body), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        touches.idle(100);
        assertTrue(fullVideo.isFinishing());
    }

    @Test
    public void scrollWebLinksAndAttachments() throws Exception {
        final ReaderActivity reader = openAt(2);
        // The scroll zone holds an ImageScrollView as its first child; dragging left from 120 to
        // 20 must scroll its content, so scrollX rises above 0.
        ImageScrollView scroll = (ImageScrollView) ReaderTouches.zone(reader, ScrollZoneView.class).getChildAt(0);
        touches.swipe(scroll, 120, 20, 50);
        assertTrue(scroll.getScrollX() > 0);

        WebView web = (WebView) ReaderTouches.zone(reader, WebZoneView.class).getChildAt(0);
        // The web zone loads its local index.html as a file URL built from path(), which already
        // ends in '/'.
        assertEquals("file://" + touches.path() + "zones/web/index.html", shadowOf(web).getLastLoadedUrl());
        // a link for a new window that no app opens is left unopened
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // Asks the chrome client for a new window, passing a transport inside a message for the
        // main looper; the client puts the new WebView into that transport.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // With the activity check on, starting an intent no app resolves would throw, so true from
        // shouldOverrideUrlLoading shows the link was consumed without a start; the check is
        // turned off again before the next taps.
        shadowOf(reader.getApplication()).checkActivities(true);
        assertTrue(shadowOf(transport.getWebView()).getWebViewClient().shouldOverrideUrlLoading(transport.getWebView(), "unknown:page"));
        shadowOf(reader.getApplication()).checkActivities(false);

        // The hyperlink zone fires ACTION_VIEW with its URL.
        touches.tap(ReaderTouches.zone(reader, HyperlinkZoneView.class));
        Intent link = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/", link.getDataString());

        // The attachment is copied off the main thread before its view intent fires, so await
        // polls for up to 2 s.
        touches.tap(ReaderTouches.zone(reader, AttachedDocumentZoneView.class));
        touches.await(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent document = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        // The document is handed out through the app's FileProvider; the URI path is "/root"
        // followed by the copy's absolute path, and equal lengths show the copy is complete.
        assertEquals("com.brisanor.android.lcmn.fileprovider", document.getData().getAuthority());
        File copy = new File(reader.getExternalCacheDir(), "attachments/programme.txt");
        assertEquals(copy.getAbsolutePath(), document.getData().getPath().substring("/root".length()));
        assertEquals(new File(touches.path(), "zones/programme.txt").length(), copy.length());

        // With the activity check on, no app opens the document, and the tap shows an alert ending
        // with the quoted file name instead.
        shadowOf(reader.getApplication()).checkActivities(true);
        touches.tap(ReaderTouches.zone(reader, AttachedDocumentZoneView.class));
        touches.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().endsWith("'programme.txt'"));
        shadowOf(reader.getApplication()).checkActivities(false);

        // The page link zone on this page turns the reader back to index 0.
        touches.tap(ReaderTouches.zone(reader, PageLinkZoneView.class));
        assertEquals(0, reader.getViewPager().getCurrentItem());

        reader.getViewPager().setCurrentItem(3, false);
        touches.idle(100);
        // On page index 3 the web zone opens WebViewActivity, which loads the zone's remote
        // address.
        touches.tap(ReaderTouches.zone(reader, WebZoneView.class));
        Intent browserIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browserIntent.getComponent().getClassName());
        WebViewActivity browser = touches.start(WebViewActivity.class, browserIntent);
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/", shadowOf(page).getLastLoadedUrl());
    }
}
