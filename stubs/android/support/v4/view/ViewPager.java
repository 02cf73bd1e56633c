// Stand-in for the support library's android.support.v4.view.ViewPager: shows one page of its PagerAdapter at a
// time, keeps the pages next to it made, and pages by a horizontal swipe (or setCurrentItem), telling its
// OnPageChangeListener. A swipe over a child that can still scroll that way is left to the child.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Unlike ViewPager, keeps no saved state, so the current page is not restored after recreation. It
 * has no setOffscreenPageLimit, since one page on each side is fixed. It also follows only one
 * pointer.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static class ItemInfo {
        Object object;
        int position;
    }

    private PagerAdapter mAdapter;
    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private int mCurItem;
    private OnPageChangeListener mOnPageChangeListener;
    private int mScrollState = SCROLL_STATE_IDLE;
    private final Scroller mScroller;

    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final int mFlingDistance;
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private float mDownX;
    private float mDownY;
    private float mLastX;

    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                pageScrolled(mScroller.getCurrX());
            }
            if (mScroller.isFinished()) {
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                postOnAnimation(this);
            }
        }
    };

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = (int) (400 * density);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (25 * density);
    }

    /**
     * Unlike ViewPager, registers no DataSetObserver on the adapter, so notifyDataSetChanged
     * neither repopulates nor relayouts the pages.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mItems.clear();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        populate();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Only one listener is kept; there is no addOnPageChangeListener as in ViewPager.
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem && !mItems.isEmpty() && !always) {
            return;
        }
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
        }
        int x = item * getClientWidth();
        if (smoothScroll && getWidth() > 0 && x != getScrollX()) {
            setScrollState(SCROLL_STATE_SETTLING);
            // Uses the Scroller's default duration and interpolator, whereas ViewPager picks a
            // duration from the distance and the fling velocity.
            mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
            removeCallbacks(mScrollStep);
            postOnAnimation(mScrollStep);
        } else {
            mScroller.abortAnimation();
            removeCallbacks(mScrollStep);
            scrollTo(x, 0);
            pageScrolled(x);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /**
     * Makes the pages next to the current one and drops the others, then tells the adapter the current one.
     */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        // ViewPager wraps these adapter calls in startUpdate and finishUpdate; this stub calls
        // neither, so an adapter that commits its work in finishUpdate, as FragmentPagerAdapter
        // does, gets no commit here.
        int from = Math.max(0, mCurItem - 1);
        int to = Math.min(mAdapter.getCount() - 1, mCurItem + 1);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < from || ii.position > to) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int position = from; position <= to; position++) {
            if (infoForPosition(position) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = position;
                ii.object = mAdapter.instantiateItem(this, position);
                mItems.add(ii);
            }
        }
        ItemInfo current = infoForPosition(mCurItem);
        if (current != null) {
            mAdapter.setPrimaryItem(this, mCurItem, current.object);
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private int getClientWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (state == SCROLL_STATE_IDLE) {
            populate();
        }
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private void pageScrolled(int x) {
        int width = getClientWidth();
        if (width <= 0) {
            return;
        }
        int position = x / width;
        int offsetPixels = x - position * width;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            mScroller.abortAnimation();
            scrollTo(mCurItem * getClientWidth(), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null && child.getVisibility() != GONE) {
                // Every page is one client width wide; PagerAdapter.getPageWidth, page margins and
                // decor views, which ViewPager honours, are ignored.
                int left = getPaddingLeft() + ii.position * width;
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && (mIsBeingDragged || mIsUnableToDrag)) {
            return mIsBeingDragged;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mLastX = mDownX;
            mIsUnableToDrag = false;
            mIsBeingDragged = mScrollState == SCROLL_STATE_SETTLING;
            if (mIsBeingDragged) {
                // a touch catches the page while it settles
                mScroller.abortAnimation();
                removeCallbacks(mScrollStep);
                setScrollState(SCROLL_STATE_DRAGGING);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Reads the event's first pointer only, while ViewPager tracks the active pointer id
            // across ACTION_POINTER_DOWN and ACTION_POINTER_UP.
            float x = ev.getX();
            float dx = x - mLastX;
            if (dx != 0 && canScroll(this, false, (int) dx, (int) x, (int) ev.getY())) {
                mLastX = x;
                mIsUnableToDrag = true;
                return false;
            }
            startDrag(ev);
            if (!mIsBeingDragged && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                mIsUnableToDrag = true;
            }
        }
        trackVelocity(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastX = mDownX;
                break;
            case MotionEvent.ACTION_MOVE:
                startDrag(ev);
                if (mIsBeingDragged) {
                    performDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    setCurrentItemInternal(determineTargetPage(velocity, (int) (ev.getX() - mDownX)), true, true);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    setCurrentItemInternal(mCurItem, true, true);
                }
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        float xDiff = Math.abs(ev.getX() - mDownX);
        if (!mIsBeingDragged && xDiff > mTouchSlop && xDiff * 0.5f > Math.abs(ev.getY() - mDownY)) {
            mIsBeingDragged = true;
            mLastX = ev.getX() > mDownX ? mDownX + mTouchSlop : mDownX - mTouchSlop;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    /**
     * Moves the pages with the finger, no further than the pages next to the current one.
     */
    private void performDrag(float x) {
        float scrollX = getScrollX() + mLastX - x;
        int width = getClientWidth();
        float leftBound = Math.max(0, mCurItem - 1) * width;
        float rightBound = Math.min(mAdapter.getCount() - 1, mCurItem + 1) * width;
        // Clamped without feedback; ViewPager draws edge-effect glows when dragged past the first
        // or last page.
        scrollX = Math.max(leftBound, Math.min(scrollX, rightBound));
        mLastX = x + scrollX - (int) scrollX;
        scrollTo((int) scrollX, 0);
        pageScrolled((int) scrollX);
    }

    private int determineTargetPage(int velocity, int deltaX) {
        int width = getClientWidth();
        int page = getScrollX() / width;
        float pageOffset = (float) (getScrollX() - page * width) / width;
        if (Math.abs(deltaX) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            return velocity > 0 ? page : page + 1;
        }
        return page + (int) (pageOffset + (page >= mCurItem ? 0.4f : 0.6f));
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Whether a child under the point can still scroll horizontally by dx.
     */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }
}
