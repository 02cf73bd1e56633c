/*
 * Shows one frame of an image sequence inside a zone and lets the reader step through the frames,
 * either by dragging along the configured direction or, when the data enables it, by tilting the
 * device. configure picks the mode: it may start a sensor listener, which gathers readings into
 * one animation-frame update that maps tilt to an index, and for on-stage data it adds the image
 * view and shows the initial frame. Both drag and tilt end in setCurrentIndex, which wraps or
 * clamps the index and decodes the frame's file, downsampled to the measured size. Pinches and
 * single taps go to the host listener or the event bus depending on mZoomType, and the ZoomManager
 * callbacks switch the action bar and status bar between the zoomed-in and zoomed-out states.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zone Viewer for drawing ImageSequenceVO interactive sprite 
 */

public class ImageSequenceZoneView extends ZoneView implements ZoomManager.IZoom{

	protected static final int MESSAGE_UPDATE_IMAGE = 1;
	 private static final String TAG = "ImageSequenceZoneView";
		private static final Logger logger = LoggerFactory
				.getLogger(ImageSequenceZoneView.class);
	private ImageView mImage;
    private BitmapFactory.Options mBitmapOptions;
	private ZoomManager.Zoomer mZoomer;
	/**
	 * Mirrors the ZoomManager state and starts as zoomed out; it is set at both the start and the
	 * end of each zoom, and the tap and pinch listeners read it to decide what a gesture means.
	 */
	private int mZoomType = ZoomManager.ZOOM_OUT;
	/**
	 * True between onZoomStart and onZoomEnd; while it is set, a pinch does not ask the listener
	 * for another zoom.
	 */
	private boolean isAnimation = false;
	
	/**
	 * Set only between initControls and restoreControls; hideControls and showControls do nothing
	 * while it is null.
	 */
	private ActionBar mActionBar;
	/**
	 * Display options and title saved by initControls so that restoreControls can put them back
	 * after zooming out.
	 */
	private int actionBarDisplayOptions;
	private String actionBarTitle;
	
	/**
	 * Records whether showControls ran last, so toggleControls knows which way to switch.
	 */
	private boolean mActionBarVisibility = false;
	
	private int mDraggingStep; // for drivving content index from gesture interaction
	private int mLastMotion; // for calculating dragging distance
	/**
	 * Reset to 0 on up or cancel; both canScroll methods read it.
	 */
	private int mDelta; // for calculating dragging distance
	
	private boolean mAllowScaleFlag = false; // determined if is possible to recognize scaling gesture
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mCompass;
	/**
	 * Latest readings stored by the sensor listener and read by updateImageFromSensorData; clear
	 * resets both to null.
	 */
	private float[] mAccelerometerValues;
	private float[] mMagneticFieldValues;

	/**
	 * Index of the frame on screen; clear sets it to -1 until the next setCurrentIndex.
	 */
	private int mCurrentIndex = 0;

	private float mAccelerateStep;
	private float mAccelerateLastValue;
	private float mAccelerateDelta;
	private boolean mFirstTimeOfMeasurement;
	/**
	 * Refers to this view so the inner listener classes can pass it on as the page.
	 */
	private ImageSequenceZoneView mInstance;
	protected ScaleGestureDetector mScaleGestureDetector;
	
	public ImageSequenceZoneView(Context context) {
		super(context);
		mInstance = this;
	}

	public void setZoomType(int zoomType){
		this.mZoomType = zoomType;
	}
	
	/** 
	 * Set index and update gallery content representation 
	 * @param index to set
	 * @return difference between new index and current
	 **/
	public int setCurrentIndex(int index) {		
		// Continuous sequences wrap through modulo, so with 8 images index -1 becomes 7 and index
		// 8 becomes 0; other sequences clamp to 0..size-1, so 9 becomes 7.
		int corrected_index = index;
		ImageSequenceVO dataVO = (ImageSequenceVO) getData();
		if (dataVO.continuous) {
			corrected_index = modulo(index, dataVO.images.size());
		} else {
			if (corrected_index < 0) {
				corrected_index = 0;
			} else if (corrected_index > dataVO.images.size() - 1) {
				corrected_index = dataVO.images.size() - 1;
			}
		}
		// The difference uses the requested index, not the corrected one, so the drag code counts
		// the steps it asked for even when the index wrapped or stopped at an end: at 7 of 8
		// clamped, a request for 9 returns 2 and still shows 7.
		int add = index - mCurrentIndex;
		mCurrentIndex = corrected_index;
		setBitmapByIndex(mCurrentIndex);

		// Every frame change hides the status bar again, but only while the zoomed-in controls are
		// set up.
		hideControls();
		return add;
	}

