/*
 * Turns one page data XML stream into a PageDataVO with a pull parser that walks the tree once,
 * top-down. parse positions on the root and readPage reads the page frame and dispatches the image
 * and zones children. readZones groups what readZone builds. readZone reads a zone's attributes,
 * then moves into its children through readChildren or past them through skip. The parser and the
 * child results live in fields shared by these methods, so an instance parses one stream at a
 * time. Each element reader leaves the parser on the end tag of its element.
 */
package com.brisanor.android.cmn.parsers;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Reads a page data file: {@code <page width height>} with its {@code <image>} and a
 * {@code <zones>} element holding one element per zone (gallery, video, sound, imageSequence,
 * scrollView, webView, hyperLink, pageLink, attachedDocument), the VO fields as attributes and
 * x/y/width/height as the zone's frame. Relative paths are resolved against the base path.
 */
public class PageParser {

    private static final Logger logger = LoggerFactory.getLogger(PageParser.class);

    private static final String PAGE = "page";
    private static final String IMAGE = "image";
    private static final String ZONES = "zones";
    private static final String CONTENT_SIZE = "contentSize";
    private static final String SCOPE = "scope";

    /**
     * This is the prefix for relative paths, joined by plain concatenation in path(), so it needs
     * its own trailing separator.
     */
    private String mBasePath;
    private XmlPullParser mParser;

    // Children of the zone element being read.
    private ArrayList<ImageVO> mImages;
    /**
     * Only readChildren sets these; a zone that skips its children leaves them holding an earlier
     * zone's values, which it does not read.
     */
    private FrameVO mContentSize;
    private ScopeVO mScope;

    public PageParser(String basePath) {
        mBasePath = basePath;
    }

