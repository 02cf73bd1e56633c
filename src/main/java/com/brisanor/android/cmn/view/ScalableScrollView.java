/*
 * Hosts one content child that can be pinch-zoomed, double-tap zoomed, dragged and flung inside a
 * FrameLayout. Zoom is applied as scaleX/scaleY on the child with a top-left pivot. Layout places
 * the child by gravity using its scaled size, and this view's scroll offset pans across the scaled
 * area. Touch events go to a ScaleGestureDetector and a GestureDetector, whose callbacks call
 * performScale, performScroll or start an OverScroller fling. computeScroll advances both the
 * Zoomer and the scroller each frame and returns mScrollState to idle once neither runs.
 * mActualScale, mPivotX/mPivotY, mScrollState and mScaling are shared by all these paths.
 */
package com.brisanor.android.cmn.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.brisanor.android.cmn.utils.Zoomer;

public class ScalableScrollView extends FrameLayout {

	/**
	 * Value of mActivePointerId when no pointer is recorded.
	 */
	protected static final int INVALID_POINTER = -1;
	
	/**
	 * Dragging means a finger is panning; settling means a fling or a double-tap zoom is
	 * animating.
	 */
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;
	
	/**
	 * Static, so one flag gates debug logging for every instance.
	 */
	protected static boolean DEBUG = false;
	protected String TAG = ScalableScrollView.class.getSimpleName();
	
	/**
	 * Set to the most recently added child; all scale, scroll-range and layout math reads this
	 * view's size.
	 */
	protected View content;
	
	protected GestureDetector mGestureDetector;
	
	/** 
	 * Pivot of the scale operation, in unscaled content coordinates 
	 */
	protected float mPivotX;
	/**
	 * Both pivots are zeroed when a pinch ends, so a later performScale with no new pivot scrolls
	 * by zero and keeps the current scroll offset.
	 */
	protected float mPivotY;
	
	/** 
	 * Actual scale factor 
	 */
	protected float mActualScale = 1.0f;
	/** 
	 * Minimum scale factor that the entire content fits in the view. 
	 */
	protected float mFitScale = 1.0f;
	
	/** 
	 * Maximum simple scale factor
	 */
	protected float mMaxScale = 1.5f;
	
	/** 
	 * Represents the allowable error from ideal fit scaling 
	 */
	protected float mScaleSlop = 0.001f;
	
	/** 
	 * Whether a scale gesture is in progress.
	 */
	protected boolean mScaling;
	
	/**
	 * Determine the distance which means that the view could be overscrolled. 
	 */
	protected int mOverscrollDistance;
	
	/**
	 * Determine the distance which means that the view could be overflinged. 
	 */
	protected int mOverflingDistance;
	
	/**
	 * Distance a touch can wander before it is treated as a drag.
	 */
	protected int mTouchSlop;
	
	/** 
	 * Scroller for flings and settling.
	 */
	protected OverScroller mScroller;
	
	/** 
	 * Animates zoom changes on double tap. 
	 */
	protected Zoomer mZoomer;
	
	/**
	 * Recorded from the first pointer on ACTION_DOWN.
	 */
	protected int mActivePointerId = INVALID_POINTER;
	
	/**
	 * Pixel form of CLOSE_ENOUGH; a settling scroller farther than this from its end is caught as
	 * a drag on touch down.
	 */
	protected int mCloseEnough;
	
	protected int mScrollState = SCROLL_STATE_IDLE;
	
	/**
	 * At most 1/10 of the measured width.
	 */
	protected int mGutterSize;
	
	/**
	 * Used when the child's layout params carry no gravity, centring the content on both axes.
	 */
	protected static final int DEFAULT_CONTENT_GRAVITY = Gravity.CENTER;
	
	/**
	 * In dp; converted to pixels with the screen density in init.
	 */
	protected static final int CLOSE_ENOUGH = 2;
	
	/**
	 * In dp; converted to mDefaultGutterSize in init, then capped by onMeasure.
	 */
	protected static final int DEFAULT_GUTTER_SIZE = 16;
	
	/** 
	 * If the content fit scale changes, apply it on next layout pass.
	 */
	protected boolean mApplyFitScale = false;
	
