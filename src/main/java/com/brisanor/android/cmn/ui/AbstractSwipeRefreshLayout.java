/*
 * Lets a swipe-to-refresh container give up a gesture once the finger drifts sideways past the
 * touch slop, so that horizontal scrolling in child views is not taken over. The decision holds
 * until the next ACTION_DOWN resets it.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class AbstractSwipeRefreshLayout extends SwipeRefreshLayout {

    private int mTouchSlop;
    private float mPrevX;
    private boolean mDeclined;

    public AbstractSwipeRefreshLayout(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public AbstractSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean callSuper;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = event.getX();
                mDeclined = false;
                callSuper = super.onInterceptTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                final float eventX = event.getX();
                // The distance is measured from the down point, because mPrevX is set only on
                // ACTION_DOWN. With a slop of 8, a down at x=100 followed by a move to 110 is
                // declined.
                float xDiff = Math.abs(eventX - mPrevX);

                if (mDeclined || xDiff > mTouchSlop) {
                    mDeclined = true;
                    return false;
                }
            // A move that stays within the slop falls through to here for the normal check.
            default:
                callSuper = super.onInterceptTouchEvent(event);
        }

        return callSuper;
    }
}
