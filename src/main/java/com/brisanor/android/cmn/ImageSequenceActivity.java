/*
 * Full-screen viewer for an image sequence passed in the "imageSequenceParcelable" intent extra.
 * onCreate works on a clone of that data, sets its frame to the display's pixel size, marks it as
 * not an icon and on stage, then builds a black, zoomed-in ImageSequenceZoneView and sets it as
 * the content view. The support action bar shows the sequence title and an up button, and both up
 * and the onZoom callback finish the activity. The lifecycle callbacks report the current, resumed
 * and paused state to ApplicationManager.
 */
package com.brisanor.android.cmn;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;

public class ImageSequenceActivity extends AppCompatActivity implements ImageSequenceZoneView.OnImageSequenceListener {

    private ImageSequenceZoneView mImageSequenceZoneView;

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

        // The view is cleared before the reference is dropped, so its resources are released while
        // the activity is torn down.
        if (mImageSequenceZoneView != null) {
            mImageSequenceZoneView.clear();
            mImageSequenceZoneView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The activity registers as current here and again in onStart, which covers both first
        // creation and coming back from stopped.
        ApplicationManager.getInstance().setCurrentActivity(this);

        ImageSequenceVO dataVO = null;
        FrameVO frameVO = null;

        // Retrieve data
        Intent intent = getIntent();
        Parcelable parcelable = intent.getParcelableExtra("imageSequenceParcelable");
        if (parcelable != null && parcelable instanceof ImageSequenceVO.ImageSequenceVOParcelable) {
            // The frame size and flags set below are changed on the clone rather than directly on
            // the unparcelled object.
            dataVO = ImageSequenceVO.ImageSequenceVOParcelable.class.cast(parcelable).getData().clone();
            // Get frame
            frameVO = dataVO.getFrameVO();
            // The frame takes the full display size in pixels, for example 1080 by 1920 on a
            // portrait 1080p screen.
            frameVO.width = getResources().getDisplayMetrics().widthPixels;
            frameVO.height = getResources().getDisplayMetrics().heightPixels;
            // Update properties
            dataVO.icon = false;
            dataVO.onStage = true;
        }

        // Build image sequence view
        mImageSequenceZoneView = new ImageSequenceZoneView(this);
        mImageSequenceZoneView.setBackgroundColor(Color.BLACK);
        // The zoom type is set before configure, so configure runs with zoomed-in mode already in
        // place.
        mImageSequenceZoneView.setZoomType(ZoomManager.ZOOM_IN);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mImageSequenceZoneView.setLayoutParams(params);
        mImageSequenceZoneView.configure(dataVO, frameVO);
        // Here controls are initialized before the view is set as content, the reverse of
        // GalleryActivity's order.
        mImageSequenceZoneView.initControls();

        // Action bar
        ActionBar actionBar = getSupportActionBar();
        // The support action bar shows the sequence title and an up arrow; the arrow is handled in
        // onOptionsItemSelected.
        actionBar.setTitle(dataVO.title);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        setContentView(mImageSequenceZoneView);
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
    public void onSelected(ImageSequenceVO data) {
        // EMPTY
    }

    /**
     * A zoom callback ends the full-screen view.
     */
    @Override
    public void onZoom(ImageSequenceVO data, ZoomManager.IZoom view) {

        // Leave the activity
        finish();
    }
}
