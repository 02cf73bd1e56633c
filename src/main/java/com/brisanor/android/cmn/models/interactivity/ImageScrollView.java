/*
 * A scroll view that shows one content view sized from a ScrollViewVO and lets the user pan it
 * along the axes allowed by a bit-mask direction. configure stores the data object, creates or
 * resizes the content view, configures it, and sets the edge bounce distances. Touch events go
 * straight to the superclass gesture detector; this class supplies the down, scroll, single-tap
 * and double-tap hooks. Single and double taps are posted on the default EventBus. After every
 * scroll change, the viewport rectangle in content coordinates is passed to the content view so it
 * can work out what is visible.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.events.PageDoubleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.ui.interactivity.ImageScrollContentView;
import com.brisanor.android.cmn.view.ScalableScrollView;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageScrollView extends ScalableScrollView
{
	private static final Logger logger = LoggerFactory.getLogger(ImageScrollView.class);
	
	/**
	 * These are bit flags: HORIZONTAL | VERTICAL gives 0x003, which enables both axes, and each
	 * check masks out one flag.
	 */
	public final static int SCROLL_DIRECTION_NONE = 0x000;
	public final static int SCROLL_DIRECTION_HORIZONTAL = 0x001;
	public final static int SCROLL_DIRECTION_VERTICAL = 0x002;
	
	/**
	 * With the default NONE, performDown returns false and performScroll only acts while a scroll
	 * state other than idle is active.
	 */
	private int mScrollDirection = SCROLL_DIRECTION_NONE;
	
	protected ImageScrollContentView mContentView;
	
	private boolean mNeedLayoutContentHolder = false;
	
	// for computing currently visible image to be loaded
	protected Rect mContentRect = new Rect();
	
	public ImageScrollView(Context context)
	{
		super(context);
	}
	
	public void setScrollDirection(int value)
	{
		mScrollDirection = value;
	}
	
	@Override
	protected void init()
	{
		TAG = "ImageScrollView";
		super.init();
	}
	
	/**
	 * The content view stays attached, so the next configure reuses it through setLayoutParams
	 * instead of adding a second child.
	 */
	public void clear()
	{
		if (mContentView != null)
			mContentView.clear();
		
		reset();
		
		mDataVO = null;
		
		mNeedLayoutContentHolder = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (DEBUG)
			logger.info("On touch event");

		// super.onTouchEvent is bypassed, so what the gesture detector returns decides whether the
		// event is consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	protected ScrollViewVO mDataVO; 
	
	/**
	 * Objects that are not a ScrollViewVO are ignored and the previous state is kept; mDataVO must
	 * be assigned first because createContentImageView reads its content size.
	 */
	public void configure(Object obj)
	{
		if (obj instanceof ScrollViewVO)
		{
			mDataVO = (ScrollViewVO) obj;
			
			createContentImageView();

			mContentView.configure(mDataVO);
	
			ViewConfiguration vc = ViewConfiguration.get(getContext());
	        // With bounces off, both distances are 0, so scrolling and flinging stop hard at the
	        // edges.
	        mOverscrollDistance = mDataVO.bounces ? vc.getScaledOverscrollDistance() : 0;
	        mOverflingDistance = mDataVO.bounces ? vc.getScaledOverflingDistance() : 0;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		if (mContentView != null)
		{
			// The child is pinned at the origin at its measured size; panning moves the scroll
			// offset, not the child.
			mContentView.layout(0, 0, mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
		}
	}
	
	@Override
	public boolean canScrollVertically(int direction)
	{
		// Both the scroll range and the requested step must reach the touch slop; then scrolling
		// down needs room before the bottom, and scrolling up needs room before the top. Example:
		// if mCloseEnough were 5, with range 500, scrollY 490 and direction 20, the gap is 10,
		// which is more than 5, so this returns true.
		if (((mScrollDirection & SCROLL_DIRECTION_VERTICAL) == SCROLL_DIRECTION_VERTICAL)
				&& getScrollRangeY() >= mTouchSlop && Math.abs(direction) >= mTouchSlop)
		{
			if (Math.abs(getScrollRangeY() - getScrollY()) > mCloseEnough && direction > 0)
			{
				return true;
			}
			else if (Math.abs(getScrollY()) > mCloseEnough && direction < 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
    public boolean canScrollHorizontally(int direction)
	{
		return ((mScrollDirection & SCROLL_DIRECTION_HORIZONTAL) == SCROLL_DIRECTION_HORIZONTAL)
				&& getScrollRangeX() >= mTouchSlop && Math.abs(direction) >= mTouchSlop
				&& super.canScrollHorizontally(direction);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Example: an 800x600 view scrolled to (100, 250) yields the rectangle
		// (100,250)-(900,850).
		mContentRect.set(0, 0, getWidth(), getHeight());
		mContentRect.offset(l, t);
		
		if (mContentView != null)
		{
			mContentView.computeVisibleContent(mContentRect);
		}
	}

	@Override
	protected boolean performDown(MotionEvent e)
	{
		return  mScrollDirection != SCROLL_DIRECTION_NONE;
	}
	
	@Override
	protected boolean performScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		boolean result = false;
		
		// Round float distances to whole pixels
		int dx = Math.round(distanceX);
		int dy = Math.round(distanceY);
		
		// Scrolling is handled while a scroll is already under way or when at least one axis is
		// enabled.
		if (mScrollState != SCROLL_STATE_IDLE || mScrollDirection != SCROLL_DIRECTION_NONE)
			result = true;

		int oldScrollX, oldScrollY, deltaX, deltaY;
		
		if (result)
		{
			oldScrollX = getScrollX();
			oldScrollY = getScrollY();
			
			// For scrolling, we transit first to scroll state touch
			setScrollState(SCROLL_STATE_DRAGGING);

			// A disabled axis gets a zero delta, so a vertical-only view ignores sideways finger
			// movement; the final true tells overScrollBy this is a touch drag.
			deltaX = ((mScrollDirection & SCROLL_DIRECTION_HORIZONTAL) == SCROLL_DIRECTION_HORIZONTAL) ? dx : 0;
			deltaY = ((mScrollDirection & SCROLL_DIRECTION_VERTICAL) == SCROLL_DIRECTION_VERTICAL) ? dy : 0;

			overScrollBy(deltaX, deltaY, oldScrollX, oldScrollY, getScrollRangeX(), getScrollRangeY(),
	        			mOverscrollDistance, mOverscrollDistance, true);
		}
		
		return result;
	}
	
	@Override
	protected boolean performSingleTap(MotionEvent e)
	{
		// Returning true consumes the tap; listeners receive both the MotionEvent and this view.
		EventBus.getDefault().post(new PageSingleTapEvent(e, this));
		return true;
	}
	
	@Override
	protected boolean performDoubleTap(MotionEvent e)
	{
		EventBus.getDefault().post(new PageDoubleTapEvent(e, this));
		return true;
	}
	
	protected void createContentImageView()
	{
		// New layout params are built on every call, so a reused content view is resized to the
		// current content size.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mDataVO.contentSizeVO.width, mDataVO.contentSizeVO.height);
		
		if (mContentView == null)
		{
			mContentView = new ImageScrollContentView(getContext());
			addView(mContentView, layoutParams);
		}
		else
		{
			mContentView.setLayoutParams(layoutParams);
		}
		
		mNeedLayoutContentHolder = true;
		
		// A layout pass is requested so onLayout places the child at its new measured size.
		requestLayout();
	}
}