	public void initControls() {
		// The cast requires the context to be an AppCompatActivity.
		AppCompatActivity act = (AppCompatActivity)getContext();
		if (act != null) {
			mActionBar = act.getSupportActionBar();
			if (mActionBar != null) {
				// The current options and title are saved before they are changed, because
				// restoreControls relies on these values.
				actionBarDisplayOptions = mActionBar.getDisplayOptions();
				if (mActionBar.getTitle() != null) {
					actionBarTitle = mActionBar.getTitle().toString();
				}
				ImageSequenceVO data = (ImageSequenceVO)getData();
				if (data != null && data.title != null) {
					mActionBar.setTitle(data.title);
				}
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setDisplayUseLogoEnabled(true);
				mActionBar.setDisplayShowHomeEnabled(true);
				mActionBar.setDisplayShowTitleEnabled(true);
					
				// Zoomed-in viewing starts with the status bar hidden, and a single tap toggles
				// it.
				hideControls();
			}
		}

	}

	public void restoreControls() {
		AppCompatActivity act = (AppCompatActivity)getContext();

		if (act != null) {
			ActionBar actionBar = act.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setCustomView(null);
				// Puts back the options saved by initControls, then forces logo and title on.
				actionBar.setDisplayOptions(actionBarDisplayOptions);
				actionBar.setDisplayUseLogoEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);

				if (actionBarTitle != null) {
					actionBar.setTitle(actionBarTitle);
				}
			}
		}
		// Dropped so that frame changes after zooming out no longer hide the host's status bar.
		mActionBar = null;

	}

	@Override
	public void onPause() {
		// Stops sensor updates while paused; onResume registers again for whichever sensors
		// initAccelerometer found.
		if ( mSensorManager != null) {
			mSensorManager.unregisterListener(sensorOrientationListener);
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if ( mSensorManager != null) {
			if (mAccelerometer != null) {
				mSensorManager.registerListener(sensorOrientationListener, mAccelerometer,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (mCompass != null) {
				mSensorManager.registerListener(sensorOrientationListener, mCompass,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	@Override
	public void configure(IEntry data, FrameVO frameVO) {
		super.configure(data, frameVO);
		ImageSequenceVO dataVO = (ImageSequenceVO) data;
	
		// Sensors are set up before the image, so tilt updates can begin once readings arrive; an
		// off-stage zone gets no image view and no scale detector, so setBitmapByIndex has nothing
		// to draw into.
		if (dataVO.accelerometerEnabled) {
			initAccelerometer();
		}
		
		if (dataVO.onStage) {
			mScaleGestureDetector = instantiateScaleGestureDetector();
			addImage(dataVO);
			// Loads the first frame; if the view has not been measured yet, the decode falls back
			// to a sample size of 1, or 2 for large files.
			setCurrentIndex(dataVO.initialIndex);
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		if (mImage != null) {
			mImage.setImageBitmap(null);
			removeView(mImage);
			mImage = null;
		}
		if (mBitmapOptions != null) {
			// Asks any decode that uses these options to stop; the next load creates new options.
			mBitmapOptions.requestCancelDecode();
			mBitmapOptions = null;
		}
		if (mZoomer != null) {
			mZoomer.clear();;
			mZoomer = null;
		}
		if ( mSensorManager != null) {
			// The listener is unregistered before the manager is dropped, so no further readings
			// reach it.
			mSensorManager.unregisterListener(sensorOrientationListener);
		}
		mSensorManager = null;
		mAccelerometer = null;
		mCompass = null;
		mAccelerometerValues = null;
		mMagneticFieldValues = null;
		mAllowScaleFlag = false;
		mCurrentIndex = -1;
		mDelta = 0;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ){
	
		boolean handled = false;
		// The gesture detector sees every event first, so taps are recognized even when the drag
		// or scale code handles the event.
		if (mGestureDetector != null ) {
			mGestureDetector.onTouchEvent(event);
		}
		 int action = event.getAction();
		 int maskedAction = action & MotionEvent.ACTION_MASK;

		 // Up or cancel ends both drag and pinch, so the next gesture starts with a delta of 0 and
		 // single-finger handling.
		 if (maskedAction == MotionEvent.ACTION_CANCEL || maskedAction == MotionEvent.ACTION_UP){
			 mDelta = 0;
			 mAllowScaleFlag = false;
			 mLastMotion = 0;
			 return handled;
		 }
		  // After a second finger has landed inside the view, every later event of that gesture
		  // goes only to the scale detector.
		  if (mAllowScaleFlag && mScaleGestureDetector != null ) {
			  handled = mScaleGestureDetector.onTouchEvent(event);
		  } else {
			  switch( maskedAction) {

			  	case MotionEvent.ACTION_POINTER_DOWN:
			  		int pointerIndex = event.getActionIndex();
				    int xPoint = (int) event.getX(pointerIndex);
				    int yPoint = (int) event.getY(pointerIndex);
				    
				    int width = getMeasuredWidth();
				    int height = getMeasuredHeight();
				    
			  		// Only a second finger strictly inside the view bounds starts pinch mode; the
			  		// parent is asked to stop intercepting so it does not take the gesture as a
			  		// scroll.
			  		if ((xPoint > 0 && xPoint < width) && (yPoint > 0 && yPoint < height)) {
			  			requestParentDisallowInterceptTouchEvent(true);
				    	mAllowScaleFlag = true;
					    if (mScaleGestureDetector != null ) {
					    	handled = mScaleGestureDetector.onTouchEvent(event);
					    }
			  		}
				    
				    break;
			  	case MotionEvent.ACTION_DOWN:
			  		// Records the starting coordinate on the configured axis; returning true keeps
			  		// the following move events coming to this view.
			  		mLastMotion  = getMotionPointFromDirection(event,
			  					getImageSequenceData().direction
			  				);
			  		handled = true;
			  		break;
			    case MotionEvent.ACTION_MOVE:
			    	// Proccess dragging gesture
			    	if (!getImageSequenceData().accelerometerEnabled) {
			    		mDelta = getMotionPointFromDirection(event,
			    				getImageSequenceData().direction
			    			) - mLastMotion;
			
			    		// Integer division truncates toward zero, so only whole steps count: with
			    		// a step of 30 px, a drag of 70 px gives 2 frames and a drag of -50 px
			    		// gives -1.
			    		int add = Math.round( mDelta / mDraggingStep );
			    		add = setCurrentIndex( mCurrentIndex + add);
			    		// The anchor moves by the steps taken, so the remainder carries into the
			    		// next move: with a step of 30 and 2 steps, the anchor moves 60 px and the
			    		// 10 px left over still count.
			    		mLastMotion += mDraggingStep * add;
			    		handled = true;
			    	}
			      break;
			    default:
			      handled = true;
			      break;
			      
			  }
		  }
	     
		  return handled;
	}
	
	@Override
	public boolean canScrollHorizontally(int direction) {
		// True only while an on-stage, drag-driven sequence has moved more than 5 px with a
		// horizontal direction, so a scrolling parent leaves such a drag to this view; the
		// direction argument is not read.
		return (
				!getImageSequenceData().accelerometerEnabled &&
				Math.abs(mDelta) > 5 &&
			       getImageSequenceData().onStage &&
				   getImageSequenceData().direction.equalsIgnoreCase("horizontal"));
	}
	
	@Override
	public boolean canScrollVertically(int direction) {
				// Same test as the horizontal case, for sequences whose direction is vertical.
				return (
				!getImageSequenceData().accelerometerEnabled &&
				Math.abs(mDelta) > 5  &&
			       getImageSequenceData().onStage &&

				getImageSequenceData().direction.equalsIgnoreCase("vertical"));

	}
	
	protected int modulo(int N, int x) {
		// Java's % keeps the sign of the dividend, so a negative remainder is shifted up by x:
		// modulo(-3, 8) gives -3, then 5.
		int mod  = N % x;
		if (mod < 0 ) {
			mod += x;
		}
		return(mod);
	}
	
	/**
     * get relative axis regarding to relative direction.
     * @param event - Motion event which contain baseline x and y 
     * @param direction - string which determine axis
     * @return 
     * 			one of axis relative to direction parameter or 0 (default)
     */
    protected int getMotionPointFromDirection(MotionEvent event, String direction) {
		int point = 0;
		
		if (direction.equalsIgnoreCase("horizontal")) {
			point = (int)event.getX();
		} else if (direction.equalsIgnoreCase("vertical")) {
			point = (int)event.getY();
		}
		
		return point;
	}

	/**
	 * Hide status bar when the action bar has been set up
	 */

	protected void hideControls() {
		// The action bar check limits status bar changes to zoomed-in viewing set up by
		// initControls.
		if( mActionBar != null){
			WindowAppearanceUtil.hideStatusBar(
							getContext()
					);
			mActionBarVisibility = false;
		}
	}
	/**
	 * Show status bar when the action bar has been set up
	 */
	protected void showControls() {
		if( mActionBar != null){
			WindowAppearanceUtil.showStatusBar(
					getContext()
					);
			mActionBarVisibility = true;
		}
	}
	protected ImageSequenceVO getImageSequenceData() {
	return (ImageSequenceVO) getData();
}

	protected void toggleControls() {
		if (mActionBarVisibility) {
			hideControls();
		} else {
			showControls();
		}
	}
	
	protected ScaleGestureDetector instantiateScaleGestureDetector() {
		// Created only for on-stage data; onTouchEvent skips scaling while this is null.
		return new ScaleGestureDetector(getContext(), new ImageSequenceScaleGestureListener());
	}
	
	public class ImageSequenceScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	@Override
    	public boolean onScale(ScaleGestureDetector detector) {
    	   // Only a pinch away from the current state counts: spreading past a factor of 1.05
    	   // while zoomed out, or closing below 0.95 while zoomed in, asks the listener to zoom.
    	   // Returning false otherwise lets the detector keep accumulating the span until the
    	   // threshold is passed.
    	   if (mZoomType == ZoomManager.ZOOM_OUT && detector.getScaleFactor() > 1.05f){
    			if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnImageSequenceListener)  && !isAnimation) {
    				((OnImageSequenceListener)onInteractiveViewtListener).onZoom((ImageSequenceVO) getData(), mInstance);
    				return true;
    			}
    			
    		} else if (mZoomType == ZoomManager.ZOOM_IN && detector.getScaleFactor() < 0.95f){
    			if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnImageSequenceListener)  && !isAnimation) {
    				((OnImageSequenceListener)onInteractiveViewtListener).onZoom((ImageSequenceVO) getData(), mInstance);
    				return true;
    			}
    		}
    	   return false;
    	}
    	
    	@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector) {
    		// Returning true lets the detector go on to report onScale for this gesture.
    		return true;
    	}
    	
    	@Override
    	public void onScaleEnd(ScaleGestureDetector detector) {
    		super.onScaleEnd(detector);
    	}
	}
	
	/**
	 * Implemented by the host, which receives zoom requests from pinches and selections from taps
	 * on off-stage sequences.
	 */
	public interface OnImageSequenceListener extends OnInteractiveViewListener {
		public void onZoom(ImageSequenceVO data, ZoomManager.IZoom page);
		public void onSelected(ImageSequenceVO data);
	}
	
	class ImageSequenceGestureListener extends InteractiveViewGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean consumed = true;
			// Off-stage zones report the tap as a selection; the zoom checks below still run, and
			// the tap is always consumed.
			if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnImageSequenceListener)  && !((ImageSequenceVO)getData()).onStage) {
		    	((OnImageSequenceListener)onInteractiveViewtListener).onSelected((ImageSequenceVO) getData());
		    } 
			// Zoomed in, a tap shows or hides the status bar; zoomed out and on stage, the tap is
			// posted on the default EventBus together with this view.
			if ( mZoomType == ZoomManager.ZOOM_IN ){
				toggleControls();
			} else if ( mZoomType == ZoomManager.ZOOM_OUT && getImageSequenceData().onStage){
 				EventBus.getDefault().post(new PageSingleTapEvent(e, mInstance));
 			}
			return consumed;
		}
		
	}
	
	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new ImageSequenceGestureListener();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Skipped until configure has supplied data.
		if (getData() != null) {
			
			if (getImageSequenceData().direction.equalsIgnoreCase("horizontal")) {
				// The measured length is divided among the frames, so one drag across the whole
				// view passes every frame: 800 px with 20 images gives a 40 px step. The step is
				// then raised to at least the system touch slop.
				mDraggingStep = getMeasuredWidth() / getImageSequenceData().images.size();
			} else if (getImageSequenceData().direction.equalsIgnoreCase("vertical")) {
				mDraggingStep = getMeasuredHeight() / getImageSequenceData().images.size();
			}
			int touchSlopSize = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			mDraggingStep = mDraggingStep > touchSlopSize ? mDraggingStep: touchSlopSize;
			
		}
	}
	
	protected void addImage(ImageSequenceVO dataVO) {
	if (mImage == null) {
		mImage = new ImageView(getContext());
	}
	mImage.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	// Inserting at index 0 draws the image beneath the zone's other children.
	addView(mImage, 0);
}

