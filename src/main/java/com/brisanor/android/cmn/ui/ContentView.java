/*
 * Shows one publication page as a stack of child views: a thumbnail or full image at the bottom,
 * an optional detail overlay decoded from a region of the source image when zoomed in, and search
 * highlight views on top. A pager drives it: configure binds a PageVO and parses its page data if
 * missing, setIsVisibleRect swaps between the thumbnail and an asynchronously decoded full image,
 * setSettled decides when a held full bitmap is shown, and notifyPageScrollState schedules region
 * decoding once scrolling stops. Search highlights go from the PageVO's last result, through a
 * cursor of block ids, an async word query and a phrase matcher, into pooled RelativeLayout views.
 * Boolean flags record what is loaded so that repeated calls skip finished work, and clear resets
 * them so the view can be reused for another page.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.fulltextsearch.TextSearchContract;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.parsers.PageParser;
import com.brisanor.android.cmn.stores.TextSearchStore;
import com.brisanor.android.cmn.stores.ZonesStore;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;
import com.brisanor.android.cmn.utils.FileUtil;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentView extends FrameLayout implements Observer {
    private static final String LOG = "ContentView";
    private static final Logger logger = LoggerFactory.getLogger(ContentView.class);
    private static final boolean ALLOW_DRAW = true;
    /**
     * Page bound by configure; this view is registered as its observer so search result changes
     * reach update, and clear detaches observers and nulls it.
     */
    protected PageVO mData;
    /**
     * Full image decoded in MODE_LOAD_WHEN_SETTLED before the page settled; held here until
     * setSettled(true) shows it, or recycled by clearImage if it is never shown.
     */
    protected Bitmap mFullBitmap;
    /**
     * True while mImage holds the thumbnail; onLayout then stretches mImage over the whole view
     * instead of over the image frame.
     */
    protected boolean isThumb = false;
    protected boolean isImage = false;
    protected BitmapDecodingTask mBitmapDecodingTask;
    /**
     * Chosen by decideOnLoadMode: MODE_LOAD_WHEN_VISIBLE shows a decoded full image at once,
     * MODE_LOAD_WHEN_SETTLED parks it in mFullBitmap until the page settles.
     */
    protected int mLoadMode = MODE_LOAD_WHEN_VISIBLE;
    protected boolean isInVisibleRect = false;
    protected boolean isDataCompleted = false;
    protected boolean isTextSearchHighlightsAdded = false;
    protected boolean isTextSearchHighlightsShowed = false;
    protected List<View> mTextSearchHighlights;
    public static final int MODE_LOAD_WHEN_VISIBLE = 1;
    /**
     * Set while the async word query is pending so addTextSearchHighlights does not start a second
     * query; cleared in the query callback and in showTextSearchHighlights.
     */
    private boolean addingHighlights = false;
    protected ImageView mImage;
    /**
     * Overlay holding a region of the source image decoded at native resolution, shown only when
     * the page is magnified enough.
     */
    protected ImageView mDetail;
    protected BitmapRegionDecoder mRegionDecoder;
    /**
     * Region to decode, in this view's unscaled coordinates; it also serves as mDetail's layout
     * bounds in onLayout.
     */
    protected Rect mImageVisibleRect;
    protected Point mImageOffset;
    protected boolean mNeedRedraw;
    /**
     * Whole-number part of the smaller image-to-screen ratio; region detail is set up only when it
     * is above 1.
     */
    protected int mSampleSize;
    /**
     * Set on a configuration change so the next onLayout, which has the new geometry, re-posts
     * region decoding.
     */
    protected boolean mRedrawDetailOnLayout;
    public static final int MODE_LOAD_WHEN_SETTLED = 2;
    protected boolean mSettled = false;
    protected DetailDecodingTask mDetailDecodingTask;

    /**
     * Each constructor ends in init, so every instance draws itself and starts with a white
     * background.
     */
    public ContentView(Context context) {
        super(context);
        init();
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void configure(Object data) {
        if (data instanceof PageVO) {
            // Rebinding a page with the same id keeps the existing PageVO instance and observer
            // registration.
            if (mData == null || mData.id != ((PageVO)data).id) {
                mData = (PageVO) data;
                mData.addObserver(this);
            }
        }
        // Page data is parsed once from the vertical data path and cached on the PageVO, so later
        // configures of the same object skip the parse.
        if (mData.dataVO == null) {
            String path = mData.dataPathVO.vertical;
            InputStream is = FileUtil.getInputStream(path);
            IEntry entry = new PageParser(ZonesStore.getInstance().getBasePath()).parse(is);
            mData.dataVO = (PageDataVO)entry;
        }
        // The load mode needs dataVO's frame size, so it must run after the parse above.
        decideOnLoadMode();
        // From here on getData returns the page instead of null.
        isDataCompleted = true;
        addThumb(mData.thumbVO.vertical);
        /*
         * We might be setting this page as the top tagged page after it became visible, so
         * we might need to draw the highlights onto it right away.
         */
        if (mData.getTextSearchLastResultVO() != null) {
            addTextSearchHighlights();
        }
    }

    /**
     * Returns null until configure finishes and again after clear.
     */
    public PageVO getData() {
        return isDataCompleted ? mData : null;
    }

    /**
     * Highlights go back to the shared store first and the page's search result is dropped;
     * nulling mTextSearchHighlights at the end makes a word-query callback still in flight return
     * without adding views.
     */
    public void clear() {
        log("page clear called");
        clearTextSearchHighlights();
        if (mData != null) mData.setTextSearchResultVO(null);
        clearThumb();
        clearImage();
        isInVisibleRect = false;
        mSettled = false;
        if (mDetail != null) {
            recycleBitmap(mDetail);
            removeView(mDetail);
            mDetail = null;
        }
        mImageVisibleRect = null;
        mImageOffset = null;
        mRegionDecoder = null;
        if (mData != null) {
            // deleteObservers detaches every observer of the PageVO, not only this view.
            mData.deleteObservers();
            mData = null;
            isDataCompleted = false;
        }
        mTextSearchHighlights = null;
    }

    /**
     * Invoked by mData when search result is updated.
     *
     * @param observable
     * @param data
     */
    @Override
    public void update(Observable observable, Object data) {
        // Each notification rebuilds highlights; addTextSearchHighlights returns early while a
        // query is still pending, as its own comment notes.
        addTextSearchHighlights();
    }

    /**
     * @param isInVisibleRect
     *
     * @return true when visibility state was changed, false otherwise.
     */
    public boolean setIsVisibleRect(boolean isInVisibleRect) {
        // Acts only on a transition: becoming visible loads the thumbnail and starts the full
        // image decode, becoming invisible drops the full image and highlights and restores the
        // thumbnail.
        boolean change =  this.isInVisibleRect != isInVisibleRect ? true : false;
        if (change) {
            this.isInVisibleRect = isInVisibleRect;
            if (this.isInVisibleRect) {
                enterToVisibleState();
            } else {
                enterToInvisibleState();
            }
        }
        return change;
    }

    /**
     *
     * @param isSettled
     *
     * @return true if parameter was different than instance otherwise false.
     */
    public boolean setSettled(boolean isSettled){
        // Becoming settled only shows a full bitmap already decoded and waiting; it starts no
        // decode. Becoming unsettled runs on every call, even when already unsettled, dropping the
        // full image, restoring the thumbnail and hiding the detail overlay.
        boolean changed = mSettled != isSettled ? true : false;

        if (isSettled && changed) {
            // All changes in full quality happen here.
            displayFullBitmapIfApplicable();
        } else if(!isSettled) {
            clearImage();
            addThumb(mData.thumbVO.vertical);
            if (mDetail != null) {
                recycleBitmap(mDetail);
                mDetail.setVisibility(View.GONE);
            }
        }
        mSettled = isSettled;
        return changed;
    }

    /**
     * State is either PageView.SCROLL_STATE_IDLE, if PageView is not scrolling, or
     * PageView.SCROLL_STATE_DRAGGING, if scrolling.
     * @param state
     */
    public void notifyPageScrollState(int state){
        // Region decoding starts only after scrolling stops.
        if (state == PageView.SCROLL_STATE_IDLE && mDetail != null) {
            // Posted for the next animation frame, so the runnable reads the scale current at that
            // frame.
            ViewCompat.postOnAnimation(this, mDecodeRegionRunnable);
        }
    }

    protected void init() {
        // Lets FrameLayout's onDraw run; the white background shows until the thumbnail is
        // decoded.
        setWillNotDraw(false);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Effective magnification is getScaleX() times mSampleSize: with mSampleSize 2, scale 1 gives
     * 2 > 1.5 so the visible region is decoded, while scale 0.7 gives 1.4 so the overlay is hidden
     * and its bitmap recycled. It dereferences mDetail, and both posting paths check mDetail
     * first.
     */
    protected final Runnable mDecodeRegionRunnable = new Runnable() {
        @Override
        public void run() {
            if (getScaleX() * mSampleSize > 1.5f) {
                mDetail.setVisibility(View.VISIBLE);
                recalculateVisibleRect();
                decodeRegionAsync();
            } else {
                mDetail.setVisibility(View.GONE);
                recycleBitmap(mDetail);
            }
        }
    };

    /**
     * Ratios are taken against portrait dimensions, with width and height swapped in landscape, so
     * the result does not depend on orientation. Example on a 1080x1920 screen: a 1700x3000 frame
     * gives scX 1.574 and scY 1.5625, so mSampleSize is 1 and sc is 1.5625; the fraction 0.5625
     * exceeds 0.5, giving MODE_LOAD_WHEN_SETTLED. A 3000x4000 frame gives 2.78 and 2.08, so
     * mSampleSize is 2 and the fraction 0.08 keeps MODE_LOAD_WHEN_VISIBLE.
     */
    protected void decideOnLoadMode() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            mSampleSize = 1;
            mLoadMode = MODE_LOAD_WHEN_VISIBLE;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            float scX, scY;
            if (metrics.widthPixels > metrics.heightPixels) {
                scX = (float) mData.dataVO.frameVO.width / metrics.heightPixels;
                scY = (float) mData.dataVO.frameVO.height / metrics.widthPixels;
            } else {
                scX = (float) mData.dataVO.frameVO.width / metrics.widthPixels;
                scY = (float) mData.dataVO.frameVO.height / metrics.heightPixels;
            }

            mSampleSize = (int) Math.min(Math.floor(scX), Math.floor(scY));
            float sc = Math.min(scX, scY);
            if (sc - mSampleSize > 0.5) {
                mLoadMode = MODE_LOAD_WHEN_SETTLED;
            } else {
                mLoadMode = MODE_LOAD_WHEN_VISIBLE;
            }

            // Region detail is set up only when the image is at least twice the screen in both
            // dimensions.
            if (mSampleSize > 1) {
                if (mDetail == null) {
                    mDetail = new ImageView(getContext());
                    /*
                     * This trick is used to have mDetail imageview always as second in stack,
                     * IF mImage imageview is found in chain, otherwise we'll display mImage from thumb
                     * as background, and then overlay with detailed mImage view without thumb.
                     */
                    int i = mImage != null ? Math.min(getChildCount(), 1) : 0;
                    addView(mDetail, i);
                    mImageVisibleRect = new Rect();
                    mImageOffset = new Point();
                }
                if (mRegionDecoder == null) {
                    try {
                        // Opened once per binding from the first image's source; if opening fails
                        // mRegionDecoder stays null and DetailDecodingTask yields a null bitmap,
                        // so the overlay shows nothing.
                        mRegionDecoder = BitmapRegionDecoder.newInstance(mData.dataVO.images.get(0).src, false);
                    } catch (IOException e) {
                        logger.warn("Unable to make a region decoder for image " + mData.dataVO.images.get(0).src);
                    }
                }
                // Same 1.5 magnification threshold as mDecodeRegionRunnable.
                if (getScaleX() * mSampleSize > 1.5f) {
                    mDetail.setVisibility(View.VISIBLE);
                } else {
                    mDetail.setVisibility(View.GONE);
                }
            }
        }

    }

    protected void recalculateVisibleRect() {
        // Fills mImageVisibleRect with mImage's visible area in window coordinates and
        // mImageOffset with the global position of mImage's origin.
        boolean visible = mImage.getGlobalVisibleRect(mImageVisibleRect, mImageOffset);
        // do recalculation to fit all offsets
        if (visible) {
            // Compensate for scaling if any
            float iscX = (1 / getScaleX());
            float iscY = (1 / getScaleY());
            // Offset the visible rect with the offset
            mImageVisibleRect.offset((int) (-mImageOffset.x * iscX), (int) (-mImageOffset.y * iscY));
            mImageVisibleRect.right = (int)(mImageVisibleRect.width() * iscX + 0.5f) + mImageVisibleRect.left;
            mImageVisibleRect.bottom = (int)(mImageVisibleRect.height() * iscX + 0.5f) + mImageVisibleRect.top;
            // Increase the area of decoding to cover missing bits
            mImageVisibleRect.inset(-10, -10);
            ImageVO vo;
            try {
                vo = mData.dataVO.images.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void decodeRegionAsync() {
        // Only the newest region request should land; a cancelled AsyncTask skips onPostExecute,
        // so a stale region is never set on mDetail.
        if (mDetailDecodingTask != null) {
            mDetailDecodingTask.cancel(true);
        }
        mDetailDecodingTask = new DetailDecodingTask();
        // The shared rect is passed in; doInBackground copies it before decoding.
        mDetailDecodingTask.execute(mImageVisibleRect);
    }

    /**
     * Used when the page settles; the bitmap moves into mImage and the field is cleared so
     * clearImage frees it through mImage rather than through this field.
     */
    protected void displayFullBitmapIfApplicable() {
        if (mFullBitmap != null && !mFullBitmap.isRecycled()) {
            mImage.setImageBitmap(mFullBitmap);
            mFullBitmap = null;
            isThumb = false;
            isImage = true;
            configuringImageCompleted();
        }
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only flags the redraw; decoding waits for the next onLayout, when the new geometry is
        // known.
        if (mDetail != null && isInVisibleRect) {
            mRedrawDetailOnLayout = true;
        }
    }

    /**
     * Does not call super.onLayout, so FrameLayout's gravity layout never runs; every child is
     * placed here by hand.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mNeedRedraw = false;
        final int width = r - l;
        final int height = b - t;

        // A thumbnail fills the whole view; a full image is placed at the first image's frame,
        // e.g. frame x 20, y 40, width 800, height 1200 lays mImage out at (20,40,820,1240).
        if (isThumb) {
            redrawImage(0, 0, width, height);
        } else {
            if (mData != null && mData.dataVO != null) {
                FrameVO fvo = mData.dataVO.images.get(0).frameVO;
                redrawImage(fvo.x, fvo.y, (fvo.x + fvo.width), (fvo.y + fvo.height));
            }
        }
        redrawTextSearchHighlights(0, 0, width, height);
        // One-shot: the flag is cleared before posting so later layouts do not decode again.
        if (mRedrawDetailOnLayout) {
            mRedrawDetailOnLayout = false;
            ViewCompat.postOnAnimation(this, mDecodeRegionRunnable);
        }
        // The overlay is laid out over the same rectangle its region was decoded from.
        if (mDetail != null && mDetail.getVisibility() != View.GONE && mImage != null) {
        	mDetail.layout(mImageVisibleRect.left, mImageVisibleRect.top, mImageVisibleRect.right, mImageVisibleRect.bottom);
        }
    }

    protected void enterToVisibleState() {
        log("enter to visible state");
        // The thumbnail goes up first so something shows while the full image decodes; addThumb
        // does nothing if it is already showing.
        addThumb(mData.thumbVO.vertical);
        addImage(mData.dataVO.images.get(0).src);
        if (mData.getTextSearchLastResultVO() != null && !isTextSearchHighlightsAdded) {
            addTextSearchHighlights();
        }
    }

    protected void enterToInvisibleState() {
        log("enter to invisible state");
        // Highlights are removed while off screen and rebuilt by enterToVisibleState when a search
        // result is still pending.
        clearImage();
        clearTextSearchHighlights();
        addThumb(mData.thumbVO.vertical);
    }

    protected void addImage(String src) {
        // Skips the decode once a full image is in place; addImageAsync also skips it while a
        // decode task is running.
        if (mData != null && !isImage) {
            addImageAsync(src);
        }
    }

    /**
     * Decodes synchronously on the calling thread. An OutOfMemoryError leaves isThumb false, so
     * the next call tries again.
     */
    protected void addThumb(String src) {
        if (mData == null) return;

        if (isThumb) {
            log("addThumb, isThumb true, returning");
            return;
        }
        File f = new File(src);
        if (mImage == null) {
            log("Creating new thumb imageview.");
            mImage = new ImageView(getContext());
            setImageScaleType(mImage);
            // Created lazily at index 0 so it stays beneath the detail overlay and highlights.
            addView(mImage, 0);
        }
        try {
            mImage.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
            isThumb = true;
            configuringThumbCompleted();
        } catch (OutOfMemoryError e) {
            log("While loading thumb throw OutOfMemory!");
        }
    }

    protected void setImageScaleType(ImageView image) {
        // FIT_XY stretches the bitmap to whatever bounds onLayout gives mImage; subclasses may
        // override it.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    protected void redrawImage(int l, int t, int r, int b) {
        // No-op until addThumb has created mImage.
        if (mImage == null) return;
        mImage.layout(l, t, r, b);
    }

    protected void configuringImageCompleted() {
        // Runs each time a full image is placed; showTextSearchHighlights returns early unless
        // highlights were added and not yet shown.
        showTextSearchHighlights();
    }

    /**
     * Hook for subclasses, called after each thumbnail is set.
     */
    protected void configuringThumbCompleted() {

    }

    protected void addTextSearchHighlights() {
        // This guard stops re-entry while an async query is pending. It is set when the query is
        // sent and cleared when its answer arrives.
        if (addingHighlights)  return; // we will be called again when the result is updated

        // Old highlights are returned to the pool before new ones are built, so a result with no
        // rows leaves the page without highlights.
        clearTextSearchHighlights();
        if (mTextSearchHighlights == null) {
            mTextSearchHighlights = new ArrayList<View>();
        }

        String searchString = TextSearchManager.getInstance().getLastSearchString();
        TextSearchAdapter.TextSearchResultVO resultVO = getData().getTextSearchLastResultVO();
        if (resultVO == null) return;

        // Two stages: the result cursor gives block rows, whose ids on the result's page feed an
        // async word query, and the callback turns the returned word bounds into highlight views.
        int block = resultVO.result.block;
        Cursor blocks = resultVO.getCursor();
        if (blocks == null || !blocks.moveToFirst()) return;

        /*
         * First query is to get the result ids within the block. After this we can
         * fetch all the bounds of tagged words within the block.
         */
        ArrayList<Integer> blockIds = new ArrayList<Integer>();
        do {
            int id = blocks.getInt(blocks.getColumnIndex(BaseColumns._ID));
            int page = blocks.getInt(blocks.getColumnIndex("page"));
            // Keeps each id once and only rows on the result's page: rows (5, page 3), (5, page
            // 3), (7, page 4) with result page 3 yield [5].
            if (blockIds.indexOf(id) == -1 && resultVO.result.page == page) {
                blockIds.add(id);
            }
        } while (blocks.moveToNext());



        final TextSearchContract.Query q = TextSearchContract.makeQuery(TextSearchContract.QueryType.WORDS_BY_BLOCK_IDS, blockIds, searchString);
        // Set before the async call so an update arriving meanwhile returns early.
        addingHighlights = true;
        TextSearchManager.getInstance().executeQueryAsync(q, new TextSearchManager.OnQueryListener() {
            @Override
            public void onLoadFinished(Cursor cursor) {
                // Cleared first so every exit from the callback, including the early return below,
                // allows the next rebuild.
                addingHighlights = false;
                // The highlight list is null once clear() has run, as when the pager drops the
                // page while the query is pending.
                if (cursor == null || !cursor.moveToFirst() || mTextSearchHighlights == null) return;
                String[] searchPhrase = null;
                // Re-read at callback time, since the search string may have changed while the
                // query ran.
                String searchString = TextSearchManager.getInstance().getLastSearchString();
                if (searchString != null) {
                    // Split on single spaces; two or more words turn on phrase matching.
                    searchPhrase = searchString.split(" "); // w1, w2, ..., wN
                }
                int index = 0; // current position in the phrase
                int lastColId = -1; // last id from words table
                List<View> phrase = null;
                do {
                    final Rect bounds = new Rect(cursor.getInt(cursor.getColumnIndexOrThrow("left")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("top")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("right")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("bottom")));
                    // In a do-while, continue jumps to the moveToNext test, so a rectangle already
                    // committed to mTextSearchHighlights is skipped; views still collected in
                    // phrase are not checked.
                    if (isTheSameTextHighlight(bounds)) continue; //skip if we already highlighted the same area
                    // Phrase words must match in order with consecutive ids. For "red fox" and
                    // rows 10 "red", 11 "fox.", 12 "red", 14 "fox": 10 and 11 match, at row 12 the
                    // full phrase is committed and 12 starts a new attempt, and 14 fails adjacency
                    // (14 minus 12 is 2), so only 10 and 11 are highlighted.
                    if (searchPhrase != null && searchPhrase.length > 1) { // this is a phrase search we need to check if the continuos words that are tagged are in the phrase
                        if (phrase == null) phrase = new ArrayList<View>();
                        String word = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                        int colId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                        // Seeding with colId minus 1 lets the first word of an attempt pass the
                        // adjacency test.
                        if (lastColId == -1) lastColId = colId - 1;
                        // A finished phrase is committed only when the next row is examined, or
                        // after the loop ends.
                        if (index >= searchPhrase.length) { // we've run through entire phrase, we need to reset the index, check that phrase was found and start over
                            index = 0;
                            lastColId = -1;
                            if (phrase.size() == searchPhrase.length) {
                                addPhrase(phrase);
                            }
                        }
                        // Cuts the word to the last phrase word's length, so a trailing mark such
                        // as "fox." compares as "fox"; any longer word is cut the same way.
                        if (index == searchPhrase.length - 1) { // pick out only the word, not the punctuation at the end
                            String lastPhraseWord = searchPhrase[index];
                            if (word.length() >= lastPhraseWord.length()) {
                                word = word.substring(0, lastPhraseWord.length());
                            }
                        }

                        // String.equals makes the comparison case-sensitive.
                        if (word.equals(searchPhrase[index]) && colId - lastColId == 1) { // we found a match
                            phrase.add(populateHighlight(bounds));
                            ++index;
                            lastColId = colId;
                        } else { // reset search phrase
                            // On a mismatch the attempt restarts, and this row may still begin a
                            // new one.
                            index = 0;
                            lastColId = -1;
                            phrase.clear();
                            // Re-read because the trim above may have shortened the word.
                            word = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                            if (word.equals(searchPhrase[index])) { // check whether our word matches the first word in phrase
                                phrase.add(populateHighlight(bounds));
                                ++index;
                                lastColId = colId;
                            }
                        }
                    } else { // this is not a phrase search, just draw all the highlights
                        // Single-word search: each row not already committed becomes a highlight,
                        // inserted at index 1 above mImage.
                        View view = populateHighlight(bounds);
                        addView(view, 1);
                        mTextSearchHighlights.add(view);
                    }

                } while (cursor.moveToNext());

                // Commits a phrase completed on the cursor's last row, which the in-loop check
                // never reaches.
                if (phrase != null && searchPhrase != null && phrase.size() == searchPhrase.length) { // make sure we also attempt to add the last phrase
                    addPhrase(phrase);
                }

                // Marks the set as added so showTextSearchHighlights will reveal it.
                isTextSearchHighlightsAdded = true;
                showTextSearchHighlights();
            }
        });
    }

    /**
     * Highlight views pass from the pending phrase to mTextSearchHighlights; the list is cleared
     * so the matcher can reuse it.
     */
    private void addPhrase(List<View> phrase) {
        for (View v : phrase) {
            addView(v, 1);
            mTextSearchHighlights.add(v);
        }
        phrase.clear();
    }

    private boolean isTheSameTextHighlight(Rect bounds) {
        boolean found = false;
        // Linear scan of the committed highlights, comparing bounds stored in each view's tag.
        for (View v : mTextSearchHighlights) {
            Rect b = (Rect)v.getTag();
            if (isTheSameBounds(b, bounds)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private boolean isTheSameBounds(Rect l, Rect r) {
        return l.left == r.left && l.top == r.top && l.right == r.right && l.bottom == r.bottom;
    }

    /**
     * Reuses a pooled view from TextSearchStore when it is a RelativeLayout. Background, tint and
     * alpha are applied only to newly created views, so pooled ones keep their earlier styling.
     * The bounds go into the tag for onLayout and the duplicate check.
     */
    protected RelativeLayout populateHighlight(Rect bounds) {
        TextSearchStore store = TextSearchStore.getInstance();
        View view = store.pop();
        RelativeLayout highlight = null;
        if (view != null && view instanceof RelativeLayout) {
            highlight = (RelativeLayout)view;
        }
        // Resources are looked up by name in the app package on every call, even when a pooled
        // view is reused.
        int backgroundResID = getContext().getResources().getIdentifier(
                "text_search_highlight", "drawable", getContext().getPackageName());
        Drawable backgroundDrawable = getContext().getResources().getDrawable(backgroundResID);

        int regionColorResID = getContext().getResources().getIdentifier(
                "textSearchRegionColor", "attr", getContext().getPackageName());
        int regionColor = ThemeUtil.getAttribute(getContext(), regionColorResID).data;
        if(backgroundDrawable != null){
            // SRC_IN paints the theme color over the drawable's own pixels, keeping its shape and
            // transparency.
            backgroundDrawable.setColorFilter(regionColor, PorterDuff.Mode.SRC_IN);
        }

        int alphaResID = getContext().getResources().getIdentifier(
                "text_search_highlight_alpha", "fraction", getContext().getPackageName());

        if (highlight == null) {
            highlight = new RelativeLayout(getContext());
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                highlight.setBackgroundDrawable(backgroundDrawable);
            }
            else{
                highlight.setBackground(backgroundDrawable);
            }
            // getFraction with base 1 returns the resource fraction as a plain number between 0
            // and 1 for the alpha.
            highlight.setAlpha(getContext().getResources().getFraction(alphaResID, 1, 1));
        }

        highlight.setTag(bounds);
        // Show highlights only once we verify that we have a result to show.
        highlight.setVisibility(View.INVISIBLE);

        return highlight;
    }

    /**
     * Runs once per added set: it reveals each still invisible highlight with an animation, then
     * marks the set as shown and clears the page's search result.
     */
    protected void showTextSearchHighlights() {
        if (mTextSearchHighlights == null || !isTextSearchHighlightsAdded) return;
        if (isTextSearchHighlightsShowed) return;
        int id = 0;
        for (View higlight : mTextSearchHighlights) {
            if (higlight.getVisibility() == View.INVISIBLE) {
                // The animation id is resolved once per call, at the first invisible highlight.
                if (id == 0) {
                    id = getResources().getIdentifier("text_search_highlight_show", "anim",
                            getContext().getPackageName());
                }
                higlight.setVisibility(View.VISIBLE);
                higlight.startAnimation(AnimationUtils.loadAnimation(getContext(), id));
            }
        }
        // Highlights have started animating, reset the flag so we don't enter this method again
        addingHighlights = false;
        isTextSearchHighlightsShowed = true;
        // Reset the text search result so we don't enter addTextSearchHighlights again
        getData().setTextSearchResultVO(null);
    }



    /**
     * Placement comes only from each view's tagged bounds; any RelativeLayout child is treated as
     * a highlight.
     */
    protected void redrawTextSearchHighlights(int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view instanceof RelativeLayout) {
                Rect bound = (Rect)view.getTag();
                view.layout(bound.left, bound.top, bound.right, bound.bottom);
            }
        }
    }

    /**
     * Views go back to the shared pool with their tags cleared for populateHighlight; the list is
     * emptied rather than nulled so later rebuilds reuse it.
     */
    protected void clearTextSearchHighlights() {
        if (mTextSearchHighlights != null) {
            TextSearchStore store = TextSearchStore.getInstance();
            for (View view : mTextSearchHighlights) {
                view.setTag(null);
                store.push(view);
                removeView(view);
            }
            mTextSearchHighlights.clear();
            isTextSearchHighlightsAdded = false;
            isTextSearchHighlightsShowed = false;
        }
    }

    /**
     * Recycles mImage's bitmap only while it holds the thumbnail.
     */
    protected void clearThumb() {
        log("clear thumb");
        if (mImage != null && isThumb) {
            recycleBitmap(mImage);
        }
        isThumb = false;
    }

    protected void clearImage() {
        // Stops a pending full decode and drops the task so addImageAsync can start a new one.
        if (mBitmapDecodingTask != null) {
            mBitmapDecodingTask.cancelDecode();
            mBitmapDecodingTask = null;
        }
        if (mFullBitmap != null) {
            mFullBitmap.recycle();
            mFullBitmap = null;
        }
        // mImage's bitmap is recycled only when it is the full image, leaving a thumbnail in
        // place.
        if (isImage) {
            recycleBitmap(mImage);
        }
        isImage = false;
    }

    /**
     * Recycles the bitmap behind a BitmapDrawable, then detaches it so the view never draws a
     * recycled bitmap.
     */
    protected void recycleBitmap(ImageView imageview) {
        Drawable imageDrawable;
        if (imageview != null) {
            imageDrawable = imageview.getDrawable();
        } else {
            imageDrawable = null;
        }
        if (imageDrawable != null && imageDrawable instanceof BitmapDrawable) {
            final BitmapDrawable drawable = (BitmapDrawable) imageDrawable;
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        imageview.setImageBitmap(null);
    }

    /**
     * At most one full decode runs at a time. When it finishes, the bitmap is shown at once or
     * held in mFullBitmap, depending on the load mode and mSettled.
     */
    protected void addImageAsync(String src) {
        if (mBitmapDecodingTask == null) {
            mBitmapDecodingTask = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
                @Override
                public void onError(Exception e) {
                    // A failed decode leaves the thumbnail as mImage's content.
                    isImage = false;
                }

                @Override
                public void onComplete(Bitmap bmp) {
                    mBitmapDecodingTask = null;
                    log("Full bitmap decode complete.");
                    if (mLoadMode == MODE_LOAD_WHEN_VISIBLE || (mLoadMode == MODE_LOAD_WHEN_SETTLED && mSettled)) {
                        mImage.setImageBitmap(bmp);
                        isThumb = false;
                        isImage = true;
                        configuringImageCompleted();
                    } else {
                        mFullBitmap = bmp;
                    }
                    // Requests layout so onLayout moves mImage from the full-view thumbnail bounds
                    // to the image frame.
                    requestLayout();
                }
            }, new Point(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));

            mBitmapDecodingTask.execute(src);
        }
    }

    /**
     * Prefixes each debug message with the page id when a page is bound.
     */
    private void log(String msg) {
        if (mData != null) {
            logger.debug("Page " + mData.id + ": " + msg);
        } else {
            logger.debug("No data for page + " + msg);
        }
    }

    /**
     * Decodes the visible region of the source image off the UI thread. onPreExecute frees the
     * previous overlay bitmap first, and onPostExecute sets the result if mDetail still exists.
     */
    protected class DetailDecodingTask extends AsyncTask<Rect, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mDetail != null) {
                recycleBitmap(mDetail);
            }
        }

        @Override
        protected Bitmap doInBackground(Rect... params) {
            Bitmap bitmap = null;
            // Copies the rect so later changes to mImageVisibleRect on the UI thread do not affect
            // this decode.
            Rect area = new Rect(params[0]);
            // do decoding if it needs
            if (area != null && mRegionDecoder != null) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Default options mean a sample size of 1, so the region is decoded at the
                // source's native resolution.
                bitmap = mRegionDecoder.decodeRegion(area, o);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (mDetail != null) {
                mDetail.setImageBitmap(result);
            }
        }
    }

}
