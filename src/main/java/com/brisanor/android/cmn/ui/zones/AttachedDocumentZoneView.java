/*
 * Zone view for an attached document: touches go straight to the inherited gesture detector, whose
 * listener passes a confirmed single tap to an OnAttachedDocumentListener, with the zone's data
 * cast to AttachedDocumentVO. The zone looks up its normal and double icon drawables by resource
 * name and pins the icon to the bottom-right corner of the area it is given.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public class AttachedDocumentZoneView extends ZoneView {

    public static interface OnAttachedDocumentListener extends OnInteractiveViewListener {
        public void onSelected(AttachedDocumentVO attachedDocumentVO);
    }

    class AttachedDocumentGestureListener extends InteractiveViewGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Listeners of any other OnInteractiveViewListener kind are ignored, but the tap is
            // still reported as consumed.
            if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnAttachedDocumentListener)) {
                ((OnAttachedDocumentListener) onInteractiveViewtListener).onSelected((AttachedDocumentVO) getData());
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) { //MUST be implemented because, otherwise, all other events will never be fired!
            return true;
        }

    }

    public AttachedDocumentZoneView(Context context) {
        super(context);
    }

    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new AttachedDocumentGestureListener();
    }

    @Override
    protected int getDoubleIconResources() {
        return ResourcesUtil.getResId(getContext(), "attached_document_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected int getNormalIconResources() {
        return ResourcesUtil.getResId(getContext(), "attached_document_icon", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected void layoutIcon(int allocatedWidth, int allocatedHeight) {
        super.layoutIcon(allocatedWidth, allocatedHeight);

        if (mIconView != null) {
            // Subtracting the icon size makes the icon's right and bottom edges meet the allocated
            // area; for example, 300x200 with a 40x40 icon puts it at (260,160).
            mIconView.setX(allocatedWidth - mIconSize.x);
            mIconView.setY(allocatedHeight - mIconSize.y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is returned unchanged, so whether this view keeps the rest of a
        // gesture depends on how the listener answers the down event.
        return mGestureDetector.onTouchEvent(event);
    }
}
