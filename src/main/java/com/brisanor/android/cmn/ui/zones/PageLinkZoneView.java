/*
 * Marks a zone that links to a page. It draws a page-link icon at the right edge and, on a
 * confirmed single tap, passes its PageLinkVO to the host listener when that listener implements
 * OnPageLinkListener. onTouchEvent feeds every event to the gesture detector and always claims it.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public class PageLinkZoneView extends ZoneView {
	public PageLinkZoneView(Context context) {
			super(context);
	}
  
	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new PageLinkGestureListener();
	}
	
	@Override
	protected int getDoubleIconResources() {
		return ResourcesUtil.getResId(getContext(), "pagelink_icon_double", ResourcesUtil.Type.DRAWABLE);
	}

	@Override
	protected int getNormalIconResources() {
		return ResourcesUtil.getResId(getContext(), "pagelink_icon", ResourcesUtil.Type.DRAWABLE);
	}

	@Override
	protected void layoutIcon(int width, int height) {
		super.layoutIcon(width, height);
		
		if (mIconView != null) {
			// Only the horizontal position changes, moving the icon to the right edge; the
			// vertical position stays where the base layout put it.
			mIconView.setX(width - mIconSize.x);
		}
	}
	
	public interface OnPageLinkListener extends OnInteractiveViewListener {
		public void onPageLinkSelected(PageLinkVO data);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetectorOnTouchEvent(event);
		// Returning true for every event, including the first down, keeps the rest of the gesture
		// coming to this view, so the detector can confirm the tap.
		return true;
	}
	
	class PageLinkGestureListener extends InteractiveViewGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Hosts that do not implement OnPageLinkListener get nothing, yet the tap is still
			// consumed.
			if (onInteractiveViewtListener != null && (onInteractiveViewtListener instanceof OnPageLinkListener) ) {
		    	((OnPageLinkListener)onInteractiveViewtListener).onPageLinkSelected((PageLinkVO) getData());
		    } 
			return true;
		}
		
	}	
}
