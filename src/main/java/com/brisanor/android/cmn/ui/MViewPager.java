/*
 * Pager of the reader's PageViews that passes the activity's resume and pause on to every attached
 * PageView. While it has no adapter, or its adapter is empty, touches go to a gesture detector
 * instead of the pager, and a confirmed single tap calls the listener. Otherwise touches follow
 * the normal pager path.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The reader's pager of PageViews. Pages post their own taps; only a tap on a pager without pages
 * asks the listener to switch the navigation.
 */
public class MViewPager extends ViewPager {

    public interface OnViewPagerListener {
        void onViewPagerSwitchNavigationVisibility();
    }

    private OnViewPagerListener mOnViewPagerListener;

    private final GestureDetector mGestureDetector;

    public MViewPager(Context context) {
        this(context, null);
    }

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down makes the detector's result true, so this view keeps receiving
                // the gesture and the detector can confirm the tap.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mOnViewPagerListener != null) {
                    mOnViewPagerListener.onViewPagerSwitchNavigationVisibility();
                }
                return true;
            }
        });
    }

    public void setOnViewPagerListener(OnViewPagerListener listener) {
        mOnViewPagerListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An empty pager has nothing to swipe, so its touches serve only for the tap.
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            return mGestureDetector.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    public void onResume() {
        // Only children attached to the pager at this moment are reached.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PageView) {
                ((PageView) child).onResume();
            }
        }
    }

    public void onPause() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PageView) {
                ((PageView) child).onPause();
            }
        }
    }
}