    /**
     * Closes the stream. Returns null when there is no stream or the file is broken.
     */
    public PageDataVO parse(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            mParser = XmlPullParserFactory.newInstance().newPullParser();
            mParser.setInput(in, null);
            // nextTag skips the prolog and whitespace and lands on the root start tag, which
            // readPage then requires to be page.
            mParser.nextTag();
            return readPage();
        } catch (Exception e) {
            logger.error("Page parse error", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logger.error("Page parse error", e);
            }
        }
    }

    private PageDataVO readPage() throws XmlPullParserException, IOException {
        mParser.require(XmlPullParser.START_TAG, null, PAGE);
        PageDataVO page = new PageDataVO();
        // The page's own width and height attributes become its frame; x and y are 0 when absent.
        page.frameVO = readFrame();
        page.images = new ArrayList<ImageVO>();
        page.zones = new ArrayList<ArrayList<IEntry>>();
        // nextTag returns END_TAG at the page's end tag, which ends the loop; unknown children are
        // skipped whole so their nested tags are not taken for page children.
        while (mParser.nextTag() == XmlPullParser.START_TAG) {
            if (mParser.getName().equals(IMAGE)) {
                page.images.add(readImage());
            } else if (mParser.getName().equals(ZONES)) {
                readZones(page.zones);
            } else {
                skip();
            }
        }
        return page;
    }

    /**
     * Groups the zones by element name, in the order each kind first appears.
     */
    private void readZones(ArrayList<ArrayList<IEntry>> zones) throws XmlPullParserException, IOException {
        // LinkedHashMap keeps the names in first-seen order: zones video, sound, video give groups
        // [video, video] then [sound], not file order.
        LinkedHashMap<String, ArrayList<IEntry>> groups = new LinkedHashMap<String, ArrayList<IEntry>>();
        while (mParser.nextTag() == XmlPullParser.START_TAG) {
            String name = mParser.getName();
            IEntry zone = readZone(name);
            if (zone != null) {
                if (!groups.containsKey(name)) {
                    groups.put(name, new ArrayList<IEntry>());
                }
                groups.get(name).add(zone);
            }
        }
        // The groups are appended to the lists already there, so a second zones element adds
        // separate groups, even for a kind already present.
        zones.addAll(groups.values());
    }

    private IEntry readZone(String name) throws XmlPullParserException, IOException {
        // Attributes can only be read while the parser sits on the zone's start tag, because
        // readChildren and skip move it away. For that reason every type reads all its attributes
        // before either call.
        int uid = intAttr("uid");
        int id = intAttr("id");
        int zOrder = intAttr("zOrder");
        String title = mParser.getAttributeValue(null, "title");
        boolean icon = boolAttr("icon");
        boolean interactive = boolAttr("interactive");
        FrameVO frameVO = readFrame();

        if (name.equals("gallery")) {
            GalleryVO vo = new GalleryVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.onStage = boolAttr("onStage");
            // readChildren makes a fresh mImages list on each call, so the zone is the only holder
            // of the list it receives.
            readChildren();
            vo.images = mImages;
            return vo;
        } else if (name.equals("video")) {
            VideoVO vo = new VideoVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.src = path("src");
            vo.onStage = boolAttr("onStage");
            vo.autoplay = boolAttr("autoplay");
            vo.loop = boolAttr("loop");
            vo.exclusivePlayback = boolAttr("exclusivePlayback");
            vo.external = boolAttr("external");
            // Video uses no children; skip consumes up to its end tag so the next sibling starts
            // cleanly.
            skip();
            return vo;
        } else if (name.equals("sound")) {
            SoundVO vo = new SoundVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.src = path("src");
            vo.autoplay = boolAttr("autoplay");
            vo.loop = boolAttr("loop");
            vo.exclusivePlayback = boolAttr("exclusivePlayback");
            readChildren();
            // This stays null when the sound has no scope child, which the model reads as the page
            // alone.
            vo.scopeVO = mScope;
            return vo;
        } else if (name.equals("imageSequence")) {
            ImageSequenceVO vo = new ImageSequenceVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.onStage = boolAttr("onStage");
            vo.continuous = boolAttr("continuous");
            vo.initialIndex = intAttr("initialIndex");
            vo.direction = mParser.getAttributeValue(null, "direction");
            vo.accelerometerEnabled = boolAttr("accelerometerEnabled");
            readChildren();
            vo.images = mImages;
            return vo;
        } else if (name.equals("scrollView")) {
            ScrollViewVO vo = new ScrollViewVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.scrollsHorizontally = boolAttr("scrollsHorizontally");
            vo.scrollsVertically = boolAttr("scrollsVertically");
            vo.bounces = boolAttr("bounces");
            readChildren();
            vo.contentSizeVO = mContentSize;
            vo.images = mImages;
            return vo;
        } else if (name.equals("webView")) {
            WebViewVO vo = new WebViewVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.url = path("url");
            vo.external = boolAttr("external");
            skip();
            return vo;
        } else if (name.equals("hyperLink")) {
            HyperLinkVO vo = new HyperLinkVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.url = mParser.getAttributeValue(null, "url");
            String target = mParser.getAttributeValue(null, "target");
            // A missing target becomes the empty string, so target is never null.
            vo.target = target == null ? "" : target;
            skip();
            return vo;
        } else if (name.equals("pageLink")) {
            PageLinkVO vo = new PageLinkVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.value = intAttr("value");
            skip();
            return vo;
        } else if (name.equals("attachedDocument")) {
            AttachedDocumentVO vo = new AttachedDocumentVO(uid, id, zOrder, title, icon, interactive);
            vo.frameVO = frameVO;
            vo.src = path("src");
            skip();
            return vo;
        }
        // An unknown element yields null, which readZones leaves out of the groups.
        logger.warn("Unknown zone " + name);
        skip();
        return null;
    }

    /**
     * Resets the three child fields, then reads up to the zone's own end tag; a later contentSize
     * or scope child replaces an earlier one.
     */
    private void readChildren() throws XmlPullParserException, IOException {
        mImages = new ArrayList<ImageVO>();
        mContentSize = null;
        mScope = null;
        while (mParser.nextTag() == XmlPullParser.START_TAG) {
            String name = mParser.getName();
            if (name.equals(IMAGE)) {
                mImages.add(readImage());
            } else if (name.equals(CONTENT_SIZE)) {
                mContentSize = readFrame();
                skip();
            } else if (name.equals(SCOPE)) {
                mScope = new ScopeVO();
                // The type is upper-cased with a fixed locale, so range maps to RANGE whatever the
                // device language; a value matching no constant throws.
                mScope.type = ScopeVO.Type.valueOf(mParser.getAttributeValue(null, "type").toUpperCase(Locale.US));
                mScope.from = intAttr("from");
                mScope.to = intAttr("to");
                skip();
            } else {
                skip();
            }
        }
    }

    private ImageVO readImage() throws XmlPullParserException, IOException {
        ImageVO image = new ImageVO();
        image.src = path("src");
        image.caption = mParser.getAttributeValue(null, "caption");
        image.frameVO = readFrame();
        skip();
        return image;
    }

    /**
     * Reads the frame attributes of the current start tag without moving the parser; each missing
     * one is 0.
     */
    private FrameVO readFrame() {
        FrameVO frame = new FrameVO();
        frame.x = intAttr("x");
        frame.y = intAttr("y");
        frame.width = intAttr("width");
        frame.height = intAttr("height");
        return frame;
    }

    /**
     * A relative path becomes absolute under the base path; a web address stays as it is.
     */
    private String path(String attribute) {
        String value = mParser.getAttributeValue(null, attribute);
        // With base /pub/ and value media/a.mp4 this gives /pub/media/a.mp4; a value containing
        // :// is returned as it is, and a missing attribute stays null.
        return value == null || value.contains("://") ? value : mBasePath + value;
    }

    private int intAttr(String attribute) {
        String value = mParser.getAttributeValue(null, attribute);
        // Surrounding blanks are trimmed; an absent attribute is 0, and a non-numeric one throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    private boolean boolAttr(String attribute) {
        // parseBoolean is true only for true in any letter case; an absent attribute or any other
        // text gives false.
        return Boolean.parseBoolean(mParser.getAttributeValue(null, attribute));
    }

    /**
     * Moves past the end tag of the element whose start tag is current.
     */
    private void skip() throws XmlPullParserException, IOException {
        // Depth starts at 1 for the current start tag; each nested start tag adds one and each end
        // tag removes one, so 0 means its own end tag was just consumed. For <a><b/></a> the depth
        // goes 2, 1, 0.
        int depth = 1;
        while (depth != 0) {
            switch (mParser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // Reaching the document's end inside an element means the data stops early;
                    // this exception makes parse return null.
                    throw new XmlPullParserException("Unexpected end of page data");
            }
        }
    }
}
