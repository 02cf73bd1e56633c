package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom level from one value to another over a short time; like a Scroller, the owner
 * calls computeZoom() each frame and reads getCurrZoom().
 */
public class Zoomer {

    private Interpolator mInterpolator = new DecelerateInterpolator();
    private int mDuration;
    private boolean mFinished = true;
    private float mStartZoom;
    private float mEndZoom;
    private float mCurrZoom;
    private long mStartTime;

    public Zoomer(Context context) {
        mDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void startZoom(float from, float to) {
        mStartTime = SystemClock.elapsedRealtime();
        mStartZoom = from;
        mEndZoom = to;
        mCurrZoom = from;
        mFinished = false;
    }

    /**
     * Updates the current zoom; true while the animation runs, including the frame that ends it.
     */
    public boolean computeZoom() {
        if (mFinished) {
            return false;
        }
        long elapsed = SystemClock.elapsedRealtime() - mStartTime;
        if (elapsed >= mDuration) {
            mFinished = true;
            mCurrZoom = mEndZoom;
            return true;
        }
        float t = mInterpolator.getInterpolation(elapsed / (float) mDuration);
        mCurrZoom = mStartZoom + (mEndZoom - mStartZoom) * t;
        return true;
    }

    public float getCurrZoom() {
        return mCurrZoom;
    }
}
