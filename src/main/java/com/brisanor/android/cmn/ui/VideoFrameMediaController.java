package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.widget.MediaController;

/**
 * MediaController of a full-screen video. In full screen it tells its listener when it shows and
 * hides, so the screen's bars can follow it.
 */
public class VideoFrameMediaController extends MediaController {

    public interface OnVideoFrameMediaControllerListener {
        public void onShow();
        public void onHide();
    }

    private OnVideoFrameMediaControllerListener mListener;
    /**
     * While false, the listener is never told of a show or a hide.
     */
    private boolean mFullScreen;

    public VideoFrameMediaController(Context context) {
        super(context);
    }

    public void setOnvideoFrameMediaControllerListener(OnVideoFrameMediaControllerListener listener) {
        mListener = listener;
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    /**
     * show() comes here too; the listener hears only the change from hidden to shown.
     */
    @Override
    public void show(int timeout) {
        // The state is read before and after super, so repeated show calls on visible controls
        // fire onShow only once.
        boolean wasShowing = isShowing();
        super.show(timeout);
        if (!wasShowing && isShowing() && mFullScreen && mListener != null) {
            mListener.onShow();
        }
    }

    /**
     * Also called when the show timeout runs out.
     */
    @Override
    public void hide() {
        // Hiding controls that are already hidden fires no onHide.
        boolean wasShowing = isShowing();
        super.hide();
        if (wasShowing && !isShowing() && mFullScreen && mListener != null) {
            mListener.onHide();
        }
    }
}
