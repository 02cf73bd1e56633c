/*
 * When a user drag comes to rest, the child whose center is nearest the horizontal middle is
 * smooth-scrolled to the exact center, marked selected and reported to the OnItemSelectedListener;
 * tapping an off-center child does the same. The first and last items get half-width start and end
 * margins so they too can reach the center. mCurrentPosition holds the centered adapter position
 * and lets scroll requests for that position be skipped. A programmatic scrollToPosition first
 * brings the target into layout, then finishes as a smooth scroll on the next onLayout through
 * mPendingSmoothScrollToPosition. Children can optionally shrink with their distance from the
 * center.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * View that allows "snapping" between views horizontally.  Essentially, it snaps each item
 * to the center of the view when scrolling stops.
 */
public class HorizontalSnappingRecyclerView extends RecyclerView
{

    public interface OnItemSelectedListener
    {
        void onItemSelected(Adapter adapter, View view, int position);
    }

    /**
     * True only when a drag, not a programmatic settle, started the current motion; only then does
     * the idle state snap and report a selection.
     */
    private boolean mUserScrolling=false;
    /**
     * Set while the list settles and cleared at idle; a drag that starts during a settle is not
     * marked as a user scroll by the listener.
     */
    private boolean mScrolling = false;
    /**
     * Time of the previous touch event passed to dispatchTouchEvent, compared against
     * MINIMUM_SCROLL_EVENT_OFFSET_MS.
     */
    private long lastScrollTime = 0;
    private int mScrollState;
    /**
     * −1 means no item has been centered yet.
     */
    private int mCurrentPosition = -1;
    private boolean  mScaleUnfocusedViews = false;
    /**
     * −1 means no scroll is waiting for the next layout.
     */
    private int mPendingSmoothScrollToPosition = -1;


    /**
     * Touch events less than 20 ms apart during a drag, while a settle is running, still mark the
     * motion as a user scroll.
     */
    private static final int MINIMUM_SCROLL_EVENT_OFFSET_MS = 20;

    protected void updateCurrentPosition(View view) {
        if (view !=null && getLayoutManager()!=null)
            this.mCurrentPosition = getLayoutManager().getPosition(view);
    }

    public void setScaleUnfocusedViews(boolean enable){
        this.mScaleUnfocusedViews = enable;
    }

    public HorizontalSnappingRecyclerView(Context context) {
        super(context);
        init();
    }

    public HorizontalSnappingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalSnappingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Margins and scaling are applied again on every invalidate as well as on every scroll.
     */
    @Override public void invalidate() {
        super.invalidate();
        updateViews();
    }

    private OnItemSelectedListener mSelectedListener;

    public void setOnItemSelectedListener(OnItemSelectedListener selectedListener) {
        this.mSelectedListener = selectedListener;
    }

