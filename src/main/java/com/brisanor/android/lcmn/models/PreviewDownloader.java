/*
 * Fetches a publication's preview archive, unpacks it and turns its info.xml into
 * PublicationPreview objects, reporting through one listener. startDownload saves the ZIP into the
 * app cache, and its success callback calls unarchivePreview. The unarchiver's success deletes the
 * ZIP and calls parsePreview, which runs the inner PreviewParser over info.xml and passes the
 * resulting list to onComplete. Download, unpack and missing-file failures go to onError. XML
 * failures inside the parser are only logged and come out as a null or partial list. mListener is
 * set only in startDownload and used by every later stage.
 */
package com.brisanor.android.lcmn.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.FileDownloadNetworkRequest;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreview;
import com.brisanor.android.lcmn.utils.Unarchiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PreviewDownloader {

    private Publication mPublication;
    private PreviewDownloaderListener mListener;

    public interface PreviewDownloaderListener {
        public void onComplete(Object response);

        public void onError(Throwable error);
    }

    private static final Logger logger =
            LoggerFactory.getLogger(PreviewDownloader.class);

    public PreviewDownloader(Publication publication) {
        super();
        mPublication = publication;
    }

    public void startDownload(PreviewDownloaderListener listener) {
        // Only the first listener is kept; a later call with a different listener still reports to
        // the original one.
        if (mListener == null) mListener = listener;

        // Download zip
        final String downloadDestination = ApplicationManager.getInstance().getApplicationCacheDirPath() +
                "/" + Long.valueOf(mPublication.getRecordId()).toString() + ".download";

        // The ZIP is saved as the publication's record id plus ".download" in the cache directory,
        // and that same path is later reused for unpacking and deletion.
        FileDownloadNetworkRequest previewDownloadNetworkRequest = new FileDownloadNetworkRequest(mPublication.getLibraryZIPURL(), downloadDestination);
        // Success continues the chain into unpacking; failure ends it at the listener.
        previewDownloadNetworkRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                // Unarchive
                PreviewDownloader.this.unarchivePreview(downloadDestination);
            }

            @Override
            public void onError(Exception e) {
                // Report error
                PreviewDownloader.this.mListener.onError(e);
            }
        });
    }

    protected void unarchivePreview(final String downloadPath) {
        // Previews are unpacked into the publication's preview root, which parsePreview then reads
        // info.xml from.
        final String unarchiveDestination = mPublication.getPreviewRootPath();
        Unarchiver unarchiver = new Unarchiver(downloadPath, unarchiveDestination);
        unarchiver.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                // Delete zip
                File downloadedFile = new File(downloadPath);
                // The ZIP is deleted on both unpack success and unpack failure; the delete result
                // is ignored.
                downloadedFile.delete();

                // Parse info.xml
                PreviewDownloader.this.parsePreview(unarchiveDestination);
            }

            @Override
            public void onError(Throwable e) {
                // Delete zip
                File downloadedFile = new File(downloadPath);
                downloadedFile.delete();

                // Report error
                PreviewDownloader.this.mListener.onError(e);
            }
        });
    }

    protected void parsePreview(final String destinationPath) {
        List<PublicationPreview> publicationPreviews = null;
        try {
            // info.xml is expected directly under the unpacked root; the stream opened here is
            // closed by PreviewParser.parse in its finally block.
            File file = new File(destinationPath + "/info.xml");
            InputStream is = new FileInputStream(file);

            PreviewParser parser = new PreviewParser(destinationPath, mPublication);
            // parse catches its own XML and I/O errors, so only a FileNotFoundException from
            // opening the file reaches the catch below.
            publicationPreviews = parser.parse(is);
        } catch (FileNotFoundException e) {
            // A missing info.xml is reported to the listener as an error.
            logger.error("Previews info.xml not found");
            mListener.onError(e);
            return;
        }

        // Completion carries the parsed previews; parse errors inside the parser are only logged.
        mListener.onComplete(publicationPreviews);
    }

    /**
     * Reads the previews listed in an unpacked info.xml.
     */
    public class PreviewParser {

        private static final String PUBLICATION = "publication";
        private static final String PREVIEWS = "previews";
        private static final String PREVIEW = "preview";
        private static final String TITLE = "title";
        private static final String DESCRIPTION = "description";

        /**
         * Created once per PreviewParser by instantiateParser and advanced in place by read,
         * readPreviews and readPreview, so each method relies on the cursor position the previous
         * one left.
         */
        private XmlPullParser mParser;
        /**
         * Prefix placed before each preview's src attribute to locate its image file.
         */
        private String mBasePath;
        private Publication mPublication;

        public PreviewParser(String basePath, Publication publication) {
            instantiateParser();
            mBasePath = basePath;
            mPublication = publication;
        }

        public List<PublicationPreview> parse(InputStream in) {
            List<PublicationPreview> publicationPreviews = null;
            try {
                // A null encoding lets the parser detect it; nextTag skips the prolog and
                // whitespace to the root element, which read then requires to be publication.
                mParser.setInput(in, null);
                mParser.nextTag();
                publicationPreviews = read();
            }
            catch (XmlPullParserException e) {
                logger.error("Parse error", e);
            }
            catch (IOException e) {
                logger.error("Parse error", e);
            }
            finally {
                try {
                    in.close();
                }
                catch (IOException e) {
                    logger.error("Parse error", e);
                }
            }

            return publicationPreviews;
        }

        private List<PublicationPreview> read() {
            List<PublicationPreview> publicationPreviews = null;
            try {
                mParser.require(XmlPullParser.START_TAG, null, PUBLICATION);
                // Loops over the root's children until the closing publication tag; only previews
                // is read in full, and a second previews element would replace the first list.
                while (mParser.next() != XmlPullParser.END_TAG) {
                    String tagName = mParser.getName();
                    if (mParser.getEventType() == XmlPullParser.START_TAG) {
                        if (tagName.equalsIgnoreCase(PREVIEWS)) {
                            publicationPreviews = readPreviews();
                        } else {
                            // Any other child is assumed to hold only text: the two next calls
                            // step over its text and its end tag.
                            mParser.next();// empty text
                            mParser.next();
                        }
                    }
                }
                // The cursor must now be on the closing publication tag; anything else throws and
                // is logged, but previews already read are still returned.
                mParser.require(XmlPullParser.END_TAG, null, PUBLICATION);
            }
            catch (XmlPullParserException e) {
                logger.error("Read Preview error", e);
            }
            catch (IOException e) {
                logger.error("Read Preview error", e);
            }

            return publicationPreviews;
        }

        private List<PublicationPreview> readPreviews() {
            List<PublicationPreview> publicationPreviews = null;
            // Order is the 0-based position among preview elements, so the third preview gets 2;
            // whitespace and other children do not advance it.
            int order = 0;
            try {
                mParser.require(XmlPullParser.START_TAG, null, PREVIEWS);
                while (mParser.next() != XmlPullParser.END_TAG) {
                    if (mParser.getEventType() == XmlPullParser.START_TAG && mParser.getName().equalsIgnoreCase(PREVIEW)) {
                        // The list is created lazily, so a previews element with no preview
                        // children yields null rather than an empty list.
                        if (publicationPreviews == null) {
                            publicationPreviews = new ArrayList<PublicationPreview>();
                        }
                        PublicationPreview publicationPreview = readPreview();
                        publicationPreview.setOrder(order);
                        order++;
                        publicationPreviews.add(publicationPreview);
                    }
                }
                mParser.require(XmlPullParser.END_TAG, null, PREVIEWS);
            }
            catch (XmlPullParserException e) {
                logger.error("Read Previews error", e);
            }
            catch (IOException e) {
                logger.error("Read Previews error", e);
            }

            return publicationPreviews;
        }

        private PublicationPreview readPreview() {
            PublicationPreview publicationPreview = null;
            try {
                mParser.require(XmlPullParser.START_TAG, null, PREVIEW);
                // The src attribute is appended to the base path without inserting a separator.
                String imageSrc = mBasePath + mParser.getAttributeValue(null, "src");
                Bitmap bmp = BitmapFactory.decodeFile(imageSrc);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // An image that fails to decode leaves the stream empty, so the preview gets a
                // zero-length image array; decoded images are re-encoded as JPEG at quality 100.
                if (bmp != null) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }

                publicationPreview = new PublicationPreview();
                publicationPreview.setPublication(mPublication);
                publicationPreview.setImage(stream.toByteArray());

                // Title and description come from child elements via nextText, which leaves the
                // cursor on their end tags, so the loop's next call moves past them.
                while (mParser.next() != XmlPullParser.END_TAG) {
                    if (mParser.getEventType() == XmlPullParser.START_TAG) {
                        if (mParser.getName().equalsIgnoreCase(TITLE)) {
                            publicationPreview.setTitle(mParser.nextText());
                        } else if (mParser.getName().equalsIgnoreCase(DESCRIPTION)) {
                            publicationPreview.setDescription(mParser.nextText());
                        }
                    }
                }
                mParser.require(XmlPullParser.END_TAG, null, PREVIEW);
            }
            catch (XmlPullParserException e) {
                logger.error("Read Preview error", e);
            }
            catch (IOException e) {
                logger.error("Read Preview error", e);
            }

            return publicationPreview;
        }

        private void instantiateParser() {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                // Namespace awareness is on, but every require passes a null namespace, so names
                // match in any namespace; if creation fails, mParser stays null and the error is
                // only logged.
                parserFactory.setNamespaceAware(true);
                mParser = parserFactory.newPullParser();
            }
            catch (XmlPullParserException e) {
                logger.error("Instantiate Parser error", e);
            }
        }
    }
}
