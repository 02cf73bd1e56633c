/*
 * Full-screen gallery screen built from a GalleryVO passed in the "GalleryParcelable" intent
 * extra. onCreate builds a FullScreenGalleryInteractiveView, configures it with the gallery and
 * its frame, registers a listener, sets it as the content view, and only then initializes its
 * controls. That view forces zoomed-in mode, has no pinch detector, and toggles its controls on a
 * single tap. Its adapter creates pages that size themselves from their own measured dimensions. A
 * zoom reported by the view finishes the activity, and the lifecycle callbacks report the current,
 * resumed and paused state to ApplicationManager.
 */
package com.brisanor.android.cmn;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.brisanor.android.cmn.adapters.GalleryAdapter;
import com.brisanor.android.cmn.events.GallerySingleTapEvent;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.GalleryPage;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;

import java.util.ArrayList;

/**
 * The activity implements the listener interface itself, but its own methods are empty; the view
 * is given the separate interactiveViewListener field instead.
 */
public class GalleryActivity extends AppCompatActivity implements GalleryZoneView.OnInteractiveGalleryViewListener {

    private GalleryVO mGalleryVO;
    private FullScreenGalleryInteractiveView mInteractiveGalleryView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) button finishes the screen, and the item is still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                break;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {

        if (mGalleryVO != null) {
            mGalleryVO = null;
        }

        // The listener is removed first, so callbacks raised while the controls are restored or
        // the view is cleared no longer reach this finishing activity.
        if (mInteractiveGalleryView != null) {
            // Remove listener
            mInteractiveGalleryView.addOnInteractiveViewListener(null);
            // Remove UI present on full screen
            mInteractiveGalleryView.restoreControls();
            // Clear
            mInteractiveGalleryView.clear();
            mInteractiveGalleryView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The activity registers as current here and again in onStart, which covers both first
        // creation and coming back from stopped.
        ApplicationManager.getInstance().setCurrentActivity(this);

        Intent intent = getIntent();
        Parcelable parcelable = intent.getParcelableExtra("GalleryParcelable");
        // If the extra is missing or of another type, no view is built and the screen stays empty;
        // onDestroy and onConfigurationChanged guard against the null view.
        if (parcelable != null && parcelable instanceof GalleryVO.GalleryParcelable) {
            // Cache data
            mGalleryVO = GalleryVO.GalleryParcelable.class.cast(parcelable).getData();

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mInteractiveGalleryView = new FullScreenGalleryInteractiveView(this);
            mInteractiveGalleryView.setLayoutParams(params);
            mInteractiveGalleryView.configure(mGalleryVO, mGalleryVO.frameVO);
            mInteractiveGalleryView.addOnInteractiveViewListener(interactiveViewListener);
            setContentView(mInteractiveGalleryView);
            // Controls are initialized after setContentView, once the view has been added to the
            // window.
            mInteractiveGalleryView.initControls();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ApplicationManager.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ApplicationManager.getInstance().activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ApplicationManager.getInstance().activityPaused();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mInteractiveGalleryView != null) {
            // A relayout lets the pages measure again at the new size, which FullScreenGalleryPage
            // then reports as its display size.
            mInteractiveGalleryView.requestLayout();
        }
    }

    /**
     * Both interface methods here do nothing, because this implementation is not the one
     * registered with the view.
     */
    @Override
    public void onSelected(GalleryVO data) {
        // EMPTY
    }

    @Override
    public void onZoom(GalleryVO data, ZoomManager.IZoom view) {
        // EMPTY
    }

    /**
     * Registered in onCreate: any zoom from the gallery closes this screen.
     */
    private GalleryZoneView.OnInteractiveGalleryViewListener interactiveViewListener = new GalleryZoneView.OnInteractiveGalleryViewListener() {

        @Override
        public void onZoom(GalleryVO data, ZoomManager.IZoom view) {
            GalleryActivity.this.finish();
        }

        @Override
        public void onSelected(GalleryVO data) {
            // EMPTY
        }
    };

    /**
     * Gallery view for full-screen use: always zoomed in, without an icon or pinch detection, with
     * an up button, and toggling its controls on a single tap.
     */
    public class FullScreenGalleryInteractiveView extends GalleryZoneView {

        public FullScreenGalleryInteractiveView(Context context) {
            super(context);
        }

        @Override
        public void configure(IEntry data, FrameVO frameVO) {
            super.configure(data, frameVO);

            // Zoomed in is set after super.configure, so it overrides whatever the base class
            // chose.
            mZoomType = ZoomManager.ZOOM_IN;
            // The detector is assigned through the factory overridden below, which returns null,
            // so this view has no pinch detection.
            mScaleGestureDetector = instantiateScaleGestureDetector();

            // The pager is added last, after the zoom type and the detector have been set.
            addViewPager();
        }

        @Override
        protected GalleryAdapter instantiateGalleryAdapter(GalleryVO galleryVO) {
            // Builds the adapter from the gallery's frame and images, with full-screen pages.
            return new FullScreenGalleryAdapter(getContext(), galleryVO.frameVO, galleryVO.images);
        }

        @Override
        protected void addIcon() {
            // EMPTY
        }

        @Override
        protected boolean getDisplayHomeAsUpEnabled() {
            return true;
        }

        /**
         * Each single tap shows or hides the controls.
         */
        @Override
        public void onEventMainThread(GallerySingleTapEvent event) {

            toggleControls();
        }

        @Override
        protected ScaleGestureDetector instantiateScaleGestureDetector() {
            // No detector for full screen mode
            return null;
        }
    }

    /**
     * The page reports its own measured size as the display size, so the value is 0 by 0 before
     * the first measure.
     */
    private class FullScreenGalleryPage extends GalleryPage {

        /**
         * Constructor
         */
        public FullScreenGalleryPage(Context context) {
            super(context);
        }

        @Override
        protected Point getDisplaySize() {
            return new Point(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Adapter whose only change is to create full-screen pages, using the context kept by the base
     * adapter.
     */
    private class FullScreenGalleryAdapter extends GalleryAdapter {

        /**
         * Constructor
         */
        public FullScreenGalleryAdapter(Context context, FrameVO frameVO, ArrayList<ImageVO> images) {
            super(context, frameVO, images);
        }

        @Override
        protected GalleryPage instantiatePage() {
            return new FullScreenGalleryPage(mContext);
        }
    }
}
