/*
 * Shows a description string in an inflated text view and fades the whole view in or out, using
 * anim resources looked up by name in the app's package. show and hide share isAnimationRunning,
 * so neither starts while the other's fade is running, and each sets the final visibility only
 * when its animation ends. setDescription and show use the text view, so they rely on init having
 * found it and on clear not having run yet. The bottom margin is forced to zero at init and on
 * every configuration change.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.utils.ResourcesUtil;

public class LibraryDescriptionView extends RelativeLayout {

    /**
     * Set when a fade starts and cleared when it ends; show and hide do nothing while it is true.
     */
    protected boolean isAnimationRunning = false;
    protected TextView mDescriptionTextView;

    public LibraryDescriptionView(Context context) {
        super(context);
        init(null, 0);
    }

    public LibraryDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LibraryDescriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Null is stored as empty text, and show then refuses to run because it needs a non-empty
     * text.
     */
    public void setDescription(String description) {
        if(description == null) {
            mDescriptionTextView.setText("");
        } else {
            mDescriptionTextView.setText(description);
        }
    }

    public void clear() {
        if (mDescriptionTextView != null) {
            mDescriptionTextView = null;
        }
    }

    public void show() {
        // Runs only when no fade is running, the view is not already visible and there is text.
        // For example, after setDescription(null) the length is 0, so nothing animates.
        if(!isAnimationRunning && getVisibility() != VISIBLE && mDescriptionTextView.length() > 0) {
            updateLayoutMargins();
            // The animation id is resolved by name at runtime against the host app's package, not
            // through a generated constant.
            Animation animation = AnimationUtils.loadAnimation(
                getContext(),
                getResources().getIdentifier("fade_in", "anim", getContext().getPackageName())
            );
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationRunning = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility becomes VISIBLE only once the fade-in has finished.
                    setVisibility(VISIBLE);
                    // Detaches the finished animation so it no longer applies to the view.
                    setAnimation(null);
                    isAnimationRunning = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            startAnimation(animation);
        }
    }

    public void hide() {
        // A GONE view also passes this check, because GONE differs from INVISIBLE, and it ends up
        // INVISIBLE after the fade.
        if(!isAnimationRunning && getVisibility() != INVISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(
                getContext(),
                getResources().getIdentifier("fade_out", "anim", getContext().getPackageName())
            );
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationRunning = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(INVISIBLE);
                    setAnimation(null);
                    isAnimationRunning = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            startAnimation(animation);
        }
    }

    /**
     * The cast expects the parent to hand out FrameLayout.LayoutParams. Params are null while the
     * view is not yet attached, as during init. The margins are only written when the bottom
     * margin is not already zero, and the new value is used on the next layout pass.
     */
    protected void updateLayoutMargins() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int bottomMargin = 0;
        if(params != null && params.bottomMargin != bottomMargin) {
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        }
    }

    /**
     * Reads the platform's navigation bar height dimension by name, returning 0 when the platform
     * does not define it.
     */
    protected int getNavigationBarSize() {
        Resources resources = getResources();
        int resourceId =
            resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins are reapplied because a rotation or other configuration change can come with new
        // layout params.
        updateLayoutMargins();
    }

    protected void init(AttributeSet attrs, int defStyle) {
        // Inflate from XML
        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as the root, so the layout's children become this view's
        // children; the lookup below depends on this order.
        inflater.inflate(
            ResourcesUtil.getResId(this.getContext(), "library_description_layout", ResourcesUtil.Type.LAYOUT),
            this
        );

        mDescriptionTextView =
            (TextView) findViewById(ResourcesUtil.getResId(getContext(), "library_description_text_view", ResourcesUtil.Type.ID));

        updateLayoutMargins();
    }
}
