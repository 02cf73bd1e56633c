/*
 * obtainPublicationVO checks for the file, opens a pull parser on it and moves to the root tag.
 * readPublication then walks the root's children and hands each page element to readPage. A single
 * running counter in readPublication numbers pages across all categories. Any parse failure ends
 * in a logged null rather than a partial publication: a malformed document, an unknown top-level
 * element or a non-numeric topic page.
 */
package com.brisanor.android.cmn.managers;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.DataPathVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.models.publication.ThumbVO;
import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.parsers.IEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a publication's descriptor, publication.xml:
 * {@code <publication>} with {@code <category title>} elements holding {@code <page>}s (each with
 * {@code <data vertical>} and {@code <thumb vertical>}), and an optional {@code <topics>} of
 * {@code <topic page category title thumb>}. Page ids are the pages' 0-based order over all
 * categories; relative paths are resolved against the publication path.
 */
public class FileManager {

    private static final Logger logger = LoggerFactory.getLogger(FileManager.class);

    public static final String PUBLICATION_DESCRIPTOR = "publication.xml";

    /**
     * The path ends with '/'. Returns null when the descriptor is missing, broken or lists no category.
     */
    public static PublicationVO obtainPublicationVO(String path) {
        // The path is joined by plain concatenation, so without its trailing '/' the descriptor
        // name runs into the last folder, e.g. "/pubs/a" gives "/pubs/apublication.xml".
        File file = new File(path + PUBLICATION_DESCRIPTOR);
        if (!file.isFile()) {
            logger.warn("No publication descriptor in " + path);
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding leaves the parser to detect the encoding from the document itself.
            parser.setInput(in, null);
            // Skips the prolog and whitespace to reach the root start tag that readPublication
            // requires.
            parser.nextTag();
            PublicationVO publicationVO = readPublication(parser, path);
            // A descriptor with only topics, or with no categories at all, counts as unusable.
            return publicationVO.categories.isEmpty() ? null : publicationVO;
        } catch (Exception e) {
            logger.error("Publication descriptor error in " + path, e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                logger.error("Publication descriptor error", e);
            }
        }
    }

    private static PublicationVO readPublication(XmlPullParser parser, String path)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "publication");
        PublicationVO publicationVO = new PublicationVO(path);
        publicationVO.categories = new ArrayList<IEntry>();
        // Not reset per category: categories of 3 and 2 pages give ids 0 to 2, then 3 to 4.
        int pageId = 0;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("category")) {
                CategoryVO categoryVO = new CategoryVO();
                categoryVO.title = parser.getAttributeValue(null, "title");
                categoryVO.pages = new ArrayList<PageVO>();
                // Each child start tag is taken as a page; readPage leaves the parser on that
                // page's end tag, so the next nextTag reaches either the following page or the
                // category's end tag, which ends the loop.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    PageVO pageVO = readPage(parser, path);
                    pageVO.id = pageId++;
                    categoryVO.pages.add(pageVO);
                }
                publicationVO.categories.add(categoryVO);
            } else if (parser.getName().equals("topics")) {
                // A second topics element would replace the first list rather than add to it.
                publicationVO.topics = new ArrayList<IEntry>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    TopicVO topicVO = new TopicVO();
                    topicVO.page = Integer.parseInt(parser.getAttributeValue(null, "page"));
                    topicVO.category = parser.getAttributeValue(null, "category");
                    topicVO.title = parser.getAttributeValue(null, "title");
                    topicVO.thumbVO = new ImageVO();
                    // The thumb attribute is resolved against the publication path, like page
                    // paths.
                    topicVO.thumbVO.src = path + parser.getAttributeValue(null, "thumb");
                    publicationVO.topics.add(topicVO);
                    // Moves from the topic's start tag to its end tag, so each topic must be an
                    // empty element.
                    parser.nextTag();
                }
            } else {
                throw new XmlPullParserException("Unknown element " + parser.getName());
            }
        }
        return publicationVO;
    }

    private static PageVO readPage(XmlPullParser parser, String path) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "page");
        PageVO pageVO = new PageVO();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // The attribute is read before the element name is checked, and a child other than
            // data or thumb is skipped without error.
            String vertical = path + parser.getAttributeValue(null, "vertical");
            if (parser.getName().equals("data")) {
                pageVO.dataPathVO = new DataPathVO();
                pageVO.dataPathVO.vertical = vertical;
            } else if (parser.getName().equals("thumb")) {
                pageVO.thumbVO = new ThumbVO();
                pageVO.thumbVO.vertical = vertical;
            }
            // Steps to the child's end tag, so data and thumb are expected to be empty elements.
            parser.nextTag();
        }
        return pageVO;
    }
}
