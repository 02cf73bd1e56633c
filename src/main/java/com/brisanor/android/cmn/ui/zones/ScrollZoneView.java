/*
 * Shows a scrollable image area inside a zone. configure builds or reuses one ImageScrollView as
 * child 0, sizes it from the ScrollViewVO frame width and height, and passes it the data and
 * scroll direction. A flag set by addScrollView and cleared by onLayout makes the child get laid
 * out once after each configure. The icon is chosen by scroll axis and placed bottom-right. A
 * confirmed single tap reports the data only to a listener that implements
 * OnScrollViewElementListener.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.models.interactivity.ImageScrollView;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public class ScrollZoneView extends ZoneView {

    /**
     * Receives the zone's ScrollViewVO on a confirmed single tap; a plain
     * OnInteractiveViewListener gets no call.
     */
    public interface OnScrollViewElementListener extends OnInteractiveViewListener {
        void onSelected(ScrollViewVO vo);
    }

    protected ImageScrollView mImageScrollView;

    public ScrollZoneView(Context context) {
        super(context);
    }

    @Override
    public void configure(IEntry data, FrameVO frameVO) {
        super.configure(data, frameVO);
        // Called after super.configure; addScrollView reads getData() and casts it to
        // ScrollViewVO.
        addScrollView();

    }

    @Override
    public void clear() {
        super.clear();
        if (mImageScrollView != null) {
            // The child is kept rather than removed, so a later configure reuses it and only
            // replaces its layout params.
            mImageScrollView.clear();
            mImageScrollView.setOnTouchListener(null);
        }
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new InteractiveScrollViewGestureListener();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mImageScrollView != null){
            // The child gets the same specs as this view, so it is measured against the zone's own
            // constraints.
            mImageScrollView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    private boolean mNeedLayoutScrollView;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        // Only the first layout pass after addScrollView places the child; later passes skip it
        // and leave it at the 0,0 to w,h bounds set then.
        if (mNeedLayoutScrollView){
            layoutImageScrollView(w, h);
            mNeedLayoutScrollView = false;
        }
    }

    protected void layoutImageScrollView(int w, int h) {
        if (mImageScrollView != null) {
            mImageScrollView.layout(0, 0, w, h);
        }
    }

    protected void addScrollView() {
        ScrollViewVO vo = (ScrollViewVO)getData();
        // Width and height come from the data's frame, so getData() must be a ScrollViewVO or the
        // cast throws ClassCastException.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(vo.frameVO.width, vo.frameVO.height);
        if (mImageScrollView == null){
            mImageScrollView = new ImageScrollView(getContext());
            // Index 0 puts the scroll view beneath any other children of the zone.
            addView(mImageScrollView, 0, lp);
        } else{
           mImageScrollView.setLayoutParams(lp);
        }
        mImageScrollView.configure(getData());
        mImageScrollView.setScrollDirection(getScrollDirection());
        // The flag plus requestLayout makes the next onLayout place the child at the zone's full
        // size.
        mNeedLayoutScrollView = true;
        requestLayout();

    }

    // bit flags: 1 = horizontal, 2 = vertical
    protected int getScrollDirection(){
        // With both flags true the result is HORIZONTAL | VERTICAL; with neither it stays
        // SCROLL_DIRECTION_NONE.
        ScrollViewVO vo = (ScrollViewVO) getData();
        int scrollDir = ImageScrollView.SCROLL_DIRECTION_NONE;
        if (vo.scrollsHorizontally) scrollDir |= ImageScrollView.SCROLL_DIRECTION_HORIZONTAL;
        if (vo.scrollsVertically) scrollDir |= ImageScrollView.SCROLL_DIRECTION_VERTICAL;
        return scrollDir;
    }

    @Override
    protected int getDoubleIconResources() {
        // Horizontal is tested first, so a view that scrolls both ways gets the horizontal icon
        // and one that scrolls neither way gets the generic swipe icon.
        return ((ScrollViewVO) getData()).scrollsHorizontally ? ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon_double", ResourcesUtil.Type.DRAWABLE) :
                (((ScrollViewVO) getData()).scrollsVertically ? ResourcesUtil.getResId(getContext(), "swipe_vertical_icon_double", ResourcesUtil.Type.DRAWABLE) :
                        ResourcesUtil.getResId(getContext(), "swipe_icon_double", ResourcesUtil.Type.DRAWABLE));
    }

    @Override
    protected int getNormalIconResources() {
        return ((ScrollViewVO) getData()).scrollsHorizontally ? ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon", ResourcesUtil.Type.DRAWABLE) :
                (((ScrollViewVO) getData()).scrollsVertically ? ResourcesUtil.getResId(getContext(), "swipe_vertical_icon", ResourcesUtil.Type.DRAWABLE) :
                        ResourcesUtil.getResId(getContext(), "swipe_icon", ResourcesUtil.Type.DRAWABLE));
    }

    @Override
    protected void layoutIcon(int w, int h) {
        super.layoutIcon(w, h);
        if (mIconView != null) {
            // Puts the icon in the bottom-right corner, e.g. w=300 with a 40-pixel icon gives
            // x=260.
            mIconView.setX(w - mIconSize.x);
            mIconView.setY( h - mIconSize.y);
        }
    }

    class InteractiveScrollViewGestureListener extends InteractiveViewGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only a listener implementing OnScrollViewElementListener is told; the tap returns
            // false either way.
            if (onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnScrollViewElementListener){
                ((OnScrollViewElementListener)onInteractiveViewtListener).onSelected((ScrollViewVO) getData());
            }
            return false;
        }
    }


}
