/*
 * Builds a zoomable page on ScalableScrollView that hosts one InteractiveContentView sized to the
 * page frame. It derives a fit scale from the display size, and picks a scale type by comparing
 * device and page orientation. onInterceptTouchEvent decides whether a drag belongs to a
 * scrollable child or to this view. Below KitKat it also creates real WebViews for the page's web
 * view zone as its own children. It positions them over the content at the current scale, builds
 * them when the page becomes visible and destroys them when it is hidden. init registers it on the
 * default EventBus for double-tap events, clear unregisters it, and single taps are posted as
 * PageSingleTapEvent.
 */
package com.brisanor.android.cmn.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.events.PageDoubleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.managers.SoundScopeManager;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.interactivity.InteractiveContentView;
import com.brisanor.android.cmn.view.ScalableScrollView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageView extends ScalableScrollView implements ViewPagerChild {
    private static final Logger logger = LoggerFactory.getLogger(PageView.class);

    /**
     * Set by configure and dropped by clear; setSettled and populateWebViews read it.
     */
    protected PageVO mData;

    public enum PageOrientation {
        LANDSCAPE, PORTRAIT
    }

    /**
     * Derived from the page frame in configure; PORTRAIT until then.
     */
    protected PageOrientation mPageOrientation;

    /**
     * FIT keeps the whole page on screen; FILL_X matches only the display width.
     */
    public enum ScaleType {
        FIT, FILL_X
    }

    protected ScaleType mScaleType;

    /**
     * Forwarded to the hosted content, which every cast here assumes is an InteractiveContentView.
     */
    public void onPause() {
        if (content != null) {
            ((InteractiveContentView) content).onPause();
        }
    }

    public void onResume() {
        if (content != null) {
            ((InteractiveContentView) content).onResume();
        }
    }

    /**
     * True only below KitKat, and only then is mWebViews allocated, so every web view list
     * operation is behind this flag.
     */
    protected boolean mUsingAlternateWebViews;
    protected ArrayList<WebView> mWebViews;

    /**
     * Set once a child claims the current drag, so later move events are not intercepted;
     * onCancelTouchEvent resets it.
     */
    protected boolean mIsUnableToDrag = false;

    public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void init() {
        TAG = "PageView";

        super.init();

        // The default until configure reads the frame.
        mPageOrientation = PageOrientation.PORTRAIT;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebViews = new ArrayList<WebView>();

            mUsingAlternateWebViews = true;
        } else {
            mUsingAlternateWebViews = false;
        }

        // The check keeps a second init from registering the same instance twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public InteractiveContentView getInteractiveContent() {
        return (InteractiveContentView) content;
    }

    /**
     * Resets the scroll state, clears the content and stops event delivery; after this no
     * double-tap events reach the page.
     */
    public void clear() {
        reset();

        if (content != null) {
            ((InteractiveContentView) content).clear();
        }

        mData = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns whether the content's visibility state actually changed, and only acts on a change.
     * When hidden, the page returns to fit scale and its web views are destroyed. When shown
     * again, they are rebuilt from mData.
     */
    public boolean setIsVisibleRect(boolean isVisibleRect) {
        boolean changed = false;
        if (getInteractiveContent() != null) {
            changed = getInteractiveContent().setIsVisibleRect(isVisibleRect);
            if (changed && !isVisibleRect) {
                performScale(mFitScale);
                if (mUsingAlternateWebViews) {
                    clearWebViews();
                }
            }
            if (changed && isVisibleRect && mUsingAlternateWebViews) {
                View cw = content;
                populateWebViews(mData);
                // Restores the content reference held before the web views were added as children,
                // so content keeps pointing at the interactive view.
                content = cw;
            }
        }
        return changed;
    }

    /**
     * When the page settles with data, the sound manager gets that page's data first. The call to
     * the content needs content to exist, that is, configure must have run.
     */
    public boolean setSettled(boolean settled) {
        if (settled && mData != null) {
            SoundScopeManager.getInstance().updatePageData(mData);
        }

        return getInteractiveContent().setSettled(settled);
    }

    public void configure(PageVO data) {
        mData = data;

        boolean needAdd = false;
        InteractiveContentView cw = getInteractiveContent();
        // The first configure creates and adds the content view, and later calls reuse it with new
        // layout params.
        if (cw == null) {
            cw = new InteractiveContentView(getContext());
            needAdd = true;
        }

        cw.configure(data);

        //set the content size
        int frameWidth = data.getFrameVO().width;
        int frameHeight = data.getFrameVO().height;

        // The content is laid out at the frame's unscaled pixel size; zoom is applied by the
        // scroll view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(frameWidth, frameHeight);
        if (needAdd) {
            addView(cw, lp);
        }
        else {
            cw.setLayoutParams(lp);
            // A new layout is requested because only the params of an existing child changed.
            requestLayout();
        }



        // Width must be strictly greater, so a 1024x768 frame is LANDSCAPE and a square frame is
        // PORTRAIT.
        if (frameWidth > frameHeight) {
            mPageOrientation = PageOrientation.LANDSCAPE;
        } else {
            mPageOrientation = PageOrientation.PORTRAIT;
        }

        Configuration c = getContext().getResources().getConfiguration();
        decideOnScaleType(c);
    }


    /**
     * EventBus calls this on the main thread for each posted PageDoubleTapEvent while the page is
     * registered.
     */
    public void onEventMainThread(PageDoubleTapEvent event) {
        performDoubleTap(event.getMotionEvent());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = super.onInterceptTouchEvent(ev);

        // Use the touch information to decide whether the webviews,
        // rather than the scrollview, should scroll.
        if (!ret) {
            int action = ev.getAction();
            int rawAction = action & MotionEvent.ACTION_MASK;

            // The end of a gesture is never intercepted here.
            if (rawAction == MotionEvent.ACTION_CANCEL || rawAction == MotionEvent.ACTION_UP) {
                return false;
            } else if (rawAction != MotionEvent.ACTION_DOWN) {
                // Once a child has taken the drag, keep returning false
                // until the gesture ends.
                if (DEBUG)
                    logger.info("Unable to drag shortcut, returning false");
                // Once a child has claimed the drag, the rest of the gesture stays with it.
                if (mIsUnableToDrag) {
                    return false;
                }
            }

            switch (rawAction) {
                case MotionEvent.ACTION_MOVE: {
                    final int activePointerId = mActivePointerId;
                    if (activePointerId == INVALID_POINTER) {
                        break;
                    }

                    final float x;
                    // If the active pointer is not in this event, findPointerIndex yields an
                    // invalid index and getX throws, so the move is ignored.
                    try {
                        x = ev.getX(ev.findPointerIndex(activePointerId));
                    } catch (IllegalArgumentException e) {
                        break;
                    }

                    final float dx = x - mLastMotionX;
                    final float xDiff = Math.abs(dx);
                    final float y;
                    try {
                        y = ev.getY(ev.findPointerIndex(activePointerId));
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                    final float dy = y - mLastMotionY;
                    final float yDiff = Math.abs(dy);

                    if (DEBUG)
                        logger.info("Moved x to " + x + "," + y + " diff=" + xDiff + ","
                                + yDiff);

                    // Horizontal child scrolling is checked before vertical. Gutter drags skip the
                    // child check, so this view keeps them.
                    if (dx != 0 && !isGutterDragX(mLastMotionX, dx)
                            && childCanScrollHorizontally(this, false, (int) dx, (int) x, (int) y)) {
                        if (DEBUG) {
                            logger.info("Child can scroll horizontally");
                        }
                        // Nested view has scrollable area under this point. Let it be handled
                        // there.
                        mLastMotionX = x;
                        mLastMotionY = y;
                        mIsUnableToDrag = true;
                        return false;
                    }
                    if (dy != 0 && !isGutterDragY(mLastMotionY, dy)
                            && childCanScrollVertically(this, false, (int) dy, (int) x, (int) y)) {
                        if (DEBUG) {
                            logger.info("Child can scroll vertically");
                        }
                        // Nested view has scrollable area under this point. Let it be handled
                        // there.
                        mLastMotionX = x;
                        mLastMotionY = y;
                        mIsUnableToDrag = true;
                        return false;
                    }
                    // Past touch slop this view takes over the drag and starts scrolling.
                    if (xDiff > mTouchSlop || yDiff > mTouchSlop) {
                        if (DEBUG)
                            logger.info("Starting drag!");
                        ret = true;
                        setScrollState(SCROLL_STATE_DRAGGING);
                        mLastMotionX = x;
                        mLastMotionY = y;
                    }

                    // The gesture detector has not seen the gesture's start before this view
                    // intercepts, so the stored initial event is replayed to it.
                    if (ret) {
                        // Manually give control to the gesture detector..
                        mGestureDetector.onTouchEvent(mInitialMotionEvent);
                    }
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the size of the default display, not this view's measured size; the fit scale is
     * taken against the whole screen.
     */
    private Point getMeasuredSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (content != null) {
            Point size = getMeasuredSize();
            float width = size.x;
            float height = size.y;

            int contentWidth = content.getMeasuredWidth();
            int contentHeight = content.getMeasuredHeight();

            // Worked case: a 1920x1080 display and a 768x1024 page give scaleX 2.5 and scaleY
            // about 1.05. FIT takes 1.05 and FILL_X takes 2.5.
            float scaleX = width / contentWidth;
            float scaleY = height / contentHeight;

            float scale;
            switch (mScaleType) {
                case FILL_X:
                    scale = scaleX;
                    break;
                case FIT:
                default:
                    scale = Math.min(scaleX, scaleY);
                    break;
            }

            // Changes smaller than mScaleSlop are ignored. On a real change, the new fit scale is
            // flagged to be applied if the page sits at fit scale or is zoomed below the new
            // value.
            if (Math.abs(scale - mFitScale) > mScaleSlop) {
                mApplyFitScale = isInFitScale() || mActualScale < scale;
                mFitScale = scale;
            }
        }
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        decideOnScaleType(newConfig);
    }

    protected void setScrollState(int newState) {
        // Compared before super updates mScrollState, so the content is told only about real state
        // changes.
        boolean needReport = mScrollState != newState;
        super.setScrollState(newState);
        if (needReport && content != null) {
            getInteractiveContent().notifyPageScrollState(newState);
        }
    }

    protected boolean performSingleTap(MotionEvent ev) {
        // Consumes the tap and lets subscribers react, with this page attached to the event.
        EventBus.getDefault().post(new PageSingleTapEvent(ev, this));
        return true;
    }

    protected void onCancelTouchEvent(MotionEvent ev) {
        super.onCancelTouchEvent(ev);
        mIsUnableToDrag = false;
        // The stored initial event is recycled and dropped, so a later gesture cannot replay it.
        if (mInitialMotionEvent != null) {
            mInitialMotionEvent.recycle();
            mInitialMotionEvent = null;
        }
        mActivePointerId = INVALID_POINTER;
    }


    protected void decideOnScaleType(Configuration newConfig) {
        // FILL_X only for a portrait page on a landscape device; every other combination uses FIT.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && mPageOrientation == PageOrientation.PORTRAIT) {
            mScaleType = ScaleType.FILL_X;
        }
        else {
            mScaleType = ScaleType.FIT;
        }
    }

    @Override
    protected void layoutChildren(int left, int top, int right, int bottom) {
        super.layoutChildren(left, top, right, bottom);
        // The alternate web views are positioned by hand after the normal layout and again
        // whenever the scale changes.
        layoutAlternateWebViews();
    }

    @Override
    protected void setActualScale(final float scale) {
        super.setActualScale(scale);
        layoutAlternateWebViews();
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the web view load the navigation itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // A failed load stops and hides that web view.
            view.stopLoading();
            view.setVisibility(View.INVISIBLE);
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        // Called only because multiple windows are enabled below. A throwaway WebView, never added
        // to the layout, is handed back through the transport. Its first navigation is redirected
        // to an ACTION_VIEW intent.
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog,
                boolean userGesture, Message resultMsg) {
            // Open links that ask for a new window in an external app.
            WebView wv = new WebView(getContext());
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no installed app opens this link; the page stays as it is
                    }
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(wv);
            resultMsg.sendToTarget();
            return true;
        }
    };

    private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on non-interactive web views feed the page's scale and gesture detectors.
            // Returning true keeps the web view itself from acting on them.
            if (mScaleGestureDetector != null) {
                mScaleGestureDetector.onTouchEvent(event);
            }

            // Let the page's gesture detector handle the event
            mGestureDetector.onTouchEvent(event);

            return true;
        }
    };

    protected void populateWebViews(PageVO data) {
        //find the webviews configured
        ArrayList<IEntry> webviewData = null;
        // Only the first zone whose first entry is a WebViewVO is used, and zones come from mData,
        // not from the argument.
        for (ArrayList<IEntry> array : mData.dataVO.zones) {
            if (array.size() > 0 && array.get(0) instanceof WebViewVO) {
                webviewData = array;
                break;
            }
        }

        if (webviewData != null) {
            //sort the webviews by z-order so they are added in the correct order.
            Collections.sort(webviewData, new Comparator<IEntry>() {
                @Override
                public int compare(IEntry lhs, IEntry rhs) {
                    return ((WebViewVO) lhs).zOrder - ((WebViewVO) rhs).zOrder;
                }
            });

            //loop over the webviews, adding them to the view
            for (IEntry e : webviewData) {
                WebViewVO webviewVO = ((WebViewVO) e);

                WebView wv = new WebView(getContext());
                wv.setWebViewClient(mWebViewClient);
                wv.setWebChromeClient(mWebChromeClient);
                // Needed for onCreateWindow in mWebChromeClient to be called.
                wv.getSettings().setSupportMultipleWindows(true);
                wv.getSettings().setSupportZoom(false);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setSupportZoom(false);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setUseWideViewPort(true);
                wv.setBackgroundColor(Color.TRANSPARENT);

                // 100 means 100 percent, so the page starts at its natural size and the view's own
                // scale does the zooming.
                wv.setInitialScale(100);

                if (!webviewVO.interactive) {
                    wv.setOnTouchListener(mWebViewTouchListener);
                }

                wv.loadUrl(getUrl(webviewVO));
                // The tag carries the data that layoutAlternateWebViews reads for position and
                // size.
                wv.setTag(webviewVO);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    webviewVO.frameVO.width,
                    webviewVO.frameVO.height
                );
                addView(wv, lp);
                // Kept in the list so clearWebViews can destroy them and layout can position them.
                mWebViews.add(wv);
            }
        }
    }

    protected void clearWebViews() {
        for (WebView wv : mWebViews) {
            // Blanked before removal and destroy; the list is then emptied so the next populate
            // starts fresh.
            wv.loadUrl("about:blank");
            try {
                removeView(wv);
            } catch (Exception e) {
                //don't care
            }
            wv.destroy();
        }

        mWebViews.clear();
    }

    protected void layoutAlternateWebViews() {
        if (mUsingAlternateWebViews) {
            int contentLeft = content.getLeft();
            int contentTop = content.getTop();

            for (WebView wv : mWebViews) {
                WebViewVO vo = (WebViewVO) wv.getTag();

                // Origin is frame position times scale plus the content offset. For example, x 100
                // at scale 1.5 with content left 20 gives 170.
                int scaledLeft = (int) (vo.frameVO.x * mActualScale) + contentLeft;
                int scaledTop = (int) (vo.frameVO.y * mActualScale) + contentTop;

                int scaledWidth = (int) (vo.frameVO.width * mActualScale);
                int scaledHeight = (int) (vo.frameVO.height * mActualScale);

                // Laid out at the unscaled frame size; setScaleX and setScaleY below apply the
                // zoom.
                wv.layout(
                    scaledLeft,
                    scaledTop,
                    vo.frameVO.width + scaledLeft,
                    vo.frameVO.height + scaledTop
                );

                wv.setScaleX(mActualScale);
                wv.setScaleY(mActualScale);
            }
        }
    }

    protected String getUrl(WebViewVO data) {
        String url = data.url;
        if(!data.external) {
            File f = new File(url + "/index.html");
            if (f.exists()) {
                url = "file://" + f.getAbsolutePath();
            }
        }
        return url;
    }
}
