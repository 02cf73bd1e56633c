/*
 * Parses page XML with PageParser as page content does, using the base path that ZonesStore holds
 * after init on the sample folder, so relative sources become paths under the sample. The first
 * test walks every zone kind of the sample page p2.xml, each in its own group of page.zones. The
 * second parses inline XML to check that zones of one kind share a group in document order, that
 * the parser closes its input stream, and that truncated XML or a path with no file yields null.
 */
package com.brisanor.android.cmn.parsers;

import static com.brisanor.android.cmn.managers.FileManagerTest.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.stores.ZonesStore;
import com.brisanor.android.cmn.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page data files parsed as the page content view parses them, with the base path of the store.
 */
@RunWith(RobolectricTestRunner.class)
public class PageParserTest {

    /**
     * Initialises the ZonesStore singleton with the sample folder on each call, so the base path
     * is set whichever test runs first.
     */
    private PageDataVO parse(String path) {
        ZonesStore.getInstance().init(SAMPLE);
        return new PageParser(ZonesStore.getInstance().getBasePath()).parse(FileUtil.getInputStream(path));
    }

    @Test
    public void readsEachZoneOfTheSamplePageGroupedByType() {
        PageDataVO page = parse(SAMPLE + "pages/p2.xml");

        assertEquals(300, page.frameVO.width);
        assertEquals(400, page.frameVO.height);
        // Image sources come back joined to the sample base path.
        assertEquals(SAMPLE + "pages/p2.png", page.images.get(0).src);
        assertEquals(400, page.images.get(0).frameVO.height);
        // Nine groups, one per zone kind on the sample page, indexed 0 to 8 in the order checked
        // below.
        assertEquals(9, page.zones.size());

        GalleryVO gallery = (GalleryVO) page.zones.get(0).get(0);
        assertEquals(1, gallery.uid);
        assertEquals("Gallery", gallery.title);
        assertTrue(gallery.onStage && gallery.icon && gallery.interactive);
        assertEquals(135, gallery.getFrameVO().width);
        assertEquals(3, gallery.images.size());
        assertEquals("Teal", gallery.images.get(1).caption);
        // Each gallery image has a thumbnail file beside it, named by appending ".thumb" to its
        // source path.
        assertTrue(new File(gallery.images.get(1).src + ".thumb").isFile());

        VideoVO video = (VideoVO) page.zones.get(1).get(0);
        assertEquals(SAMPLE + "zones/video.mp4", video.src);
        assertTrue(video.exclusivePlayback && !video.external && !video.autoplay);
        assertEquals(155, video.frameVO.x);

        ImageSequenceVO sequence = (ImageSequenceVO) page.zones.get(2).get(0);
        assertEquals("horizontal", sequence.direction);
        assertTrue(sequence.continuous);
        assertEquals(4, sequence.images.size());
        assertTrue(new File(sequence.images.get(3).src).isFile());

        ScrollViewVO scroll = (ScrollViewVO) page.zones.get(3).get(0);
        assertTrue(scroll.scrollsHorizontally && scroll.scrollsVertically && scroll.bounces);
        assertEquals(270, scroll.contentSizeVO.width);
        assertEquals(200, scroll.images.get(0).frameVO.height);

        WebViewVO web = (WebViewVO) page.zones.get(4).get(0);
        // For a web zone the url is a folder that holds index.html, not a web address.
        assertTrue(new File(web.url, "index.html").isFile());

        SoundVO sound = (SoundVO) page.zones.get(5).get(0);
        assertTrue(new File(sound.src).isFile());
        // The sound has a RANGE scope whose to bound is 3.
        assertEquals(ScopeVO.Type.RANGE, sound.scopeVO.type);
        assertEquals(3, sound.scopeVO.to);

        HyperLinkVO link = (HyperLinkVO) page.zones.get(6).get(0);
        // An absolute URL is kept as written and not joined to the base path.
        assertEquals("https://example.com/", link.url);
        assertEquals("external", link.target);
        assertEquals(0, ((PageLinkVO) page.zones.get(7).get(0)).value);
        assertTrue(new File(((AttachedDocumentVO) page.zones.get(8).get(0)).src).isFile());
    }

    @Test
    public void groupsZonesOfAKindClosesTheStreamAndRefusesBrokenData() {
        // An array so the anonymous stream subclass can set it; the overridden close() records the
        // call instead of closing.
        final boolean[] closed = {false};
        // Two hyperLinks with a pageLink between them, then a video whose source is an external
        // https URL.
        String xml = "<page width=\"10\" height=\"10\"><image src=\"a.png\"/><zones>"
                + "<hyperLink uid=\"1\" url=\"https://a/\"/><pageLink uid=\"2\" value=\"1\"/>"
                + "<hyperLink uid=\"3\" url=\"https://b/\"/><video uid=\"4\" src=\"https://v/1.mp4\" external=\"true\"/>"
                + "</zones></page>";
        PageDataVO page = new PageParser(SAMPLE).parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
            }
        });

        assertTrue(closed[0]);
        // Four zones give three groups: both hyperLinks go in group 0 in document order, uid 1
        // then 3, the pageLink in group 1 and the video in group 2.
        assertEquals(3, page.zones.size());
        ArrayList<IEntry> links = page.zones.get(0);
        assertEquals(3, ((HyperLinkVO) links.get(1)).uid);
        // A hyperLink without a target attribute gets an empty string, not null.
        assertEquals("", ((HyperLinkVO) links.get(0)).target);
        // An external video keeps its URL instead of having the base path prepended.
        assertEquals("https://v/1.mp4", ((VideoVO) page.zones.get(2).get(0)).src);

        // Unclosed elements make parse return null instead of throwing.
        assertNull(new PageParser(SAMPLE).parse(new ByteArrayInputStream("<page><zones>".getBytes(StandardCharsets.UTF_8))));
        // A path with no file behind it also gives null.
        assertNull(parse(SAMPLE + "pages/missing.xml"));
    }
}