	private static final float SCALE_DEFAULT = 1.5f;
	private static final float SCALE_XHDPI = 2.0f;
	private static final float SCALE_XXHDPI = 3.0f;
	private static final float SCALE_XXXHDPI = 4.0f;
	
	/**
	 * Pixel gutter before onMeasure caps it to a tenth of the width.
	 */
	protected int mDefaultGutterSize;
	
	/**
	 * Copy obtained on ACTION_DOWN; onCancelTouchEvent recycles it and clears the field.
	 */
	protected MotionEvent mInitialMotionEvent;
	protected float mLastMotionX;
	protected float mLastMotionY;
	
	protected ScaleGestureDetector mScaleGestureDetector;
	
	/**
	 * Thresholds are tested from highest to lowest, so the first match wins; for example
	 * densityDpi 480 fails the 640 test, passes the 480 test and returns 3.0.
	 */
	protected float getMaxScaleByDensity() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int density = metrics.densityDpi;
		if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
			return SCALE_XXXHDPI;
		}
		if (density >= DisplayMetrics.DENSITY_XXHIGH) {
			return SCALE_XXHDPI;
		}
		if (density >= DisplayMetrics.DENSITY_XHIGH) {
			return SCALE_XHDPI;
		}
		return SCALE_DEFAULT;
	}
	
	/**
	 * Every constructor ends in init, so a subclass override of init or of the listener factory
	 * runs before that subclass's own field initializers.
	 */
	public ScalableScrollView(Context context) {
		super(context);
		init();
	}
	
	public ScalableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ScalableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	/**
	 * Factory hook called once from init; subclasses can return their own scale listener.
	 */
	protected ScaleGestureDetector.OnScaleGestureListener instantiateScaleGestureDetectorListener() {
		return new OnScaleGestureListener();
	}
	
	/**
	 * mGestureDetectorListener is an instance field initializer, which runs after super(...) and
	 * before this call, so it is non-null when the GestureDetector is built.
	 */
	protected void init() {		
		mMaxScale = getMaxScaleByDensity();
		
		mScroller = new OverScroller(getContext());
		mZoomer = new Zoomer(getContext());
		mGestureDetector = new GestureDetector(getContext(), mGestureDetectorListener);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), instantiateScaleGestureDetectorListener());
		setWillNotDraw(false);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mOverscrollDistance = configuration.getScaledOverscrollDistance();
		mOverflingDistance = configuration.getScaledOverflingDistance();
		mTouchSlop = configuration.getScaledTouchSlop();
		
		// Distances in pixels, scaled by screen density.
		final float density = getContext().getResources().getDisplayMetrics().density;
		// For density 2.0, mCloseEnough becomes 4 px and mDefaultGutterSize 32 px.
		mCloseEnough = (int) (CLOSE_ENOUGH * density);
		mDefaultGutterSize = (int) (DEFAULT_GUTTER_SIZE * density);
		
		setHorizontalScrollBarEnabled(true);
		setVerticalScrollBarEnabled(true);
	}
	
	public float getMaxScale() {
		return mMaxScale;
	}
	
	/** 
	 * Rescales the content only if the new maximum is below the actual scale factor. 
	 */
	public void setMaxScale(float maxScale) {
		// Raising the maximum leaves the current scale alone; lowering it below mActualScale zooms
		// out through performScale, which clamps and keeps the current pivot in place.
		mMaxScale = maxScale;
		
		if (maxScale < mActualScale) {
			performScale(maxScale);
		}
	}
	
	public float getActualScale() {
		return mActualScale;
	}
	
	/**
	 * Only stores and applies the factor; callers handle layout and scroll adjustment.
	 */
	protected void setActualScale(float sc) {
		mActualScale = sc;
		if (content != null) {
			content.setScaleX(sc);
			content.setScaleY(sc);
		}
	}
	
	public float getFitScale() {
		return mFitScale;
	}
	
	public void setFitScale(float factor) {
		// Re-apply the fit scale on next layout only if the content is currently at fit scale
		if (!mApplyFitScale) {
			// Decided against the old mFitScale, and once true stays true until the next layout
			// consumes it. If the scale is 0.5 at a fit of 0.5 and the fit becomes 0.8, the next
			// layout applies 0.8. If the user had zoomed to 1.2, nothing changes.
			mApplyFitScale = isInFitScale();
		}
		
		mFitScale = factor;
		
		if (mApplyFitScale){
			requestLayout();
		}
	}
	
	/**
	 * Does not touch mApplyFitScale or request a layout.
	 */
	public void reset() {
		setActualScale(1.0f);
		mFitScale = 1.0f;
		scrollTo(0, 0);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// A later child replaces the reference; the final pivot (0,0) makes scaling grow right and
		// down from the child's layout position, which the scroll and gravity math assume.
		content = child;
		content.setPivotX(1.0f);
		content.setPivotY(1.0f);
		content.setPivotX(0.0f);
		content.setPivotY(0.0f);
		super.addView(child, index, params);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean retVal = false;
		// Masking strips the pointer index, so multi-touch actions compare as their base action.
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		
		 // Gesture finished, reset state
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			onCancelTouchEvent(ev);
			return retVal;
		}
		
		 // Intercept while dragging or scaling
		if (action != MotionEvent.ACTION_DOWN && (mScrollState == SCROLL_STATE_DRAGGING || mScaling)) {
			return true;
		}
		
		switch (action) {
			case (MotionEvent.ACTION_DOWN):
				
				mInitialMotionEvent = MotionEvent.obtain(ev);
				
				mLastMotionX = ev.getX();
				mLastMotionY = ev.getY();
				
				mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
				// Advances the scroller and reports whether it is still running; used below to
				// snap to the end of a fling.
				final boolean flinging = mScroller.computeScrollOffset();
				
				// When idle, a down is never intercepted and passes to the children.
				if (mScrollState == SCROLL_STATE_SETTLING) {
					// Let the user 'catch' the content as it animates.
					if ((Math.abs(mScroller.getCurrX() - mScroller.getFinalX()) > mCloseEnough)
							|| (Math.abs(mScroller.getCurrY() - mScroller.getFinalY()) > mCloseEnough)) {
						if (DEBUG) {
							Log.i(TAG, "Can scroll, this is dragging.");
						}
						// Start the drag!
						requestParentDisallowInterceptTouchEvent(true);
						setScrollState(SCROLL_STATE_DRAGGING);
						retVal = true;
					}else {
						// A double-tap zoom settles without the scroller, whose final position is
						// then stale.
						if (flinging) {
							scrollTo(mScroller.getFinalX(), mScroller.getFinalY());
						}
						setScrollState(SCROLL_STATE_IDLE);
					}
					// Runs in both branches, so any fling stops under the finger.
					mScroller.abortAnimation();
				}
				break;
		}
		return retVal;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		
        // Reset state on cancel.
        if (action == MotionEvent.ACTION_CANCEL) {
			// Only cancel resets here; the detectors below still receive the event.
			onCancelTouchEvent(event);
		}
        // Both detectors see every event, scale first; the result is true if either consumed it.
        boolean scaling = mScaleGestureDetector.onTouchEvent(event);
        retVal = mGestureDetector.onTouchEvent(event) || scaling;
        
        // Check for release actions.
     	if (action == MotionEvent.ACTION_UP && mScrollState == SCROLL_STATE_DRAGGING) {
			onCancelTouchEvent(event);
		}
        
		return retVal;
	}
	
	@Override
	public void computeScroll() {
		boolean needsInvalidate = false;
		
		// Each frame of a double-tap zoom goes through performScale, so clamping and
		// pivot-preserving scrolling apply to the animation too.
		if (mZoomer.computeZoom()) {
			// Apply the current zoom of the animation.
			performScale(mZoomer.getCurrZoom());
			ViewCompat.postInvalidateOnAnimation(this);
			needsInvalidate = true;
		}
		
		if (mScroller.computeScrollOffset()) {
			final int oldX = getScrollX();
			final int oldY = getScrollY();
			final int x = mScroller.getCurrX();
			final int y = mScroller.getCurrY();

			// overScrollBy clamps to the range plus overfling distance and calls onOverScrolled,
			// which performs the scrollTo.
			if (oldX != x || oldY != y) {
				final int rangeX = getScrollRangeX();
				final int rangeY = getScrollRangeY();

				// Move to the scroller's position, allowing overfling.
				overScrollBy(x - oldX,
						y - oldY,
						oldX, oldY,
						rangeX, rangeY, 
						mOverflingDistance, mOverflingDistance, 
						false);

				// Called with the pre-move offsets so listeners see the delta of this frame.
				onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
			}

			// awakenScrollBars returns true when it already invalidated; otherwise another
			// animation frame is posted here.
			if (!awakenScrollBars()) {
				// Keep animating until the scroller finishes.
				ViewCompat.postInvalidateOnAnimation(this);
			}
			
			needsInvalidate = true;
		}
		
		// A settling state with no zoom or scroller frame left means the animation finished, so
		// state returns to idle.
		if (mScrollState == SCROLL_STATE_SETTLING && !needsInvalidate) {
			onCancelTouchEvent(null);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int layoutWidth = getMeasuredWidth();
		// Example: width 200 caps the gutter at 20, below a 32 px default.
		final int maxGutterSize = layoutWidth / 10;
		mGutterSize = Math.min(maxGutterSize, mDefaultGutterSize);
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (DEBUG) {
			Log.i(TAG, "onLayout changed:" + changed + " left:" + l + " right:" + r + " top:" + t + " bottom:" + b);	
		}
		layoutChildren(l, t, r, b);
	}
	
	/**
	 * Positions only content, not other children. The scaled size feeds the gravity offset, but
	 * the child keeps its unscaled bounds because the scale is a drawing transform.
	 */
	protected void layoutChildren(int l, int t, int r, int b) {
		final int count = getChildCount();
		if (count == 0) {
			return;
		}
		
		final int width = r - l;
		final int height = b - t;
		
		if (content.getVisibility() != GONE) {
			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();

			final int childWidth = content.getMeasuredWidth();
			final int childHeight = content.getMeasuredHeight();

			int childLeft = lp.leftMargin;
			int childTop = lp.topMargin;
			
			// Consumes the pending fit scale requested by setFitScale.
			if (mApplyFitScale) {
				mApplyFitScale = false;
				content.setPivotX(1.0f);
				content.setPivotY(1.0f);
				setActualScale(mFitScale);
				content.setPivotX(0.0f);
				content.setPivotY(0.0f);
			}
			
			// Pulls the offset back into the new, possibly smaller range; for example scrollX 500
			// with a range of 300 becomes 300. Only the upper bound is clamped.
			int scrollX = Math.min(getScrollX(), getScrollRangeX());
			int scrollY = Math.min(getScrollY(), getScrollRangeY());
			scrollTo(scrollX, scrollY);

			// Truncated to whole pixels; these sizes decide centring and edge alignment.
			final int scaleWidth = (int) (childWidth * mActualScale);
			final int scaleHeight = (int) (childHeight * mActualScale);

			int gravity = lp.gravity;
			// UNSPECIFIED_GRAVITY means none was set in the layout params.
			if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
				gravity = DEFAULT_CONTENT_GRAVITY;
			}
			
			final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

			// Any other horizontal gravity keeps childLeft at the left margin.
			switch (horizontalGravity) {
				case Gravity.LEFT:
					childLeft = lp.leftMargin;
					break;
				case Gravity.CENTER_HORIZONTAL:
					// Example: width 1000 and scaled width 600 with zero margins give 200; content
					// wider than the view is pinned at 0 and reached by scrolling.
					childLeft = Math.max(0, (width - scaleWidth) / 2 +
							lp.leftMargin - lp.rightMargin);
					break;
				case Gravity.RIGHT:
					childLeft = Math.max(0, width - scaleWidth - lp.rightMargin);
					break;
			}

			switch (verticalGravity) {
				case Gravity.TOP:
					childTop = lp.topMargin;
					break;
				case Gravity.BOTTOM:
					childTop = Math.max(0, height - scaleHeight - lp.bottomMargin);
					break;
				case Gravity.CENTER_VERTICAL:
				// Unmatched vertical gravity centres like CENTER_VERTICAL.
				default:
					childTop = Math.max(0, (height - scaleHeight) / 2 +
							lp.topMargin - lp.bottomMargin);
					break;
			}
			
			if (DEBUG) {
				Log.i(TAG, "Child left:" + childLeft + " top: " + childTop);
			}
			// Unscaled bounds; the drawn extent is childWidth * mActualScale from the top-left
			// pivot.
			content.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
		}
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		if (DEBUG) {
			Log.i(TAG, "onOverScrolled "+scrollX+", "+scrollY+", "+clampedX+", "+clampedY);
		}
		// Invoked by overScrollBy; the position is applied as given, including any overscroll past
		// the range.
		scrollTo(scrollX, scrollY);
	}
	
	@Override
	protected int computeVerticalScrollRange() {
		// Example: content height 800 at scale 1.5 gives 1200. Without content the range equals
		// the view height, so scrollbars show nothing to scroll.
		final int range = content == null ? getHeight() : (int) (content.getHeight() * mActualScale);
		return Math.max(0, range);
	}
	
	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}
	
	@Override
	protected int computeVerticalScrollOffset() {
		return Math.max(0, getScrollY());
	}
	
	@Override
	protected int computeHorizontalScrollRange() {
		final int range = content == null ? getWidth() : (int) (content.getWidth() * mActualScale);
		return Math.max(0, range);
	}
	
	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}
	
	@Override
	protected int computeHorizontalScrollOffset() {
		return Math.max(0, getScrollX());
	}
	
	/** You can only scroll in vertical direction after the content is scaled larger than the view. */
	protected int getScrollRangeY() {
		// Example: 800 * 1.5 = 1200 against a 1000 px view gives 200; at a scale where the content
		// fits, the range is 0 and vertical scrolling is blocked.
		int scrollRange = 0;
		if (content != null) {
			final int excessHeight = (int) (content.getHeight() * mActualScale) - getHeight();
			scrollRange = Math.max(0, excessHeight);
		}
		return scrollRange;
	}
	
	/** You can only scroll in horizontal direction after the content is scaled larger than the view. */
	protected int getScrollRangeX() {
		int scrollRange = 0;
		if (content != null){
			final int excessWidth = (int) (content.getWidth() * mActualScale) - getWidth();
			scrollRange = Math.max(0, excessWidth);
		}
		return scrollRange;
	}
	
	/**
	 * The event is not read, so computeScroll can pass null.
	 */
	protected void onCancelTouchEvent(MotionEvent e) {
		setScrollState(SCROLL_STATE_IDLE);
		mScaling = false;
		if (mInitialMotionEvent != null) {
			mInitialMotionEvent.recycle();
			mInitialMotionEvent = null;
		}
	}
	
	/**
	 * Returns true whenever content exists, even when the scale ends up unchanged; false only
	 * without content.
	 */
	protected boolean performScale(float scaleFactor) {
		boolean retVal = false;
		boolean layoutChildren = false;
		if (content == null) {
			return retVal;
		}
		retVal = true;
		
		final float prevScale = mActualScale;
		
		// Clamped into [mFitScale, mMaxScale]; for example, with fit 0.5 and max 2, a request of 3
		// becomes 2.
		float newScale = Math.max(mFitScale, Math.min(mMaxScale, scaleFactor));
		// Compared with the child's applied scaleX; a change within mScaleSlop is ignored.
		if (Math.abs(content.getScaleX() - newScale) <= mScaleSlop) {
			return retVal;
		}
		
		// If the content did not fill the view in either direction before scaling,
		// it has to be laid out again so it stays positioned by its gravity.
		if (computeHorizontalScrollRange() <= computeHorizontalScrollExtent()
				|| computeVerticalScrollRange() <= computeVerticalScrollExtent()) {
			layoutChildren = true;
		}
		
		setActualScale(newScale);
		// The pivot is in unscaled content coordinates, so a scale change moves it on screen by
		// pivot * delta. For example, pivot 100 going from 1.0 to 1.5 scrolls 50 px to keep it
		// under the finger.
		final float scrollByX = mPivotX * (mActualScale - prevScale);
		final float scrollByY = mPivotY * (mActualScale - prevScale);
		int rX = Math.round(scrollByX);
		int rY = Math.round(scrollByY);
		
		if (computeHorizontalScrollRange() <= computeHorizontalScrollExtent()
				|| computeVerticalScrollRange() <= computeVerticalScrollExtent() || layoutChildren) {
			// Also re-laid out when the new size is smaller than the view on either axis, so
			// gravity places it again.
			layoutChildren(getLeft(), getTop(), getRight(), getBottom());
		}
		
		 // Keep the pivot point in place
		overScrollBy(rX, rY, 
				getScrollX(), getScrollY(), 
				getScrollRangeX(), getScrollRangeY(), 
				mOverscrollDistance, mOverscrollDistance, 
				true);
		return retVal;
	}
	
	/**
	 * Routes each gesture to an overridable perform hook, except fling, which is handled inline.
	 */
	protected GestureDetector.SimpleOnGestureListener mGestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onDown(MotionEvent e) {
			if (DEBUG) {
				Log.i(TAG, "ON DOWN: [" + e.getX() + " ," + e.getY() + "]");
			}
			return performDown(e);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (DEBUG) {
				Log.d(TAG, "ON SINGLE TAP");
			}
			return performSingleTap(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return performDoubleTap(e);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return performScroll(e1, e2, distanceX, distanceY);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean retVal = false;
			if (content == null) {
				return retVal;
			}
			
			if (DEBUG) {
				Log.i(TAG, "onFling velocityX:" + velocityX + " velocityY:" + velocityY);
			}
			// Set before the scroller starts, so onTouchEvent's ACTION_UP check no longer sees a
			// drag.
			setScrollState(SCROLL_STATE_SETTLING);
			
			final int overX = mOverflingDistance;
			final int overY = mOverflingDistance;
			
			// Velocities are negated because a finger moving right lowers the scroll offset;
			// limits are 0 to the scroll range plus overfling slack, and computeScroll advances
			// the fling.
			mScroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 
					0, getScrollRangeX(), 0, getScrollRangeY(),
					overX, overY);
			ViewCompat.postInvalidateOnAnimation(ScalableScrollView.this);
			retVal = true;
			
			return retVal;
		}
	};
	
	/** Override in subclasses to handle the down event */
	protected boolean performDown(MotionEvent e) {
		return false;
	}
	
	/** Override in subclasses to handle the single tap */
	protected boolean performSingleTap(MotionEvent e) {
		return false;
	}
	
	protected boolean performDoubleTap(MotionEvent e) {
		if (DEBUG) {
			Log.i(TAG, "ON DOUBLE TAP");
		}
		// Converts the tap to unscaled content coordinates; for example tap x 300 with scrollX 100
		// at scale 2 gives a pivot of 200.
		mPivotX = (e.getX() + getScrollX()) / mActualScale;
		mPivotY = (e.getY() + getScrollY()) / mActualScale;
		
		// Toggles the zoom: from fit scale the animation goes to the maximum, and from any other
		// scale it goes back to fit.
		if (isInFitScale()) {
			mZoomer.startZoom(mActualScale, mMaxScale);
			setScrollState(SCROLL_STATE_SETTLING);
		} else {
			mZoomer.startZoom(mActualScale, mFitScale);
			setScrollState(SCROLL_STATE_SETTLING);
		}
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	
	protected boolean performScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (DEBUG) {
			Log.d(TAG, "SCROLL: distanceX " + distanceX + " distanceY: " + distanceY);
		}
		
		final int oldScrollX = getScrollX();
		final int oldScrollY = getScrollY();
		// GestureDetector distances are previous minus current position, so they add directly to
		// the scroll offset; the cast truncates fractions toward zero.
		final int x = (int) distanceX;
		final int y = (int) distanceY;
		
		setScrollState(SCROLL_STATE_DRAGGING);
		
		overScrollBy(x, y, 
				oldScrollX, oldScrollY, 
				getScrollRangeX(), getScrollRangeY(), 
				mOverscrollDistance, mOverscrollDistance, 
				true);
		
		return true;
	}
	
	/**
	 * Strictly within mScaleSlop of the fit scale, for example 0.5005 against 0.5.
	 */
	protected boolean isInFitScale() {
		return Math.abs(mFitScale - mActualScale) < mScaleSlop;
	}
	
	/**
	 * @param disallowIntercept is true means act as a drag, otherwise, false
	 */
	protected void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept) {
		final ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallowIntercept);
		}
	}
	
	/**
	 * Only records the new state; nothing else reacts to the change here.
	 */
	protected void setScrollState(int newState) {
		if (mScrollState == newState) {
			return;
		}
		mScrollState = newState;
	}
	
	protected boolean isGutterDragX(float x, float dx) {
		// True for a touch within the left gutter moving right, or within the right gutter moving
		// left.
		return (x < mGutterSize && dx > 0) || (x > getWidth() - mGutterSize && dx < 0);
	}
	
	protected boolean isGutterDragY(float y, float dy) {
		return (y < mGutterSize && dy > 0) || (y > getHeight() - mGutterSize && dy < 0);
	}
	
	/**
	 * Hit-tests children topmost first and recurses into the one under the point. The root call
	 * with checkV false skips the root's own scroll check.
	 */
	protected boolean childCanScrollVertically(View child, boolean checkV, int dy, int x, int y) {
		// Check if this child view is a group that could want to scroll
	    if (child instanceof ViewGroup) {
	        final ViewGroup group = (ViewGroup) child;
	        final int scrollX = child.getScrollX();
	        final int scrollY = child.getScrollY();

	        final int count = group.getChildCount();
	        // Count backwards - let topmost views consume scroll distance first.
	        for (int i = count - 1; i >= 0; i--) {
	            final View c = group.getChildAt(i);
	            
	            final int tx = x + scrollX;
	            final int ty = y + scrollY;
	            // Hit testing divides the offset from the child's corner by its scale, assuming a
	            // top-left pivot as the content uses.
	            final int cx = c.getLeft() + (int) ((tx - c.getLeft()) / c.getScaleX());
	            final int cy = c.getTop() + (int) ((ty - c.getTop()) / c.getScaleY());
	            if (cx >= c.getLeft() && cx < c.getRight() &&
	                    cy >= c.getTop() && cy < c.getBottom() &&
	                    childCanScrollVertically(c, true, dy, cx - c.getLeft(), cy - c.getTop())) {
	                return true;
	            }
	        }
	    }

	    // A content move by dy needs the child to scroll the opposite way, hence -dy.
	    return checkV && ViewCompat.canScrollVertically(child, -dy);
	}
	
	/**
	 * Horizontal counterpart of childCanScrollVertically, using the same scaled hit test.
	 */
	protected boolean childCanScrollHorizontally(View child, boolean checkV, int dx, int x, int y) {
		// Check if this child view is a group that could want to scroll
	    if (child instanceof ViewGroup) {
	        final ViewGroup group = (ViewGroup) child;
	        final int scrollX = child.getScrollX();
	        final int scrollY = child.getScrollY();

	        final int count = group.getChildCount();
	        // Count backwards - let topmost views consume scroll distance first.
	        for (int i = count - 1; i >= 0; i--) {
	            final View c = group.getChildAt(i);
	            
	            final int tx = x + scrollX;
	            final int ty = y + scrollY;
	            final int cx = c.getLeft() + (int) ((tx - c.getLeft()) / c.getScaleX());
	            final int cy = c.getTop() + (int) ((ty - c.getTop()) / c.getScaleY());
	            if (cx >= c.getLeft() && cx < c.getRight() &&
	                    cy >= c.getTop() && cy < c.getBottom() &&
	                    childCanScrollHorizontally(c, true, dx, cx - c.getLeft(), cy - c.getTop())) {
	                return true;
	            }
	        }
	    }

	    return checkV && ViewCompat.canScrollHorizontally(child, -dx);
	}
	
	/**
	 * Inner class, so it reads and writes the enclosing view's scale and pivot fields.
	 */
	public class OnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			boolean retVal = false;
			if (DEBUG) {
				Log.i(TAG, "onScaleBegin");
			}
			if (content != null) {
				mScaling = true;
				// Focus point in unscaled content coordinates
				mPivotX = (detector.getFocusX() + getScrollX()) / mActualScale;
				mPivotY = (detector.getFocusY() + getScrollY()) / mActualScale;
				retVal = true;
			}
			return retVal;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mScaling = false;
			mPivotX = 0;
			mPivotY = 0;
		}
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			boolean retVal = false;
			
			Log.d(TAG, "On scale factor: " + detector.getScaleFactor());
			
			// The detector's factor is relative to the previous event, so it is multiplied into
			// the current scale; for example 1.2 * 1.05 = 1.26.
			final float scaleFactor = mActualScale * detector.getScaleFactor();
			retVal = performScale(scaleFactor);
			
			return retVal;
		}
	}
}
