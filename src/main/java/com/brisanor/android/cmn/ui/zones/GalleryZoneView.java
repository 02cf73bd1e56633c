/*
 * Interactive gallery zone with two modes, chosen by the data's onStage flag. Off stage, a
 * confirmed single tap hands the GalleryVO to an OnInteractiveGalleryViewListener. On stage,
 * configure builds a full-size GalleryViewPager and a scale detector; a pinch caught in
 * onInterceptTouchEvent, or a PinchOutEvent from the bus, asks the listener to zoom this view. The
 * ZoomManager then calls onZoomStart, onZoomProgress and onZoomEnd, which keep mZoomType up to
 * date, switch the image scale type and install or restore the action bar, the counter and the
 * description controls. Bus registration happens in configure and is undone in clear, which also
 * removes the pager, adapter, description view and zoomer.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.cmn.adapters.GalleryAdapter;
import com.brisanor.android.cmn.events.GallerySingleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.events.PinchOutEvent;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.GalleryPage;
import com.brisanor.android.cmn.ui.GalleryViewPager;
import com.brisanor.android.cmn.ui.LibraryDescriptionView;
import com.brisanor.android.cmn.ui.ViewPager;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

import de.greenrobot.event.EventBus;

/**
 * Gallery zone: inline it opens on tap, and on stage it hosts a swipeable pager that pinches
 * between ZOOM_IN and ZOOM_OUT.
 */
public class GalleryZoneView extends ZoneView implements ZoomManager.IZoom {

    /**
     * onSelected serves taps on an off-stage gallery; onZoom passes this view as the IZoom, so the
     * caller can drive its zoom callbacks.
     */
    public static interface OnInteractiveGalleryViewListener extends OnInteractiveViewListener {
        public void onSelected(GalleryVO galleryVO);

        public void onZoom(GalleryVO galleryVO, ZoomManager.IZoom zoomer);
    }

