/*
 * Extends the support ViewPager to tell each ViewPagerChild page whether it overlaps the visible
 * area and whether the pager has come to rest on it. It installs its own page-change listener on
 * the superclass and keeps the caller's listener apart, forwarding all three callbacks to it, so
 * pages are updated on every scroll, scroll-state change and layout. mSettledPages records the
 * pages last told they are settled, so setSettled is called only on a change.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The support pager that also tells its pages (ViewPagerChild, direct children) whether they are on
 * screen, and settled once the pager rests on them.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * The caller's listener; setOnPageChangeListener stores it here instead of replacing
     * mPagesListener.
     */
    private OnPageChangeListener mOnPageChangeListener;
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * Pages last told they are settled. A removed view is dropped from here, so a page that is
     * added again is told afresh.
     */
    private final List<View> mSettledPages = new ArrayList<View>();

    private final OnPageChangeListener mPagesListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            updatePages();
        }

        @Override
        public void onPageSelected(int position) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
            updatePages();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is called explicitly because the overridden setter would only store the listener.
        super.setOnPageChangeListener(mPagesListener);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Pages get their state after each layout, which also covers pages just added or resized.
        updatePages();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mSettledPages.remove(child);
    }

    /**
     * A laid-out page is visible while it overlaps the shown area, and settled while the pager
     * rests on it; settling is passed on only when it changes.
     */
    protected void updatePages() {
        int left = getScrollX();
        // Shown area in scroll coordinates, padding excluded. For example, scrollX 1080 and width
        // 1080 with no padding give 1080 to 2160.
        int right = left + getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pages not yet laid out are skipped, and their state is left as it is until a later
            // pass.
            if (!(child instanceof ViewPagerChild) || child.getWidth() == 0) {
                continue;
            }
            ViewPagerChild page = (ViewPagerChild) child;
            int childLeft = child.getLeft() - getPaddingLeft();
            // With the shown area 1080 to 2160, a page at left 1080 and width 1080 is visible,
            // while the page at 0 is not, since its right edge 1080 does not pass 1080.
            boolean visible = childLeft < right && childLeft + child.getWidth() > left;
            // Settling needs the pager idle and the page's left edge exactly at the scroll
            // position, so no page is settled during a drag or fling.
            boolean settled = visible && mScrollState == SCROLL_STATE_IDLE && childLeft == left;
            // Visibility is passed on every pass; the page's return value tells whether it
            // changed.
            page.setIsVisibleRect(visible);
            if (settled != mSettledPages.contains(child)) {
                if (settled) {
                    mSettledPages.add(child);
                } else {
                    mSettledPages.remove(child);
                }
                page.setSettled(settled);
            }
        }
    }
}
