/*
 * Base FrameLayout for a publication zone, which subclasses specialise through overridable hooks.
 * configure stores the entry and frame, adds a corner icon when the entry asks for one, registers
 * the hosting context as listener and builds a gesture detector from instantiateGestureListener;
 * clear reverses these steps. Every layout pass calls layoutIcon. The icon drawable is chosen by
 * frame area from getDoubleIconResources or getNormalIconResources, and both return 0 here.
 * Exclusive-playback callbacks arrive through the monitor set by setExclusivePlaybackMonitor.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackMonitor;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackNotify;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneView extends FrameLayout implements IExclusivePlaybackNotify {
	
	private static final Logger logger = LoggerFactory.getLogger(ZoneView.class);
	
	public interface OnInteractiveViewListener {
	}

	public final boolean ALLOW_DRAW = false;
	
	protected GestureDetectorCompat mGestureDetector;
	protected OnInteractiveViewListener onInteractiveViewtListener;
	
	private static final int DOUBLE_ICON = 1;
	private static final int NORMAL_ICON = 2;
	
	private boolean mNeedLayoutIcon = false;
	
	protected IEntry mData;
	private FrameVO mFrameVO;
	protected ImageView mIconView;
	protected Point mIconSize;
	protected int mSampleRate = 1;
	
	class InteractiveViewGestureListener extends GestureDetector.SimpleOnGestureListener{

		public InteractiveViewGestureListener(){
			super();
		}
	}

	public ZoneView(Context context) {
		super(context);
		// ALLOW_DRAW is false, so the view is flagged will-not-draw and its own onDraw is skipped
		// while its children still draw.
		setWillNotDraw(!ALLOW_DRAW);
	}
	
	/** 
	 * Property listener
	 */
	public void addOnInteractiveViewListener(OnInteractiveViewListener onInteractiveViewtListener){
		this.onInteractiveViewtListener = onInteractiveViewtListener;
	}
	
	public void removeOnInteractiveViewListener(){
		if(onInteractiveViewtListener != null){
			onInteractiveViewtListener = null;
		}
	}
	
	public IEntry getData(){
		return mData;
	}
	
	public int getSampleRate() {
		return mSampleRate;
	}
	
	public void setSampleRate(int mSampleRate) {
		this.mSampleRate = mSampleRate;
	}
	
	protected IExclusivePlaybackMonitor mExclusivePlaybackMonitor;
	public void setExclusivePlaybackMonitor(IExclusivePlaybackMonitor monitor) {
		// Switching monitors unregisters from the old one first, so a zone is never registered
		// with two; the new monitor must be non-null because it is used at once.
		if(mExclusivePlaybackMonitor != null)
			mExclusivePlaybackMonitor.unregisterNotify(this);
		mExclusivePlaybackMonitor = monitor;
		mExclusivePlaybackMonitor.registerNotify(this);
	}

	@Override
	public void onExclusivePlaybackStart(ZoneView zone) {
		
	}
	
	@Override
	public void onExclusivePlaybackStop(ZoneView zone) {
		
	}
	
	/** 
	 * Override methods
	 */
	public void configure(IEntry data, FrameVO frameVO) {
		// The frame must be stored before addIcon, whose icon choice reads it. The data must be a
		// PageElementVO, and the context must implement OnInteractiveViewListener, or the casts
		// throw.
		mData = data;
		mFrameVO = frameVO;
		if (((PageElementVO)getData()).icon) addIcon();
		addOnInteractiveViewListener((OnInteractiveViewListener)getContext());				
		
		// Built last through the subclass hook; gestureDetectorOnTouchEvent ignores events until
		// this runs and again after clear.
		mGestureDetector = new GestureDetectorCompat(getContext(), instantiateGestureListener());
	}
	
	public void clear(){		
		if (mData != null) mData = null;
		if (mIconView != null) {
			mIconView.setImageBitmap(null);
			removeView(mIconView);
			mIconView = null;
		}
		
		removeOnInteractiveViewListener();
		if(mGestureDetector != null) mGestureDetector = null;
		// Unregistering here means a cleared zone receives no further playback callbacks.
		if(mExclusivePlaybackMonitor != null) {
			mExclusivePlaybackMonitor.unregisterNotify(this);
			mExclusivePlaybackMonitor = null;
		}
		
		logger.info("Interactive view clear finish");
	}
	
	public void onResume(){
		
	}
	
	public void onPause(){

	}
	
	protected ActionBar getActionBar(){
		// The context must be an AppCompatActivity or the cast throws.
		AppCompatActivity act = (AppCompatActivity)getContext();
		return act == null ? null : act.getSupportActionBar();
	}
	
	protected void gestureDetectorOnTouchEvent(MotionEvent event) {
		if(mGestureDetector != null)
			mGestureDetector.onTouchEvent(event);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		layoutIcon(w, h);
	}
	
	@SuppressWarnings("deprecation")
	protected void addIcon(){
		if(mIconView == null) mIconView = new ImageView(getContext());
		mIconView.setClickable(false);
        mIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        mIconView.setImageResource(getIconResource());
        
        LayoutParams layoutParams = new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mIconView, layoutParams); 
        
        mNeedLayoutIcon = true;
	}
	
	protected void layoutIcon(int w, int h) {
		if(mIconView != null) {
			float density = getResources().getDisplayMetrics().density;
			// Intrinsic pixel size is divided by density, so a 96-pixel drawable at density 2.0 is
			// laid out 48 pixels wide; mIconSize keeps that size for subclasses.
			int iw = (int)(mIconView.getDrawable().getIntrinsicWidth()/density);
			int ih = (int)(mIconView.getDrawable().getIntrinsicHeight()/density);
			mIconView.layout(0, 0, iw, ih);
			mIconSize = new Point(iw, ih);
		}
	}
	
	protected int getDoubleIconResources() {
		return 0;
	}
	
	protected int getNormalIconResources() {
		return 0;
	}
	
	protected GestureDetector.OnGestureListener instantiateGestureListener() {
		return new InteractiveViewGestureListener();
	}
	
	/** 
	 * Protected methods
	 */
	protected void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept){
		ViewParent p = getParent();
		// With no parent the request is dropped.
		if(p != null){
			p.requestDisallowInterceptTouchEvent(disallowIntercept);
		}
	}
	
	protected final int getIconResource(){
		return getIconSizeType() == DOUBLE_ICON ? 
			getDoubleIconResources() : getNormalIconResources();
	}

	private int getIconSizeType() {
		if(mFrameVO == null)
			throw new ExceptionInInitializerError("Set icon size type PageVO.FrameVO is null!");
		// Area above 786432 picks the double icon: a 1000 by 800 frame gives 800000 and gets the
		// double icon, while 800 by 600 gives 480000 and gets the normal one. Calling this before
		// configure has stored a frame throws.
		return (float) mFrameVO.width * mFrameVO.height > 786432.0F ? DOUBLE_ICON : NORMAL_ICON;
	}
}
