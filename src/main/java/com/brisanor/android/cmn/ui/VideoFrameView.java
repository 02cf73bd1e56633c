/*
 * Full-screen video frame that wraps a VideoPlayer filling the view and a
 * VideoFrameMediaController anchored on it, and relays their events to one OnVideoFrameListener.
 * configure stores the source and flags, which startPlayback and the controls' play button use
 * later. The controller drives the player through the MediaPlayerControl adapter at the end. Taps
 * reach the gesture detector only when the video is interactive: a single tap toggles the controls
 * and a double tap goes to the listener. clear detaches every listener, hides the controls and
 * resets playback.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.brisanor.android.cmn.video.VideoPlayer;

/**
 * Full-screen video: a VideoPlayer with a VideoFrameMediaController that a tap shows and hides
 * when the video is interactive.
 */
public class VideoFrameView extends FrameLayout {

    public interface OnVideoFrameListener {
        public void onShowControls();
        public void onHideControls();
        public void onStartPlayback();
        public void onStopPlayback();
        public void onPausePlayback();
        public void onDoubleTap();
        public void onError(int what, int extra);
    }

    private VideoPlayer mVideoPlayer;
    private VideoFrameMediaController mMediaController;
    private GestureDetector mGestureDetector;
    private OnVideoFrameListener mListener;
    private String mSrc;
    private boolean mAutoplay;
    private boolean mInteractive;

    public VideoFrameView(Context context) {
        super(context);
        mVideoPlayer = new VideoPlayer(context);
        addView(mVideoPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoPlayer.setOnVideoPlayerListener(videoPlayerListener);

        mMediaController = new VideoFrameMediaController(context);
        mMediaController.setOnvideoFrameMediaControllerListener(mediaControllerListener);
        // The controller reaches the player only through mediaPlayerControl, which maps its calls
        // onto the VideoPlayer.
        mMediaController.setMediaPlayer(mediaPlayerControl);
        // Anchoring on this view places the controller's bar over the frame.
        mMediaController.setAnchorView(this);

        mGestureDetector = new GestureDetector(context, gestureListener);
    }

    public void setOnVideoFrameListener(OnVideoFrameListener listener) {
        mListener = listener;
    }

    public void configure(String src, boolean autoplay, boolean loop, boolean interactive) {
        mSrc = src;
        mAutoplay = autoplay;
        mInteractive = interactive;
        // Looping goes to the player at once, while the source, autoplay and interactivity are
        // kept here for later calls.
        mVideoPlayer.setLooping(loop);
    }

    public VideoPlayer getVideoView() {
        return mVideoPlayer;
    }

    public void setFullScreen(boolean fullScreen) {
        // Only a full-screen controller reports its showing and hiding, so onShowControls and
        // onHideControls reach the listener only in full screen.
        mMediaController.setFullScreen(fullScreen);
    }

    /**
     * Plays the configured source; with onlyIfAutoplay, only when it was configured to autoplay,
     * otherwise it waits for the controls' play button.
     */
    public void startPlayback(boolean onlyIfAutoplay) {
        // With onlyIfAutoplay false it always plays. With true and autoplay false it does nothing,
        // and playback waits for the play button.
        if (!onlyIfAutoplay || mAutoplay) {
            mVideoPlayer.play(mSrc);
        }
    }

    public void clear() {
        // The listeners are cut before hide and reset, so those calls report nothing back to a
        // listener that is being torn down.
        mListener = null;
        mMediaController.setOnvideoFrameMediaControllerListener(null);
        mMediaController.hide();
        mMediaController.setAnchorView(null);
        mVideoPlayer.setOnVideoPlayerListener(null);
        mVideoPlayer.resetPlayback();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to the views and handlers below.
        if (!mInteractive) {
            return false;
        }
        mGestureDetector.onTouchEvent(event);
        // Only the down is claimed: the rest of the gesture still comes here, and as it is left
        // unhandled the activity's own touch handling (its pinch) gets it too.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                // show() uses the controller's default timeout, after which the controller hides
                // itself and, in full screen, reports onHide.
                mMediaController.show();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mListener != null) {
                mListener.onDoubleTap();
            }
            return true;
        }
    };

    private VideoFrameMediaController.OnVideoFrameMediaControllerListener mediaControllerListener = new VideoFrameMediaController.OnVideoFrameMediaControllerListener() {
        @Override
        public void onShow() {
            if (mListener != null) {
                mListener.onShowControls();
            }
        }

        @Override
        public void onHide() {
            if (mListener != null) {
                mListener.onHideControls();
            }
        }
    };

    private VideoPlayer.OnVideoPlayerListener videoPlayerListener = new VideoPlayer.OnVideoPlayerListener() {
        // The player's orientation and full-screen requests are ignored by this frame.
        @Override
        public void onRequestedOrientation(int orientation) {
        }

        @Override
        public void onPausePlayback() {
            if (mListener != null) {
                mListener.onPausePlayback();
            }
        }

        @Override
        public void onFullScreen(boolean full) {
        }

        @Override
        public void onError(int what, String extra) {
            if (mListener != null) {
                // Integer.parseInt throws NumberFormatException when extra is not a decimal
                // integer.
                mListener.onError(what, Integer.parseInt(extra));
            }
        }

        @Override
        public void onCompletion() {
            // Completion is reported as a stop, so the listener gets the same event at the end of
            // the video and on an explicit stop.
            if (mListener != null) {
                mListener.onStopPlayback();
            }
        }

        @Override
        public void onStopPlayback() {
            if (mListener != null) {
                mListener.onStopPlayback();
            }
        }

        @Override
        public void onStartPlayback() {
            if (mListener != null) {
                mListener.onStartPlayback();
            }
        }
    };

    private MediaController.MediaPlayerControl mediaPlayerControl = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            // Idle (0) or failed (-1): nothing is loaded yet, so the source is played afresh.
            if (mVideoPlayer.getState() <= 0) {
                mVideoPlayer.play(mSrc);
            } else {
                // Otherwise the loaded video resumes from its current position.
                mVideoPlayer.startPlayback();
            }
        }

        @Override
        public void pause() {
            mVideoPlayer.pausePlayback();
        }

        @Override
        public int getDuration() {
            return mVideoPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mVideoPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            mVideoPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return mVideoPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            // The controller enables pause and both seek buttons for every video.
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    };
}