protected void setBitmapByIndex(int idx) {
	// Loading bitmap from file
	
	if (mImage != null) {
		ImageSequenceVO dataVO = (ImageSequenceVO)getData();
		if (dataVO != null) {
		    if (mBitmapOptions == null) {
		    	mBitmapOptions = new BitmapFactory.Options();
		    }
	
			Bitmap b = null;
			// The frame's src is read as a file path; a missing file leaves b null, which clears
			// the image.
			File f = new File(dataVO.images.get(idx).src);
			
			if (f.exists()) {
				try {
					//Decode image size
					mBitmapOptions.inJustDecodeBounds = true;
					//Decode the bounds
					b = BitmapFactory.decodeFile(f.getAbsolutePath(), mBitmapOptions);
		
					int reqWidth = getMeasuredWidth();
					int reqHeight = getMeasuredHeight();
		
					// The sample size is the larger of the rounded ratios: a 2000x1500 file in a
					// 1000x500 view gives ratios 2 and 3, so the scale is 3.
					int wRatio = Math.round((float)mBitmapOptions.outWidth / (float)reqWidth);
					int hRatio = Math.round((float)mBitmapOptions.outHeight / (float)reqHeight);
					
					int scale = Math.max(wRatio, hRatio);
		
					//If we have to resize the pic
					if ( reqWidth > 0 || reqHeight > 0 ) {
					}else{
						scale = 1;
					}
					
				    // Avoid OOM 
					int maxWidth = 2048;
					int maxHeight = 2050;
					
					// A file over 2048 wide or 2050 high that would otherwise decode at full size
					// is halved instead.
					if ((mBitmapOptions.outWidth > maxWidth || mBitmapOptions.outHeight > maxHeight) && scale == 1) {
						scale = 2;
					}
					
					//Calculate inSampleSize
					mBitmapOptions.inSampleSize = scale;
					mBitmapOptions.inJustDecodeBounds = false;
					
					//Decode the actual bitmap
					b = BitmapFactory.decodeFile(f.getAbsolutePath(), mBitmapOptions);
					
				} catch (OutOfMemoryError o) {
					// The bounds-only decode returns null, so after an OutOfMemoryError b is still
					// null and the view is cleared.
					logger.error(
							"While loading thumb throw OutOfMemory!", o);
				}
			}
			
			mImage.setImageBitmap(b);
		}
	}
}

	@Override
	protected int getDoubleIconResources() {
		ImageSequenceVO vo = (ImageSequenceVO) getData();
		// Off-stage zones use the touch icon; on-stage zones use the swipe icon for their
		// direction, or the generic swipe icon for any other direction.
		return (!vo.onStage)?
				ResourcesUtil.getResId(getContext(), "touch_icon_double", ResourcesUtil.Type.DRAWABLE):
				(vo.direction.equalsIgnoreCase("horizontal"))? 
					ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon_double", ResourcesUtil.Type.DRAWABLE):
					(vo.direction.equalsIgnoreCase("vertical")) ? 
						ResourcesUtil.getResId(getContext(), "swipe_vertical_icon_double", ResourcesUtil.Type.DRAWABLE):
						ResourcesUtil.getResId(getContext(), "swipe_icon_double", ResourcesUtil.Type.DRAWABLE);
	}

	@Override
	protected int getNormalIconResources() {
		ImageSequenceVO vo = (ImageSequenceVO) getData();
		return (!vo.onStage)? 
				ResourcesUtil.getResId(getContext(), "touch_icon", ResourcesUtil.Type.DRAWABLE):
					(vo.direction.equalsIgnoreCase("horizontal")) ? 
						ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon", ResourcesUtil.Type.DRAWABLE):
						(vo.direction.equalsIgnoreCase("vertical")) ? 
								ResourcesUtil.getResId(getContext(), "swipe_vertical_icon", ResourcesUtil.Type.DRAWABLE):
								ResourcesUtil.getResId(getContext(), "swipe_icon", ResourcesUtil.Type.DRAWABLE);
	}
	@Override
	protected void layoutIcon(int width, int height) {
		super.layoutIcon(width, height);
		if (mIconView != null) {
			// Places the icon in the bottom-right corner of the given size.
			mIconView.setX(width - mIconSize.x);
			mIconView.setY(height - mIconSize.y);
		}
	}
	
	//------------------------------------------------------------------------------ 
	//----------- Sensor API for accelerometer and rotation mode ---------
	//------------------------------------------------------------------------------
	
	private Runnable mSensorRunnable;
	/**
	 * Limits sensor updates to one pending run per animation frame; it is set when the runnable is
	 * posted and cleared after it runs.
	 */
	private boolean mSensorRunnablePosted;
	private float[] linearAcceleration;
	
	private SensorEventListener sensorOrientationListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(android.hardware.SensorEvent event) {
			// One listener serves both sensor types, and each reading is kept until the next
			// reading of the same type replaces it.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mAccelerometerValues = event.values;
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mMagneticFieldValues = event.values;
			}
			
			// An update is scheduled once accelerometer readings exist and either compass readings
			// exist or the device has no compass; readings that arrive before the next frame only
			// overwrite the stored values.
			if ((mAccelerometerValues != null && (mMagneticFieldValues != null || mCompass == null)) ) {
				if (!mSensorRunnablePosted ) {
					mSensorRunnablePosted = true;
					ViewCompat.postOnAnimation(ImageSequenceZoneView.this, mSensorRunnable);
				}
			}
			
		};

		@Override
		public void onAccuracyChanged(Sensor sensor, int v) {
		}
	};


	/**
	 * Initialize accelerometer for rotation mode of current content
	 */
	protected void initAccelerometer() {
		
		// The runnable is created before any listener registration, so the listener always has a
		// runnable to post.
		mSensorRunnable = new Runnable() {
			@Override
			public void run() {
				updateImageFromSensorData();
				// Cleared after the update so the next reading can schedule another one.
				mSensorRunnablePosted = false;
			}
	
		};
			
		mSensorManager = (SensorManager) getContext()
				.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A missing sensor leaves its field null; without compass readings,
		// updateImageFromSensorData uses the raw accelerometer branch.
		mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
	    if ( mAccelerometer != null ) {
			mSensorManager.registerListener(sensorOrientationListener,
					mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL
					);
	    }
	    if (mCompass != null ) {
			mSensorManager.registerListener(sensorOrientationListener,
					mCompass,
					SensorManager.SENSOR_DELAY_NORMAL
					);
	    }
	
	}
	
	/**
	 * Depends on sensor data update gallery content representation
	 */
	protected void updateImageFromSensorData() {

		WindowManager wm = (WindowManager) getContext()
		.getSystemService(Context.WINDOW_SERVICE);
		// The display rotation decides which angle or axis follows the tilt, so the mapping
		// matches the screen orientation.
		int rotation = wm.getDefaultDisplay().getRotation();
		
	  	if (mAccelerometerValues != null && mMagneticFieldValues != null && getImageSequenceData() != null) {

	  		// With both readings, the rotation matrix yields orientation angles in radians; roll
	  		// is used for rotations 0 and 180 and pitch otherwise, converted to degrees with
	  		// 180/3.14 and negated for rotations 90 and 180.
	  		float[] R = new float[9];
            SensorManager.getRotationMatrix(R,null,mAccelerometerValues,mMagneticFieldValues);
	  		
    	  	float[] values = new float[3];
			SensorManager.getOrientation(R, values);

			float val = 0;
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				val = values[2]*180/3.14f;
			} else {
				val = values[1]*180/3.14f;
			}
			
			if (rotation == Surface.ROTATION_90 ||  rotation == Surface.ROTATION_180) {
				val = -val;
			}

			
			// Every 20 degrees of tilt moves one full sequence length from initialIndex: 10
			// degrees with 12 images and initialIndex 3 gives 3 + round(6) = 9, which
			// setCurrentIndex then wraps or clamps.
			float scale = Math.abs(val)/20;
			scale = (val < 0) ? -scale: scale;
	        int index = getImageSequenceData().initialIndex + Math.round(getImageSequenceData().images.size() * scale);

			setCurrentIndex(index);

	  	} else if (mAccelerometerValues != null && getImageSequenceData() != null ) {
			// Without compass readings, the raw accelerometer x value (rotations 0 and 180) or y
			// value (otherwise) is scaled by 180/3.14 and negated for rotations 0 and 270. In
			// rotation 0, an x value of 1 gives a val of about -57.3 and a scale of about -0.287,
			// so 10 images give an offset of round(-2.87) = -3.
			float val = 0;
			float[] values = mAccelerometerValues;
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				val = values[0]*180/3.14f;
			} else {
				val = values[1]*180/3.14f;
			}

			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				val = -val;
			}

			float scale = Math.abs(val)/200;
			scale = (val < 0) ? -scale: scale;

	        int index = getImageSequenceData().initialIndex + Math.round(getImageSequenceData().images.size() * scale);
				setCurrentIndex(index);

	  	}
	
	}

	@Override
	public void setZoomer(ZoomManager.Zoomer zoomer) {
		this.mZoomer = zoomer;
	}
	
	@Override
	public ZoomManager.Zoomer getZoomer() {
		return mZoomer;
	}
	
	@Override
	public void onZoomStart(int zoomType) {
		// Blocks pinch-triggered zooms until onZoomEnd; the status bar is hidden during the
		// animation when an image exists.
		isAnimation = true;
		setZoomType(zoomType);
		if( mImage != null){
		 hideControls();
		}
		// Zooming in hides the icon; zooming out clears the background so the page shows through
		// during the animation.
		if ( zoomType == ZoomManager.ZOOM_IN ){
			if (mIconView != null) {
				mIconView.setVisibility(View.GONE);
			}
		}else if (zoomType == ZoomManager.ZOOM_OUT){
			setBackgroundColor(Color.TRANSPARENT);
		}
		
	}
	
	@Override
	public void onZoomEnd(int zoomType) {
		isAnimation = false;
		setZoomType(zoomType);
		// When a zoom out ends, the saved action bar is restored and mActionBar is dropped; when
		// any other zoom ends, the controls are set up for zoomed-in viewing.
		if ( zoomType == ZoomManager.ZOOM_OUT ){
			restoreControls();
		}else{
			initControls();
		}

        if (zoomType == ZoomManager.ZOOM_OUT) {
            if (mIconView != null) {
                mIconView.setVisibility(View.VISIBLE);
            }
        } else if (zoomType == ZoomManager.ZOOM_IN) {
            // Zoomed-in viewing gets a black background, which onZoomStart clears again on the way
            // out.
            setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public void onZoomProgress(int zoomType, float progres) {
    }
    
    @Override
    public View getToucDelegate() {
    	return this;
    }
    
}
