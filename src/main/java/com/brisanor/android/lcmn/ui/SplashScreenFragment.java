/*
 * Shows a splash image and removes it only after both the start-up signal and a 1000 ms delay have
 * happened, in either order. startUpCompleted and the delayed Runnable each set their own flag and
 * call remove if the other flag is already set. remove takes out whichever fragment sits in
 * android.R.id.content and then lets a library host activity build its main UI.
 */
package com.brisanor.android.lcmn.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisanor.android.lcmn.AbstractLibraryActivity;
import com.brisanor.android.lcmn.R;

/**
 * Fragment to show splash screen. It is removed once start-up has completed and the
 * removal delay has expired.
 *
 */

public class SplashScreenFragment extends Fragment {

    /**
     * Delay in milliseconds before the splash may be removed, as passed to postDelayed.
     */
    private static final int REMOVE_DELAY = 1000;

    private boolean isStartUpCompleted = false;
    private boolean isRemoveDelayExpired = false;

    private ImageView mImageVIew;

    public void startUpCompleted() {
        isStartUpCompleted = true;

        if (isRemoveDelayExpired) {
            remove();
        }
    }

    public void remove() {

        // Removes the fragment found in the content container, not necessarily this instance.
        // commitAllowingStateLoss lets the removal happen even after state is saved. Nothing
        // happens when the fragment is detached.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content))
                    .commitAllowingStateLoss();

            if (getActivity() instanceof AbstractLibraryActivity) {
                ((AbstractLibraryActivity) getActivity()).startupUI();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawable is reloaded so the image matches the new configuration's resources, such as
        // another orientation.
        updateImageView();
    }

    protected void updateImageView() {

        if (getActivity() != null) {
            if (mImageVIew != null) {
                mImageVIew.setImageDrawable(getResources().getDrawable(R.drawable.splash_screen));
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.splash_screen_layout, container, false);

        mImageVIew = (ImageView) view.findViewById(R.id.splash_screen_image_view);

        updateImageView();

        // A new Handler is created and the delay is posted on each onCreateView. The Runnable
        // checks isStartUpCompleted so that removal waits for both events.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isRemoveDelayExpired = true;
                if (isStartUpCompleted) {
                    remove();
                }
            }
        }, REMOVE_DELAY);

        return view;
    }
}
