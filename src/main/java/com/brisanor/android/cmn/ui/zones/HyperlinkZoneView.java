/*
 * Zone view for a hyperlink: every touch event goes to the inherited gestureDetectorOnTouchEvent
 * and is consumed, and a confirmed single tap passes the zone's data, cast to HyperLinkVO, to an
 * OnHyperLinkListener. Its icon uses hyperlink drawables looked up by name and is moved to the
 * right edge of its area, keeping the vertical position the superclass gave it.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public class HyperlinkZoneView extends ZoneView {

    public static interface OnHyperLinkListener extends OnInteractiveViewListener {
        public void onSelected(HyperLinkVO hyperLinkVO);
    }

    class HyperLinkGestureListener extends InteractiveViewGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Listeners of other kinds are ignored, though the tap is still consumed.
            if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnHyperLinkListener)) {
                ((OnHyperLinkListener) onInteractiveViewtListener).onSelected((HyperLinkVO) getData());
            }

            return true; //need to figure out a way to implement an onSingleTapUp which returns false
        }

    }

    public HyperlinkZoneView(Context context) {
        super(context);
    }

    @Override
    protected int getDoubleIconResources() {
        return ResourcesUtil.getResId(getContext(), "hyperlink_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected int getNormalIconResources() {
        return ResourcesUtil.getResId(getContext(), "hyperlink_icon", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected void layoutIcon(int allocatedWidth, int allocatedHeight) {
        super.layoutIcon(allocatedWidth, allocatedHeight);

        if (mIconView != null) {
            // Only x is moved: with width 300 and a 40-wide icon, it sits at x=260.
            mIconView.setX(allocatedWidth - mIconSize.x);
        }
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new HyperLinkGestureListener();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the whole gesture, whatever the detector reports.
        gestureDetectorOnTouchEvent(event);
        return true;
    }
}
