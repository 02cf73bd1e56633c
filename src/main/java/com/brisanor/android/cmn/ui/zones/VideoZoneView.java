/*
 * Hosts a video inside a publication frame and handles its taps, pinch-to-zoom requests,
 * full-screen controls and exclusive playback. configure creates the scale detector and, for
 * on-stage videos on Android 4.0 or later, adds a VideoPlayer and may autoplay it. onTouchEvent
 * feeds the gesture detector and, once a second finger lands inside the view, the scale detector,
 * whose listener asks an OnVideoZoneViewListener to zoom. The zoom owner then calls onZoomStart
 * and onZoomEnd, which track mZoomType and isAnimation, swap the action bar and media controller
 * in or out, and refresh the play icon. Player callbacks refresh the icon and report start and
 * stop to the exclusive-playback monitor; clear releases the player, action bar, detector, zoomer
 * and controller.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.VideoFrameMediaController;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;
import com.brisanor.android.cmn.video.VideoPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoZoneView extends ZoneView implements ZoomManager.IZoom, MediaController.MediaPlayerControl {
	
	/**
	 * Host callbacks: onSelected fires on a tap when no player exists yet, and onZoom fires when a
	 * pinch asks to enter or leave full screen.
	 */
	public interface OnVideoZoneViewListener extends OnInteractiveViewListener{
	    public void onSelected(VideoVO videoVO);
	    public void onZoom(VideoVO videoVO,ZoomManager.IZoom zoomViewInstance);
	}

    private static final String TAG = "VideoZoneView";

    private static final Logger logger = LoggerFactory.getLogger(VideoZoneView.class);

    /**
     * Set to false between onPause and onResume, so playback stops reported during that time are
     * not sent to the exclusive-playback monitor.
     */
    protected boolean mDispatchEnabled = true;
    
	/**
	 * Every callback casts getData to VideoVO, so this view must only be configured with VideoVO
	 * data.
	 */
	class VideoZoneViewListener extends InteractiveViewGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
		    // Reports the down as handled only when the video is interactive.
		    VideoVO vvo = (VideoVO) getData();
		    return vvo.interactive;
		}

		/**
		 * With no player, the tap is forwarded as onSelected. With a player, a tap while zoomed
		 * out starts or pauses playback, and a tap in full screen shows or hides the media
		 * controller. Non-interactive videos return false and do nothing.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
            VideoVO vvo = (VideoVO) getData();
            if (!vvo.interactive) return false;
            if (mVideoPlayer == null) {
                if (onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnVideoZoneViewListener) {
                    ((OnVideoZoneViewListener)onInteractiveViewtListener).onSelected(vvo);
                }
              
            } else {
                if(mZoomType == ZoomManager.ZOOM_OUT) {
                    togglePlayback();
                } else {
                    toggleControls();
                }
            }
               
            return true;
		}

		public boolean onDoubleTap(MotionEvent event) {
			return false;
		}
	}
	
	/**
	 * mInstance is passed with each zoom request so the host can drive this view through the IZoom
	 * callbacks.
	 */
	public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    /**
	     * {@inheritDoc}
	     */
		@Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // A pinch must open by more than 5% while zoomed out, or close by more than 5% while
	        // zoomed in, before a zoom is requested; smaller scale factors fall through and return
	        // false. Zoom requests are sent only when the listener is a video listener and no
	        // zoom animation is running.
	        if(mZoomType == ZoomManager.ZOOM_OUT && detector.getScaleFactor() > 1.05f) {
	            if(onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnVideoZoneViewListener && !isAnimation) {
	                ((OnVideoZoneViewListener)onInteractiveViewtListener).onZoom((VideoVO) getData(), mInstance);
	                return true;
	            }
	        } else if(mZoomType == ZoomManager.ZOOM_IN && detector.getScaleFactor() < 0.95f && mMediaController != null && !mMediaController.isShowing() && onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnVideoZoneViewListener && !isAnimation) {
	            ((OnVideoZoneViewListener)onInteractiveViewtListener).onZoom((VideoVO)getData(), mInstance);
	            return true;
	        }
	        
	        return false;
	    }

	    /**
	     * {@inheritDoc}
	     */
		@Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
	        // Returning true lets the detector keep calling onScale for the rest of this pinch.
	        return true;
	    }

	    /**
	     * {@inheritDoc}
	     */
		@Override
	    public void onScaleEnd(ScaleGestureDetector detector) {
	        super.onScaleEnd(detector);
	    }
	}

	/**
	 * Created by addVideoView and released in clear. A null value means no player was set up, for
	 * example an off-stage video.
	 */
	protected VideoPlayer mVideoPlayer;
	/**
	 * Created on the first zoom-in by initControls. restoreControls only hides it; it is dropped
	 * only in clear.
	 */
	protected VideoFrameMediaController mMediaController;
	protected ScaleGestureDetector mScaleGestureDetector;
	
	protected ZoomManager.Zoomer mZoomer;
	// 1: zoomed in (full screen), 2: zoomed out
	private int mZoomType  = ZoomManager.ZOOM_OUT;
	/**
	 * True between onZoomStart and onZoomEnd. While it is set, playback toggles, control toggles,
	 * zoom requests and icon updates are skipped.
	 */
	private boolean isAnimation = false;
	/**
	 * Set when a second finger lands inside the view. From then until ACTION_UP or ACTION_CANCEL,
	 * every event goes to the scale detector.
	 */
	private boolean mAllowScaleFlag = false;

	public VideoZoneView(Context context) {
		super(context);
	}
	

	@Override
	public boolean isPlaying() {
	    return mVideoPlayer == null ? false : mVideoPlayer.isPlaying();
	}

    @Override
    public int getCurrentPosition() {
        return mVideoPlayer == null ? 0 : mVideoPlayer.getCurrentPosition();
    }
	
	/**
	 * A video counts as background only when it both autoplays and loops. Only such videos are
	 * restarted by resumePlayback.
	 */
	public boolean isBackground() {
	    boolean result = false;
        if (getData() != null) {
            VideoVO vo = (VideoVO)getData();
            if (vo.autoplay && vo.loop) result = true;
        }
	    return result;
	}

	public void clear() {
		super.clear();
		if (mVideoPlayer != null) {
			mVideoPlayer.resetPlayback();
			// The player listener is detached before removal, so later player callbacks no longer
			// reach this view's icon or monitor logic.
			mVideoPlayer.setOnVideoPlayerListener(null);
			removeView(mVideoPlayer);
			mVideoPlayer = null;
		}
		
		// Removes the custom title bar that initControls installed for full screen.
		if(mActionBar != null) {
		    mActionBar.setCustomView(null);
		    mActionBar = null;
		}
		if (mScaleGestureDetector != null) {
		    mScaleGestureDetector = null;
		}
		if(mZoomer != null) {
            mZoomer.clear();
            mZoomer = null;
        }
		removeMediaController();
		mAllowScaleFlag = false;
	}

	public void configure(IEntry data, FrameVO frameVO) {
		super.configure(data, frameVO);
		VideoVO videoVO = (VideoVO)data;
		// Only on-stage videos get a pinch detector. Without one, onTouchEvent never enters scale
		// mode.
		if (videoVO.onStage ) {
			mScaleGestureDetector = instantiateScaleGestureDetector();
		}
		// The player is only built on ICE_CREAM_SANDWICH or later. On older devices mVideoPlayer
		// stays null, so taps fall through to onSelected.
		if (videoVO.onStage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			configureOnStageVideo(videoVO);
		}
	}
	
	
	public void onPause() {
		super.onPause();
		mDispatchEnabled = false;
		pausePlayback();

	}

	public void onResume() {
		super.onResume();
		mDispatchEnabled = true;
		resumePlayback();

	}
	
	public void resumePlayback() {
	    // Only a paused background video restarts on resume. A video the user paused stays paused.
	    if (mVideoPlayer != null && mVideoPlayer.getState() == VideoPlayer.STATE_PAUSED && isBackground()) {
            mVideoPlayer.startPlayback();
	    }
	}

	public void pausePlayback() {
	    if (mVideoPlayer != null) mVideoPlayer.pausePlayback();
	}

	/**
	 * Returns false at once for non-interactive videos. Otherwise the gesture detector sees every
	 * event first, so taps are still recognised while pinch handling decides the return value.
	 */
	public boolean onTouchEvent(MotionEvent event) {
        VideoVO ivo = (VideoVO) getData();
        if (!ivo.interactive) return false;

		if (mGestureDetector != null) {
		    mGestureDetector.onTouchEvent(event);
		}
		
		boolean ret=false;
		final  int action = event.getAction();
		// Masking strips the pointer index from the action. A second finger's ACTION_POINTER_DOWN
		// for pointer 1 therefore still matches the ACTION_POINTER_DOWN case.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		    // Lifting the last finger or cancelling ends scale mode, so the next pinch must start
		    // inside the view again.
		    mAllowScaleFlag = false;
            ret = false;
		    break;
		default:
		    if(mAllowScaleFlag && mScaleGestureDetector != null) {
		        ret= mScaleGestureDetector.onTouchEvent(event);
		    } else {
		        switch (action&MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Uses the coordinates of the finger that just went down. The bounds are
                        // strict: in a view 400 wide, x = 400 or x = 0 is rejected, and the event
                        // returns false.
                        final int index = event.getActionIndex();

                        final int x = (int) event.getX(index);
                        final int y = (int) event.getY(index);                          

                        final int w = getMeasuredWidth();
                        final int h = getMeasuredHeight();                      

                        if (x>0 && x<w && y>0 && y<h && mScaleGestureDetector != null){
                            // Stops parents from taking over the touch stream, so the pinch stays
                            // with this view.
                            requestParentDisallowInterceptTouchEvent(true);
                            mAllowScaleFlag = true;
                            ret= mScaleGestureDetector.onTouchEvent(event);
                        } else{                         
                            ret = false;                            
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Claiming the down and move events keeps this view receiving the gesture,
                        // so a later second finger arrives here as ACTION_POINTER_DOWN.
                        ret = true;
                        break;
                    default:
                        ret = true;
                        break;
                }
		    }
		}
		
		return ret;
	}
	
    @Override
    public void onExclusivePlaybackStart(ZoneView zone) {
        // Another zone began exclusive playback. If this zone is playing, it pauses and shows the
        // play icon again.
        if(!equals(zone) && mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.pausePlayback();
            updateIconVisibility();
        }
    }
    
    @Override
    public void onExclusivePlaybackStop(ZoneView zone) {
        if(equals(zone)) {
        }
    }
    
    protected ScaleGestureDetector instantiateScaleGestureDetector() {
        return new ScaleGestureDetector(getContext(), new ScaleGestureListener());
    }
    
	/**
	 * The play icon is shown only when the video is not playing and the view is not zoomed in.
	 * Updates are skipped during a zoom animation.
	 */
	protected void updateIconVisibility() {
	    if(mIconView != null && !isAnimation) {
	        if(!mVideoPlayer.isPlaying() && mZoomType != ZoomManager.ZOOM_IN) {
	            mIconView.setVisibility(View.VISIBLE);
	        } else {
	            mIconView.setVisibility(View.GONE);
	        }
	    }
	}

	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new VideoZoneViewListener();
	}

	protected void configureOnStageVideo(VideoVO vo) {
		// The player must exist before looping is set. Looping is applied before play so an
		// autoplayed loop repeats from its first run.
		addVideoView();
        mVideoPlayer.setLooping(vo.loop);
        if (vo.autoplay) {
            mVideoPlayer.play(vo.src);
        }
	}

	protected void addVideoView() {
		// Does nothing if a player already exists, so repeated configure calls reuse one player.
		if (mVideoPlayer == null) {
			mVideoPlayer = new VideoPlayer(getContext());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.MATCH_PARENT);
			// Index 0 puts the player beneath the other children, such as the play icon.
			// MATCH_PARENT fills the zone.
			addView(mVideoPlayer,0, lp);
			mVideoPlayer.setOnVideoPlayerListener(mOnVideoPlayerListener );	
		}
	}
	
    protected void dispatchExclusivePlaybackStart() {
        // Only zones whose data requests exclusive playback notify the monitor, and only while
        // dispatch is enabled.
        if (mDispatchEnabled && getData() != null &&((VideoVO)getData()).exclusivePlayback && mExclusivePlaybackMonitor != null) {
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStart(this);	
            logger.debug("OnStartPlayback " + ((VideoVO)getData()).uid);
        }
    }

    protected void dispatchExclusivePlaybackStop() {
        // Uses the same conditions as the start notice, so start and stop notices come from the
        // same set of zones.
        if (mDispatchEnabled && getData() != null && ((VideoVO)getData()).exclusivePlayback && mExclusivePlaybackMonitor != null) {
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStop(this);
            logger.debug("OnStopPlayback " + ((VideoVO)getData()).uid);
        }
    }
    
    protected int getDoubleIconResources() {
        // The drawable is resolved by name at runtime through ResourcesUtil.
        return ResourcesUtil.getResId(getContext(), "video_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    protected int getNormalIconResources() {
        return ResourcesUtil.getResId(getContext(), "video_icon", ResourcesUtil.Type.DRAWABLE);
    }
    
    protected void layoutIcon(int width, int height) {
        // Centres the icon. For example, a 400x300 zone with a 64x64 icon gives x = 168 and y =
        // 118.
        super.layoutIcon(width, height);
        if (mIconView != null) {
            mIconView.setX((width - mIconSize.x)/2);
            mIconView.setY((height - mIconSize.y)/2);
        }
    }

	protected void togglePlayback() {
	    if(mVideoPlayer == null || isAnimation )return;
	    
	    // A player that is PLAYING or PAUSED is simply paused or resumed. In any other state, the
	    // source is loaded again from the data's src.
	    if(mVideoPlayer.getState() == VideoPlayer.STATE_PLAYING || mVideoPlayer.getState() == VideoPlayer.STATE_PAUSED) {
	        if(mVideoPlayer.isPlaying()) {
	            mVideoPlayer.pausePlayback();
	        } else {
	            mVideoPlayer.startPlayback();
	        }
	    } else {
	        String url = ((VideoVO) getData()).src;
	        mVideoPlayer.play(url);
	    }
	}

	
	private ActionBar mActionBar;
	private int actionBarDisplayOptions;
	private String actionBarTitle;
	
	public void initControls() {
	    // Saves the action bar's display options and title so restoreControls can put them back.
	    // It then installs a custom bar showing the video title, attaches the media controller and
	    // starts with the controls hidden.
	    AppCompatActivity act = (AppCompatActivity) getContext();
		if (act != null) {
			mActionBar = act.getSupportActionBar();
			if (mActionBar != null) {
				actionBarDisplayOptions = mActionBar.getDisplayOptions();
                if (mActionBar.getTitle() != null) actionBarTitle = mActionBar.getTitle().toString();
				mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				int actionBarLayout = ResourcesUtil.getResId(getContext(), "full_screen_video_custom_action_bar", ResourcesUtil.Type.LAYOUT);
				
			    mActionBar.setCustomView(actionBarLayout);
                int idTitle = ResourcesUtil.getResId(getContext(), "fullScreenVideoActionBarTitle", ResourcesUtil.Type.ID);
                // The title view is found inside the custom view just set. The text is replaced
                // only when the data has a title.
                TextView title = (TextView)mActionBar.getCustomView().findViewById(idTitle);
				VideoVO data = (VideoVO)getData();
				if (data != null) {
					if (data.title != null) title.setText(data.title);
				}

 				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setDisplayUseLogoEnabled(true);
				mActionBar.setDisplayShowHomeEnabled(true);
				mActionBar.setDisplayShowTitleEnabled(true);
			
				addMediaController();
				
				hideControls();
			}
		}
	}

	public void restoreControls() {
		// Restores the display options and title saved by initControls. It removes the custom view
		// and hides the controller but keeps it for the next zoom-in.
		AppCompatActivity act = (AppCompatActivity) getContext();
		if (act != null) {
			ActionBar actionBar = act.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setCustomView(null);
				actionBar.setDisplayOptions(actionBarDisplayOptions);
				actionBar.setDisplayUseLogoEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
                if (actionBarTitle != null) actionBar.setTitle(actionBarTitle);
			}
			hideControls();
		}
	}

	protected void hideControls() {
        if (mMediaController != null && mMediaController.isShowing()) {
            mMediaController.hide();
        }
	}

	protected void showControls() {
        if (mMediaController != null && !mMediaController.isShowing()) {
            mMediaController.show();
        }
	}

	protected void toggleControls() {
	    // Taps during a zoom animation do not change the controls.
	    if(isAnimation) {
	        return ;
	    }
	    if (mMediaController != null && mMediaController.isShowing()) {
            hideControls();
        } else {
            showControls();
        }
	}

	protected void addMediaController() {
	    if(mMediaController == null) {
	        mMediaController = instantiateMediaController();
	    }
	    // The listener, anchor and player are set again on every call. Passing this as the media
	    // player makes the controller act through start, pause and seekTo below.
	    mMediaController.setOnvideoFrameMediaControllerListener(onVideoFrameMediaControllerListener);
        mMediaController.setFullScreen(true);
        mMediaController.setAnchorView(this);
        mMediaController.setMediaPlayer(this);
        mMediaController.setEnabled(true);
	}
	
	protected VideoFrameMediaController instantiateMediaController(){
	    return new VideoFrameMediaController(getContext());
	}

	/**
	 * Hides the controller and detaches anchor and listener so the dropped controller holds no
	 * reference to this view.
	 */
	protected void removeMediaController() {
	    // Controller state is released in clear alongside the player and zoomer.
	    if (mMediaController != null) {
            hideControls();
            mMediaController.setEnabled(false);
            mMediaController.setAnchorView(null);
            mMediaController.setOnvideoFrameMediaControllerListener(null);
            mMediaController = null;
        }
	}
	
	
	/**
	 * Every player state change refreshes the icon. Start and stop or pause bracket the
	 * exclusive-playback notices.
	 */
	private VideoPlayer.OnVideoPlayerListener mOnVideoPlayerListener = new VideoPlayer.OnVideoPlayerListener() {
	    
        @Override
        public void onRequestedOrientation(int orientation) {
            
        }
        
        @Override
        public void onPausePlayback() {
            updateIconVisibility();
            // A pause counts as a stop for the monitor, so other zones may start their own
            // playback.
            dispatchExclusivePlaybackStop();
            
        }
        
        @Override
        public void onFullScreen(boolean full) {
            
        }
        
        @Override
        public void onError(int what, String extra) {
            
        }
        
        @Override
        public void onCompletion() {
            updateIconVisibility();
            dispatchExclusivePlaybackStop();
        }
        
        @Override
        public void onStopPlayback() {
            updateIconVisibility();
            dispatchExclusivePlaybackStop();
        }
        
        @Override
        public void onStartPlayback() {
            updateIconVisibility();
            dispatchExclusivePlaybackStart();
        }
    };

    /*Video FullScreen*/
    
    private VideoFrameMediaController.OnVideoFrameMediaControllerListener onVideoFrameMediaControllerListener = new VideoFrameMediaController.OnVideoFrameMediaControllerListener() {
        
        @Override
        public void onShow() {
            // In full screen, the status bar appears and disappears together with the media
            // controller.
            WindowAppearanceUtil.showStatusBar(getContext());
        }
        
        @Override
        public void onHide() {
            WindowAppearanceUtil.hideStatusBar(getContext());
        }
    };

    @Override
    public void setZoomer(ZoomManager.Zoomer zoomer) {
        mZoomer = zoomer;
    }

    @Override
    public ZoomManager.Zoomer getZoomer() {
        return mZoomer;
    }

    /**
     * Passed to the host in onZoom requests.
     */
    protected ZoomManager.IZoom mInstance = this;

    @Override
    public void onZoomStart(int type) {
        // The new mode is recorded before the icon update, so zooming in hides the icon at once.
        // isAnimation is set only afterwards, because updateIconVisibility does nothing while it
        // is true. Zooming out hides the controller first.
        mZoomType = type;
        if(mZoomType == ZoomManager.ZOOM_IN) {
            updateIconVisibility();
        } else {
            hideControls();
        }
        isAnimation = true;
    }

    @Override
    public void onZoomEnd(int type) {
        mZoomType = type;
        // Clearing isAnimation first lets the icon update at the end run. Zooming out restores the
        // saved action bar, and zooming in installs the full-screen controls.
        isAnimation = false;
        if(type == ZoomManager.ZOOM_OUT) {
            restoreControls();
        } else {
            initControls();
        }
        updateIconVisibility();
    }

    @Override
    public View getToucDelegate() {
        // Always null, so no touch delegate is provided.
        return null;
    }

    @Override
    public void onZoomProgress(int type, float percentProgress) {
        
    }
    
    /* MediaController implementation*/

    @Override
    public void start() {
        // Called by the media controller. These calls do nothing when no player exists.
        if (mVideoPlayer != null) mVideoPlayer.startPlayback();
    }

    @Override
    public void pause() {
        if (mVideoPlayer != null) mVideoPlayer.pausePlayback();
    }

    @Override
    public int getDuration() {
        // Reports 0 when no player exists.
        return mVideoPlayer != null ? mVideoPlayer.getDuration() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mVideoPlayer != null) mVideoPlayer.seekTo(pos);
    }

    @Override
    public int getBufferPercentage() {
        // Buffering progress is always reported as 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions are always offered to the controller.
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
}
