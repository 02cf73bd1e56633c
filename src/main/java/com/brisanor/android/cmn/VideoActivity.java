/*
 * Full-screen video player for a VideoVO passed in the "VideoParcelable" intent extra. It can
 * resume from the "CurrentPossition" extra and can force playback through the "Autoplay" extra.
 * onCreate hides the status bar, clones the video data and sets its frame to the display size,
 * builds a VideoFrameView, seeks and starts playback, sets up the action bar, and installs a pinch
 * detector. Touch events reaching the activity feed that detector, and pinching inward finishes
 * the activity. The video listener shows and hides the status bar together with the player
 * controls, and a playback error shows a dialog whose OK button finishes the activity.
 */
package com.brisanor.android.cmn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.ui.VideoFrameView;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

public class VideoActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous video listener can pass it to WindowAppearanceUtil.
     */
    protected AppCompatActivity mActivity;
    protected VideoVO mVideoVO;
    protected VideoFrameView mVideoFrameView;
    protected ScaleGestureDetector mScaleGestureDetector;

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

        // The video view is cleared before the reference is dropped, so playback resources are
        // released on destroy.
        if (mVideoFrameView != null) {
            mVideoFrameView.clear();
            mVideoFrameView = null;
        }

        if (mScaleGestureDetector != null) {
            mScaleGestureDetector = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assigned before the video listener is created or registered, so the status bar callbacks
        // never see it null.
        mActivity = this;

        ApplicationManager.getInstance().setCurrentActivity(this);

        WindowAppearanceUtil.hideStatusBar(this);

        // Retrieve data
        Intent intent = getIntent();
        Parcelable parcelable = intent.getParcelableExtra("VideoParcelable");
        if (parcelable != null && parcelable instanceof VideoVO.VideoVOParcelable) {
            // The frame size and flags set below are changed on the clone rather than directly on
            // the unparcelled object.
            mVideoVO = VideoVO.VideoVOParcelable.class.cast(parcelable).getData().clone();
            // Get frame
            FrameVO frameVO = mVideoVO.getFrameVO();
            frameVO.width = getResources().getDisplayMetrics().widthPixels;
            frameVO.height = getResources().getDisplayMetrics().heightPixels;
            // Update properties
            mVideoVO.icon = false;
            mVideoVO.onStage = true;
        }

        // Resolve autoplay
        int currentPossition = getIntent().getIntExtra("CurrentPossition", 0);
        // The extra defaults to the data's own autoplay flag, and configure ORs the two values. So
        // data with autoplay true still plays when the extra is false, and the extra can only
        // switch autoplay on.
        boolean autoplay = getIntent().getBooleanExtra("Autoplay", mVideoVO.autoplay);

        // Build video
        mVideoFrameView = new VideoFrameView(this);
        mVideoFrameView.setOnVideoFrameListener(onVideoFrameListener);
        mVideoFrameView.configure(mVideoVO.src, autoplay || mVideoVO.autoplay, mVideoVO.loop, mVideoVO.interactive);
        // The seek is applied before startPlayback, so playback begins from the requested
        // position.
        mVideoFrameView.getVideoView().seekTo(currentPossition);
        mVideoFrameView.setFullScreen(true);
        mVideoFrameView.startPlayback(true);

        // Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mVideoVO.title);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // The video view becomes the content view after it has been configured and playback has
        // been started.
        setContentView(mVideoFrameView);

        // Instantiate a default pinchGestureLister or use a separate one
        mScaleGestureDetector = instantiateScaleGestureDetector();
    }

    /**
     * Overridable factory for the pinch detector. The default listener finishes on a pinch inward;
     * a subclass returning null disables pinching, and onTouchEvent allows for that.
     */
    protected ScaleGestureDetector instantiateScaleGestureDetector() {
        return new ScaleGestureDetector(this, new ScaleGestureListener());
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
    public boolean onTouchEvent(MotionEvent event) {

        // The detector only sees touches that reach the activity, and the return value comes from
        // super whether or not a scale was detected.
        if (mScaleGestureDetector != null) {
            mScaleGestureDetector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    private VideoFrameView.OnVideoFrameListener onVideoFrameListener = new VideoFrameView.OnVideoFrameListener() {
        @Override
        public void onShowControls() {
            // The status bar appears and disappears together with the player controls.
            WindowAppearanceUtil.showStatusBar(mActivity);
        }

        @Override
        public void onHideControls() {
            WindowAppearanceUtil.hideStatusBar(mActivity);
        }

        @Override
        public void onStartPlayback() {
            // EMPTY
        }

        @Override
        public void onStopPlayback() {
            // EMPTY
        }

        @Override
        public void onPausePlayback() {
            // EMPTY
        }

        @Override
        public void onDoubleTap() {
            // EMPTY
        }

        // The error codes are not used; any playback error shows the same dialog, and OK closes
        // the player.
        @Override
        public void onError(int what, int extra) {

            AlertDialog.Builder bulder = new AlertDialog.Builder(VideoActivity.this);
            bulder.setTitle(getString(R.string.Global_Alert_Error_Title));
            bulder.setMessage(getString(R.string.Global_Alert_Error_VideoError_Body));
            bulder.setPositiveButton(R.string.Global_Alert_OKButton_Title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finish the activity
                    VideoActivity.this.finish();
                }
            });
            AlertDialog alert = bulder.create();
            alert.show();
        }
    };

    /**
     * Closes the player when the user pinches inward; it does nothing on spreading fingers.
     */
    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            boolean handled = false;

            // The scale factor is the current finger span divided by the last accepted span. A
            // span shrinking from 200 px to 180 px gives 0.9, which is below 0.95 and finishes the
            // activity.
            if (detector.getScaleFactor() < 0.95f) {

                // Leave the activity
                VideoActivity.this.finish();

                handled = true;
            }

            // Returning false keeps the last accepted span as the baseline, so a slow pinch builds
            // up until it falls below 0.95.
            return handled;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true accepts the gesture, so the detector goes on reporting onScale for
            // it.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }
}