    protected void init(){

        setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateViews();
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged( recyclerView, newState );
                if (newState == SCROLL_STATE_DRAGGING) {
                    if (!mScrolling)
                        mUserScrolling = true;
                } else if (newState == SCROLL_STATE_IDLE) {
                    View centerView = getCenterView();
                    // Snapping only after user drags avoids a loop: the smooth scroll started by
                    // scrollToView reaches idle with mUserScrolling false and does not snap again.
                    if (mUserScrolling) {
                        scrollToView( centerView );
                        dispatchItemSelected( centerView );
                    }
                    // Updated on every idle state, so programmatic scrolls also keep the current
                    // position in step.
                    updateCurrentPosition(centerView);

                    mUserScrolling = false;
                    mScrolling = false;
                } else if (newState == SCROLL_STATE_SETTLING) {
                    mScrolling = true;
                }
                mScrollState=newState;
            }
        });

    }

    @Override
    public void addView(View child, int index) {
        super.addView( child, index );
        // Views added for an item other than the current position come in unselected, so recycled
        // views do not stay highlighted.
        if (getLayoutManager().getPosition(child) != mCurrentPosition) {
            child.setSelected(false);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        scrollToPosition(mCurrentPosition);
    }

    private void updateViews() {
        float percentage;
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            setMarginsForChild(child);
            if (mScaleUnfocusedViews){
                percentage = getPercentageFromCenter(child);
                // The scale runs from 1.0 at the center down to 0.4 at 100 percent. With a width
                // of 1000, a child 200 wide centered at 700 is 200 off and has a max offset of
                // 700, so it gets 0.286 and a scale of about 0.83.
                float scale = 1f - (0.6f * percentage);


                if (child != null) {
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }
            }
        }
    }

    private float getPercentageFromCenter(View child){
        float percentage;
        // A null child counts as fully off-center.
        if (child == null) percentage = 1f;
        else {
            float centerX = getMeasuredWidth()/2;
            float childPos = child.getX() + child.getWidth()/2;
            float offSet = Math.max(centerX,childPos) - Math.min(centerX,childPos);
            int maxOffset = (getMeasuredWidth()/2 + child.getWidth());
            percentage = offSet / maxOffset;
        }
        return percentage;
    }

    private void setSelectedChild(View view) {
        if (view != null) {
            view.setSelected(true);
            for (int i = 0; i < getChildCount(); i++) {
                View find = getChildAt(i);
                // Every other attached child is deselected, so at most one attached child stays
                // selected after this call.
                if (!find.equals(view)) find.setSelected(false);
            }
        }
    }

    private void setMarginsForChild(View child) {
        if (child != null) {
            // For a width of 1080, item 0 gets a start margin of 540 and the last item an end
            // margin of 540, enough for either to reach the center; a list with one item gets
            // both.
            int lastItemIndex = getLayoutManager().getItemCount() - 1;
            int itemIndex = getLayoutManager().getPosition(child);
            int start = 0, end = 0;
            if (itemIndex == 0) {
                start = getMeasuredWidth()/2;
            }
            if (itemIndex == lastItemIndex) {
                end = getMeasuredWidth()/2;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).setMarginStart(start);
                ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).setMarginEnd(end);
            }
            ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).setMargins(start, 0, end, 0);
            child.requestLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean processed;
        long ms = System.currentTimeMillis();
        // accidentally moved, it's still one user scroll
        if (mScrolling && mScrollState == SCROLL_STATE_DRAGGING && ms - lastScrollTime < MINIMUM_SCROLL_EVENT_OFFSET_MS)
            mUserScrolling = true;
        lastScrollTime = ms;
        View child = getChildClosestToPosition((int) ev.getX());
        // An ACTION_UP with no user drag and a child away from the center snaps that child,
        // reports it and is consumed. The UP is not passed to super, so neither the list nor the
        // child receives it.
        if (!mUserScrolling && ev.getAction() == MotionEvent.ACTION_UP && child != getCenterView()) {
            scrollToView(child);
            dispatchItemSelected( child );
            processed = true;
        } else {
            processed = super.dispatchTouchEvent( ev );
        }
        return processed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept;
        View child = getChildClosestToPosition((int) ev.getX());
        // Any event over a child that is not the centered one is intercepted, so only the centered
        // child ever gets its own touches.
        if (child != getCenterView()) {
            intercept = true;
        } else {
            intercept = super.onInterceptTouchEvent(ev);
        }
        return intercept;
    }

    private void dispatchItemSelected(View view)
    {
        if (view != null && mSelectedListener != null) {
            updateCurrentPosition(view);
            mSelectedListener.onItemSelected(getAdapter(), view, mCurrentPosition);
        }
    }

    private View getChildClosestToPosition(int position) {
        View closestChild = null;
        int distance = Integer.MAX_VALUE;
        // Returns null for an empty list. The strict less-than keeps the earlier child on a tie.
        // For x=540 with child centers at 300 and 700, the distances are 240 and 160, so the
        // second child wins.
        if (getChildCount() <= 0) return null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childPosition = (int) child.getX() + child.getWidth() / 2;
            int newDistance = childPosition - position;
            if (Math.abs(newDistance) < Math.abs(distance)) {
                distance = newDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    private View getCenterView() {
        return getChildClosestToPosition(getMeasuredWidth() / 2);
    }

    @Override
    public void smoothScrollToPosition( int position )
    {
        if ( getLayoutManager() != null )
        {
            // Returns without scrolling when the position is already current, or when its view is
            // not attached, since scrollToView ignores null.
            if ( position == mCurrentPosition )
            {
                return;
            }

            View view = getLayoutManager().findViewByPosition( position );
            scrollToView( view );
        }
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        super.onLayout( changed, l, t, r, b );

        // there could be pending scroll to position request that needs to be complete in case of rotation etc.
        if ( mPendingSmoothScrollToPosition > -1 )
        {
            // The request is cleared before it runs, so a layout caused by the scroll does not
            // replay it.
            int scp = mPendingSmoothScrollToPosition;
            mPendingSmoothScrollToPosition = -1;
            smoothScrollToPosition( scp );
        }
    }

    @Override
    public void scrollToPosition( int position )
    {
        // Ignored while a user drag is in progress. mCurrentPosition changes only at the next idle
        // state, not here.
        if ( !mUserScrolling && getLayoutManager() != null )
        {
            if ( position == mCurrentPosition )
            {
                return;
            }

            // before we scroll we need to make sure we calculated location
            if ( getLayoutManager().findViewByPosition( position ) == null )
            {
                // because we only know about normal linear layout manger
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                // An offset of half the width puts the item's start at the middle and attaches its
                // view, so the smooth scroll on the next layout can find it and center it.
                layoutManager.scrollToPositionWithOffset( position, getMeasuredWidth() / 2 );
            }

            mPendingSmoothScrollToPosition = position;
            requestLayout();
        }
    }

    private void scrollToView(View view) {
        if (view != null) {
            // Any fling is stopped before measuring so the distance matches the current child
            // position. Selection is shown at once, before the scroll ends.
            stopScroll();
            setSelectedChild( view );
            int scrollDistance = getScrollDistance(view);
            if (scrollDistance != 0) {
                smoothScrollBy(scrollDistance,0);
            }
        }
    }

    private int getScrollDistance(View view) {
        Rect screenRect = new Rect(0,0,getMeasuredWidth(), 0);
        Rect childRect = new Rect(view.getLeft(),0,view.getRight(),0);
        // Only x is used. With a width of 1000, a child spanning 600 to 800 has a center of 700,
        // giving 700 − 500 = 200, a scroll of 200 pixels to the right.
        return childRect.centerX() - screenRect.centerX();
    }
}
