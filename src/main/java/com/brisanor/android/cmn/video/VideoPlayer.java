package com.brisanor.android.cmn.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays one video through a MediaPlayer on a SurfaceView, centred at the video's aspect ratio.
 * getState() uses VideoView's state numbers; errors, including a source that cannot be opened,
 * reach the listener as onError(what, extra) with the extra code as text.
 */
public class VideoPlayer extends FrameLayout {

    private static final Logger logger = LoggerFactory.getLogger(VideoPlayer.class);

    public interface OnVideoPlayerListener {
        public void onRequestedOrientation(int orientation);
        public void onPausePlayback();
        public void onFullScreen(boolean full);
        public void onError(int what, String extra);
        public void onCompletion();
        public void onStopPlayback();
        public void onStartPlayback();
    }

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private final SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;
    private OnVideoPlayerListener mListener;
    private int mState = STATE_IDLE;
    private boolean mStartWhenPrepared;
    private int mSeekWhenPrepared;
    private boolean mLooping;
    private int mVideoWidth;
    private int mVideoHeight;

    public VideoPlayer(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(surfaceCallback);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnVideoPlayerListener(OnVideoPlayerListener listener) {
        mListener = listener;
    }

    public int getState() {
        return mState;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    /**
     * Loads the url and starts it once prepared; a seek asked for before stays pending until then.
     */
    public void play(String url) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        } else {
            mMediaPlayer.reset();
        }
        mStartWhenPrepared = true;
        try {
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setLooping(mLooping);
            mMediaPlayer.prepareAsync();
            mState = STATE_PREPARING;
        } catch (Exception e) {
            // As VideoView does: a source that cannot be opened is an unknown media error.
            logger.error("Unable to open " + url, e);
            mState = STATE_ERROR;
            if (mListener != null) {
                mListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, String.valueOf(0));
            }
        }
    }

    public void startPlayback() {
        if (mState == STATE_PREPARING) {
            mStartWhenPrepared = true;
        } else if (isInPlaybackState()) {
            mMediaPlayer.start();
            mState = STATE_PLAYING;
            if (mListener != null) {
                mListener.onStartPlayback();
            }
        }
    }

    public void pausePlayback() {
        mStartWhenPrepared = false;
        if (mState == STATE_PLAYING) {
            mMediaPlayer.pause();
            mState = STATE_PAUSED;
            if (mListener != null) {
                mListener.onPausePlayback();
            }
        }
    }

    /**
     * Stops and releases the player; the next play(url) starts afresh.
     */
    public void resetPlayback() {
        int state = mState;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = STATE_IDLE;
        mStartWhenPrepared = false;
        mSeekWhenPrepared = 0;
        if ((state == STATE_PLAYING || state == STATE_PAUSED) && mListener != null) {
            mListener.onStopPlayback();
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mState >= STATE_PREPARED;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The surface keeps the video's aspect ratio inside this view; FrameLayout centres it.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mState = STATE_PREPARED;
            if (mSeekWhenPrepared != 0) {
                mediaPlayer.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            if (mStartWhenPrepared) {
                startPlayback();
            }
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // A looping player does not complete.
            mState = STATE_PLAYBACK_COMPLETED;
            if (mListener != null) {
                mListener.onCompletion();
            }
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            logger.error("Playback error " + what + "/" + extra);
            mState = STATE_ERROR;
            mStartWhenPrepared = false;
            if (mListener != null) {
                mListener.onError(what, String.valueOf(extra));
            }
            // Handled here, so MediaPlayer does not call the completion listener as well.
            return true;
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            if (width > 0 && height > 0 && (width != mVideoWidth || height != mVideoHeight)) {
                mVideoWidth = width;
                mVideoHeight = height;
                requestLayout();
                if (mListener != null) {
                    mListener.onRequestedOrientation(width > height
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    };
}