    class InteractiveGalleryViewGestureListener extends InteractiveViewGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnInteractiveGalleryViewListener)) {

                // On stage the tap is left unconsumed (false); taps on stage pages are handled in
                // onEventMainThread(GallerySingleTapEvent) instead.
                if (!((GalleryVO) getData()).onStage) {
                    ((OnInteractiveGalleryViewListener) onInteractiveViewtListener).onSelected((GalleryVO) getData());
                    return true;
                }
            }
            return false;
        }

    }

    public class InteractiveGalleryViewScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to call onScale for this gesture.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A 5% threshold in either direction ignores jitter: ZOOM_OUT reacts only to spreading
            // (factor > 1.05), ZOOM_IN only to pinching (factor < 0.95).
            if (mZoomType == ZoomManager.ZOOM_OUT && detector.getScaleFactor() > 1.05f) {
                // isAnimation blocks new requests while a zoom runs. This path does not set it
                // itself, so further scale events can repeat the request until onZoomStart runs.
                if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnInteractiveGalleryViewListener) && !isAnimation) {
                    ((OnInteractiveGalleryViewListener) onInteractiveViewtListener).onZoom((GalleryVO) getData(), mInstance);
                    return true;
                }
            } else if (mZoomType == ZoomManager.ZOOM_IN && detector.getScaleFactor() < 0.95f) {
                if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnInteractiveGalleryViewListener) && !isAnimation) {
                    ((OnInteractiveGalleryViewListener) onInteractiveViewtListener).onZoom((GalleryVO) getData(), mInstance);
                    return true;
                }
            }
            // Returning false keeps the detector's reference span, so the factor builds up across
            // events: two steps of 1.03 give 1.0609, which crosses 1.05 on the second call.
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

    }

    protected GalleryAdapter mAdapter;
    protected ScaleGestureDetector mScaleGestureDetector;
    protected GalleryViewPager mViewPager;
    /**
     * Host action bar, held only between initControls and restoreControls; hideControls and
     * showControls do nothing while it is null.
     */
    private ActionBar mActionBar;
    private TextView mCountIndicator;
    /**
     * Copy of the first pointer's down event, kept so it can be replayed to the scale detector
     * once a second pointer lands and interception begins.
     */
    private MotionEvent mInitialDownEvent;
    /**
     * Tracks whether the controls are shown, so toggleControls knows which way to switch.
     */
    private boolean mActionBarVisibility = false;
    private ZoomManager.Zoomer mZoomer;
    /**
     * True from a zoom request (PinchOutEvent) or onZoomStart until onZoomEnd, and blocks new zoom
     * requests in that time.
     */
    private boolean isAnimation = false;
    /**
     * Host action bar display options and title, saved by initControls and put back by
     * restoreControls.
     */
    private int actionBarDisplayOptions;
    private String actionBarTitle;
    /**
     * Starts as ZOOM_OUT; onZoomStart and onZoomEnd replace it with the state the ZoomManager
     * reports.
     */
    protected int mZoomType = ZoomManager.ZOOM_OUT;
    /**
     * Scale type given to gallery images; configure sets CENTER_CROP on stage, and onZoomProgress
     * switches it during zooms.
     */
    protected ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    private LibraryDescriptionView mLibraryDescriptionView;

    private ViewPager.OnPageChangeListener viewPager_onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Any scroll, even a slight drag, hides the status bar and description, but only while
            // an action bar is held.
            hideControls();
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the current/total counter in step with the selected page.
            updateDescriptionCount();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    private View.OnTouchListener viewPager_onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    };

    /**
     * Self reference for the inner listeners, passed to onZoom as the IZoom to animate.
     */
    protected final ZoomManager.IZoom mInstance = this;

    public GalleryViewPager getViewPager() {
        return mViewPager;
    }

    public GalleryZoneView(Context context) {
        super(context);
    }

    public GalleryVO getGalleryData() {
        return mData == null ? null : (GalleryVO) mData;
    }

    @Override
    public void configure(IEntry data, FrameVO frame) {
        super.configure(data, frame);

        // Other data types leave this view with no pager and no bus registration.
        final GalleryVO galleryVO = (data instanceof GalleryVO) ? (GalleryVO) data : null;

        if (galleryVO != null) {
            // Only on-stage galleries get a pager and a scale detector; their images start cropped
            // to fill the zone.
            if (galleryVO.onStage) {
                mScaleType = ImageView.ScaleType.CENTER_CROP;
                mScaleGestureDetector = instantiateScaleGestureDetector();
                addViewPager();
            }

            // The check keeps a repeated configure from registering twice, which greenrobot
            // EventBus rejects with an exception.
            if(!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();

        // Detaches listeners, empties the adapter and the pages, then removes the pager, so a
        // later configure builds a new one in addViewPager.
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
            mViewPager.setOnTouchListener(null);
            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter = null;
            }

            mViewPager.removeAllViews();
            removeView(mViewPager);
            mViewPager = null;
        }

        if (mLibraryDescriptionView != null) {
            mLibraryDescriptionView.clear();
            removeView(mLibraryDescriptionView);
            mLibraryDescriptionView = null;
        }

        if (mActionBar != null) {
            mActionBar = null;
        }

        if (mCountIndicator != null) {
            mCountIndicator = null;
        }

        if (mScaleGestureDetector != null) {
            mScaleGestureDetector = null;
        }

        if (mZoomer != null) {
            mZoomer.clear();
            mZoomer = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        boolean l_result = false;
        int l_action = event.getAction();

        // Masking strips the pointer-index bits, so multi-touch actions compare equal to the plain
        // constants.
        switch (l_action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // The copied down event is recycled at the end of every gesture so obtained events
                // are not leaked; one whose gesture ended in onTouchEvent is recycled at the next
                // down.
                if (mInitialDownEvent != null) {
                    mInitialDownEvent.recycle();
                    mInitialDownEvent = null;
                }
                break;
            }
        }

        // ZOOM_IN does not intercept here; touches reach the pager and pinch-out comes as
        // PinchOutEvent.
        if (mScaleGestureDetector != null && mZoomType != ZoomManager.ZOOM_IN) {
            switch (l_action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {
                    if (mInitialDownEvent != null) {
                        mInitialDownEvent.recycle();
                    }
                    // obtain makes a copy, because the system reuses the dispatched event object
                    // after this call returns.
                    mInitialDownEvent = MotionEvent.obtain(event);
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: { //All other stuff is only handled after secondary pointer is down.

                    // Coordinates are those of the pointer that just went down, relative to this
                    // view; only a second finger strictly inside the bounds starts a pinch, so in
                    // a 400x300 view x=410 or x=0 is ignored.
                    int index = event.getActionIndex();

                    int x_pos = (int) event.getX(index);
                    int y_pos = (int) event.getY(index);

                    if (x_pos > 0 && x_pos < getWidth() && y_pos > 0 && y_pos < getHeight()) {

                        requestParentDisallowInterceptTouchEvent(true);

                        // Feeds the saved first down to the detector; once this returns true,
                        // later events of the gesture arrive in onTouchEvent.
                        mScaleGestureDetector.onTouchEvent(mInitialDownEvent);

                        l_result = true;
                    }
                    break;
                }
            }
        }

        return l_result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both detectors see every event, and the view always claims the gesture once events reach
        // it.
        if (mScaleGestureDetector != null)
            mScaleGestureDetector.onTouchEvent(event);

        if (mGestureDetector != null)
            mGestureDetector.onTouchEvent(event);

        return true;
    }

    public void onEventMainThread(GallerySingleTapEvent event) {

        // Every registered gallery zone gets the same bus event, so only taps from pages of this
        // zone's own pager are handled.
        if (event.getTarget() instanceof GalleryPage) {

            GalleryPage gp = (GalleryPage) event.getTarget();

            if (gp.getParent() == mViewPager) {

                GalleryVO gallery = getGalleryData();

                if (gallery.onStage) {

                    // In ZOOM_IN a tap toggles the controls; otherwise it is forwarded as a page
                    // tap with this zone as source.
                    if (mZoomType == ZoomManager.ZOOM_IN) {
                        toggleControls();
                    } else {
                        EventBus.getDefault().post(new PageSingleTapEvent(event.getMotionEvent(), GalleryZoneView.this));
                    }
                }
            }
        }
    }

    public void onEventMainThread(PinchOutEvent event) {
        if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnInteractiveGalleryViewListener)) {
            // Honoured only in ZOOM_IN, where onInterceptTouchEvent leaves touches to the pager.
            // isAnimation is set at once, so a second event before the zoom starts is ignored.
            if (mZoomType == ZoomManager.ZOOM_IN) {
                if (!isAnimation) {
                    isAnimation = true;
                    ((OnInteractiveGalleryViewListener) onInteractiveViewtListener).onZoom((GalleryVO) getData(), mInstance);
                }
            }
        }
    }

    /**
     * Pinch gestures use the inner scale listener, which compares factors against mZoomType.
     */
    protected ScaleGestureDetector instantiateScaleGestureDetector() {
        return new ScaleGestureDetector(getContext(), new InteractiveGalleryViewScaleGestureListener());
    }

    protected void showLibraryDescription() {
        if (mLibraryDescriptionView != null) {
            // The description is looked up for the page currently shown in the pager.
            String l_description = ((GalleryAdapter) mViewPager.getAdapter()).getDescriptionFromPosition(mViewPager.getCurrentItem());

            mLibraryDescriptionView.setDescription(l_description);
            mLibraryDescriptionView.show();
        }
    }

    protected void hideLibraryDescription() {
        if (mLibraryDescriptionView != null) {
            // Clearing the text as well as hiding the view keeps an old description from showing
            // before showLibraryDescription sets a new one.
            mLibraryDescriptionView.setDescription(null);
            mLibraryDescriptionView.hide();
        }
    }

    /**
     * Reuses an existing pager with new full-size layout params, but always builds a new adapter
     * from the data and goes back to the first image.
     */
    protected void addViewPager() {
        GalleryVO galleryVO = (GalleryVO) getData();
        ViewGroup.LayoutParams l_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (mViewPager == null) {
            mViewPager = new GalleryViewPager(getContext());
            mViewPager.setOnPageChangeListener(viewPager_onPageChangeListener);
            mViewPager.setBackgroundColor(Color.BLACK);
            // Index 0 draws the pager beneath any children added earlier.
            addView(mViewPager, 0, l_params);
        } else {
            mViewPager.setLayoutParams(l_params);
        }

        mAdapter = instantiateGalleryAdapter(galleryVO);
        // The adapter takes the current scale type, so pages it creates later match pages already
        // updated by onZoomProgress.
        mAdapter.setItemScaleType(mScaleType);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setSelected(true);
        mViewPager.setCurrentItem(0);

        requestLayout();
    }

    protected GalleryAdapter instantiateGalleryAdapter(GalleryVO galleryVO) {
        return new GalleryAdapter(getContext(), galleryVO.frameVO, galleryVO.images);
    }

    protected void addDescriptionView() {
        FrameLayout.LayoutParams l_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Added at the bottom, full width and hidden; showControls fills and shows it.
        mLibraryDescriptionView = new LibraryDescriptionView(getContext());

        addView(mLibraryDescriptionView, l_params);

        mLibraryDescriptionView.setVisibility(INVISIBLE);
    }

    @Override
    protected int getDoubleIconResources() {

        // On stage the swipe icon is used, inline the touch icon; the data must already be a
        // GalleryVO when icons are loaded.
        boolean l_onStage = ((GalleryVO) getData()).onStage;

        if (l_onStage) {
            return ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon_double", ResourcesUtil.Type.DRAWABLE);
        } else {
            return ResourcesUtil.getResId(getContext(), "touch_icon_double", ResourcesUtil.Type.DRAWABLE);
        }
    }

    @Override
    protected int getNormalIconResources() {

        boolean l_onStage = ((GalleryVO) getData()).onStage;

        if (l_onStage) {
            return ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon", ResourcesUtil.Type.DRAWABLE);
        } else {
            return ResourcesUtil.getResId(getContext(), "touch_icon", ResourcesUtil.Type.DRAWABLE);
        }
    }

    @Override
    protected void layoutIcon(int allocatedWidth, int allowedHeight) {
        super.layoutIcon(allocatedWidth, allowedHeight);

        if (mIconView != null) {
            // Pins the icon to the bottom-right corner, as the other zones do.
            mIconView.setX(allocatedWidth - mIconSize.x);
            mIconView.setY(allowedHeight - mIconSize.y);
        }
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new InteractiveGalleryViewGestureListener();
    }

    protected void updateDescriptionCount() {
        GalleryVO gallery = (GalleryVO) getData();
        if (mCountIndicator != null && gallery != null && mViewPager != null) {
            // The position is shown counting from one: the third of 12 images reads 3/12.
            String l_countText = (mViewPager.getCurrentItem() + 1) + "/" + gallery.images.size();
            mCountIndicator.setText(l_countText);
        }
    }

    public void initControls() {
        // The description view of an earlier zoom into ZOOM_IN is kept and used again.
        if (mLibraryDescriptionView == null) {
            addDescriptionView();
        }

        // The context must be an AppCompatActivity, or the cast throws ClassCastException.
        AppCompatActivity l_activity = (AppCompatActivity) getContext();

        if (l_activity != null) {
            mActionBar = l_activity.getSupportActionBar();

            if (mActionBar != null) {
                // Saves the host bar's options and title before the custom layout replaces them,
                // so restoreControls can put them back.
                actionBarDisplayOptions = mActionBar.getDisplayOptions();
                if(mActionBar.getTitle() != null)
                    actionBarTitle = mActionBar.getTitle().toString();
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                // The custom layout holds the counter and title views that are looked up below by
                // resource name.
                mActionBar.setCustomView(ResourcesUtil.getResId(getContext(), "full_screen_gallery_custom_action_bar", ResourcesUtil.Type.LAYOUT));

                mCountIndicator = (TextView) mActionBar.getCustomView().findViewById(ResourcesUtil.getResId(getContext(), "fullScreenGalleryActionBarCounter", ResourcesUtil.Type.ID));

                TextView titleTV = (TextView) mActionBar.getCustomView().findViewById(ResourcesUtil.getResId(getContext(), "fullScreenGalleryActionBarTitle", ResourcesUtil.Type.ID));
                GalleryVO gallery = (GalleryVO) getData();
                if (gallery != null && gallery.title != null)
                    titleTV.setText(gallery.title);

                // Subclasses can override getDisplayHomeAsUpEnabled to hide the up arrow.
                mActionBar.setDisplayHomeAsUpEnabled(getDisplayHomeAsUpEnabled());
                mActionBar.setDisplayUseLogoEnabled(true);
                mActionBar.setDisplayShowHomeEnabled(true);
                mActionBar.setDisplayShowTitleEnabled(true);

                // Controls start hidden; a tap in ZOOM_IN shows them.
                hideControls();
            }
        }
    }

    public void restoreControls() {
        if (mActionBar != null) {
            mActionBar.setCustomView(null); //don't touch this
            // Puts back the options saved in initControls; a title is restored only if one was
            // saved.
            mActionBar.setDisplayOptions(actionBarDisplayOptions);
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            if(actionBarTitle != null)
                mActionBar.setTitle(actionBarTitle);
            // Dropped so that page scrolls in ZOOM_OUT no longer hide the host's status bar.
            mActionBar = null;
        }
    }

    protected boolean getDisplayHomeAsUpEnabled() {
        return true;
    }

    protected void hideControls() {
        if (mActionBar != null) {
            // Hides the status bar along with the description; the flag records the hidden state
            // for toggleControls.
            WindowAppearanceUtil.hideStatusBar(getContext());
            hideLibraryDescription();
            mActionBarVisibility = false;
        }
    }

    protected void showControls() {
        if (mActionBar != null) {
            WindowAppearanceUtil.showStatusBar(getContext());
            showLibraryDescription();
            // The counter is refreshed on show, because pages may have changed while the controls
            // were hidden.
            updateDescriptionCount();
            mActionBarVisibility = true;
        }
    }

    protected void toggleControls() {
        // Relies on mActionBarVisibility, which changes only while an action bar is held.
        if (mActionBarVisibility) {
            hideControls();
        } else {
            showControls();
        }
    }

    @Override
    public void setZoomer(ZoomManager.Zoomer zoomer) {
        mZoomer = zoomer;
    }

    @Override
    public ZoomManager.Zoomer getZoomer() {
        return mZoomer;
    }

    @Override
    public void onZoomStart(int zoomType) {
        // The target state is recorded at the start, so interception and the tap handler act on
        // the new mode during the animation.
        mZoomType = zoomType;
        isAnimation = true;

        if (mViewPager != null) {
            hideControls();
        }

        if (zoomType == ZoomManager.ZOOM_IN) {
            // The icon is hidden for the whole time spent in ZOOM_IN and shown again only after a
            // zoom out ends.
            if (mIconView != null)
                mIconView.setVisibility(GONE);
        }
    }

    @Override
    public void onZoomEnd(int zoomType) {
        // Clearing isAnimation here allows the next pinch or PinchOutEvent to request a zoom.
        mZoomType = zoomType;
        isAnimation = false;

        // Ending in ZOOM_OUT restores the host action bar; ending in ZOOM_IN installs the gallery's
        // own controls.
        if (zoomType == ZoomManager.ZOOM_OUT) {
            restoreControls();
        } else {
            initControls();
        }

        if (zoomType == ZoomManager.ZOOM_OUT) {
            if (mIconView != null)
                mIconView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onZoomProgress(int zoomType, float progress) {

        if (zoomType == ZoomManager.ZOOM_IN) {
            // Switches to fit-center early (past 20%) while entering ZOOM_IN, but to center-crop
            // only near the end (past 95%) in ZOOM_OUT, so images never show cropped in the larger
            // frame; each switch happens once per direction because it checks the current type.
            if (progress > 0.2 && mViewPager != null && mScaleType.equals(ImageView.ScaleType.CENTER_CROP)) {
                mScaleType = ImageView.ScaleType.FIT_CENTER;
                mViewPager.updateAllPages(mScaleType);
                mAdapter.setItemScaleType(mScaleType);
            }
        } else if (zoomType == ZoomManager.ZOOM_OUT) {
            // Cropping is put back only near the end of the zoom out, once the frame is close to
            // its inline size.
            if (progress > 0.95 && mViewPager != null && mScaleType.equals(ImageView.ScaleType.FIT_CENTER)) {
                mScaleType = ImageView.ScaleType.CENTER_CROP;
                mViewPager.updateAllPages(mScaleType);
                mAdapter.setItemScaleType(mScaleType);
            }
        }
    }

    @Override
    public View getToucDelegate() {
        return mViewPager;
    }
}
