/*
 * Lifts a child view out of its parent into this overlay FrameLayout, animates it to fill the
 * overlay, then animates it back and returns it to the same parent, index and layout params.
 * zoomIn records a Zoomer with the view's parent, index, params and its rect in this layout's
 * coordinates, moves the view here and runs four int animators for left, top, width and height;
 * zoomOut runs the reverse from the view's current bounds. Animator start and end callbacks keep
 * the shared state: the current Zoomer, the running set, the in-progress flag, the overlay's
 * visibility and an orientation lock. A configuration change while zoomed is handled on the next
 * global layout by measuring the view's old slot again. The context must be an Activity, and the
 * zoomed view must implement IZoom.
 */
package com.brisanor.android.cmn.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class ZoomManager extends FrameLayout
	implements ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * Duration for every zoom animator, read in init from the platform's long animation time.
	 */
	private int ANIMATION_DURATION;
	
	/**
	 * Passed as zoomType to the IZoom callbacks so the view knows which direction is running.
	 */
	public static final int ZOOM_IN = 1;
	public static final int ZOOM_OUT = 2;
	
	//有无进行中
	private boolean mZoomInProgress;
	
	/**
	 * Non-null from the start of a zoom-in animation until putOriginal returns the view, so it
	 * stays set during a zoom-out; isZoomed and getZoomView read it.
	 */
	private Zoomer mCurrentZoomer;
	
	/**
	 * The set whose start callback last ran, cleared when it ends; zoomIn and zoomOut cancel it
	 * first, and onGlobalLayout waits until it is null.
	 */
	private Animator mAnimatorSet;
	
	/**
	 * Set by onConfigurationChanged while a view is zoomed and consumed by onGlobalLayout, which
	 * refits the view.
	 */
	protected boolean mChangeOrientation = false;
	
	public boolean isZoomInProgress() {
		return mZoomInProgress;
	}
	
	/**
	 * mCurrentZoomer is null when nothing is zoomed, so call this only after isZoomed returns
	 * true, as clear, onPause and onResume do.
	 */
	public IZoom getZoomView() {
		return (IZoom)mCurrentZoomer.view;
	}
	
	/**
	 * Stays true during the zoom-out animation, until the view has been put back.
	 */
	public boolean isZoomed() {
		return mCurrentZoomer != null;
	}
	
	public ZoomManager(Context context) {
		super(context);
		init(null, 0);
	}

	public ZoomManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public ZoomManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	
	/**
	 * Skips the zoom-out animation: the view goes straight back to its parent and the overlay is
	 * hidden.
	 */
	public void clear() {
		if (isZoomed()) {
			zoomOutAnimationEnd(getZoomView());
		}
	}
	
	@Override
	public void onGlobalLayout() {
		// Acts only after a configuration change, with a view zoomed and no animation running, so
		// the zoom-out target can be taken again in the new layout.
		if (mCurrentZoomer != null &&
				mAnimatorSet == null &&
					mChangeOrientation) {
			mChangeOrientation = false;
			View view = mCurrentZoomer.view;
			ViewGroup parent = mCurrentZoomer.parent;
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// The zoomed view's current position, kept to restore it once the view is back in this
			// overlay.
			Rect r = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			removeView(view);
			// The view briefly returns to its original slot and is laid out at its old bounds, so
			// getViewGlobalRect can read where that slot now is; the result replaces startBounds,
			// the zoom-out target.
			parent.addView(view, mCurrentZoomer.originalLayoutIndex, mCurrentZoomer.originalLayoutParams);
			view.layout(
					mCurrentZoomer.originalBounds.left,
					mCurrentZoomer.originalBounds.top,
					mCurrentZoomer.originalBounds.right,
					mCurrentZoomer.originalBounds.bottom);
			getViewGlobalRect(view, mCurrentZoomer.startBounds);
			parent.removeView(view);
			
			// The zoomed params are reused but sized to the overlay's new measured size, so the
			// view keeps filling it; lp was read before re-adding the view to its parent gave it
			// the original params.
			lp.width = getMeasuredWidth();
			lp.height = getMeasuredHeight();
			view.setLeft(r.left);
			view.setTop(r.top);
			addView(view, lp);
		}
	}
	
	public void zoomIn(final IZoom zoomView) {
		// Cancelling a running set fires its end callback: a zoom-in ends as usual, and a zoom-out
		// puts the view back in its parent before the new zoomer is taken from there.
		if (mAnimatorSet != null) {
			mAnimatorSet.cancel();
		}
		
		final View view = (View)zoomView;
		
		// createZoomer must run while the view is still in its parent, since it reads the parent,
		// index and on-screen rect from there.
		final Zoomer zoomer = createZoomer(view);
		zoomer.parent.removeView(view);
		addView(view);
		
		// Sizes and places the view at its start rect before the first frame, so it does not
		// appear to move when it changes parents.
		initialViewProperties(view, zoomer);
		
		// The interpolator set here applies to all four child animators, so their values and the
		// reported fraction follow one decelerating curve.
		final AnimatorSet set = new AnimatorSet();
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                	// The Zoomer is attached to the view and made current only here, when the set
                	// starts.
                	zoomInAnimationStart(set, zoomView, zoomer);	
                }

                @Override public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
            		zoomInAnimationEnd(zoomView);
                }

                @Override public void onAnimationCancel(Animator animation) {}
            });
		
		set.playTogether(initialZoomInAnimators(view, zoomer));
		
		set.start();
	}
	
	protected Zoomer createZoomer(View view) {
		Rect startBounds = new Rect();
		
		getViewGlobalRect(view, startBounds);
		
		Zoomer zoomer = new Zoomer();
		// The view's own layout params are kept, not a copy, so its margins, gravity, weight or
		// rules come back with it. They stay untouched meanwhile: the zoomed view gets new ones.
		zoomer.originalLayoutParams = view.getLayoutParams();
		// Bounds in the parent's coordinates, used by onGlobalLayout to lay the view out in its
		// old slot again.
		zoomer.originalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		zoomer.view = view;
		zoomer.parent = (ViewGroup)view.getParent();
		zoomer.originalLayoutIndex = zoomer.parent.indexOfChild(view);
		// Relative to this overlay: the zoom-in starts from this rect and the zoom-out ends at it.
		zoomer.startBounds = startBounds;
		
		return zoomer;
	}

	/**
	 * Copies only width and height.
	 */
	protected ViewGroup.LayoutParams copyLayoutParams(ViewGroup.LayoutParams p) {
		return new ViewGroup.LayoutParams(p);
	}
	
	/**
	 * The cast selects the constructor taking a plain ViewGroup.LayoutParams, which takes width
	 * and height; gravity is then copied by hand.
	 */
	protected FrameLayout.LayoutParams copyLayoutParams(FrameLayout.LayoutParams p) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((ViewGroup.LayoutParams)p);
		lp.gravity = p.gravity;
		return lp;
	}

	/**
	 * NO_GRAVITY params sized to the start rect; the position comes from setLeft and setTop, which
	 * this layout's onLayout keeps.
	 */
	protected void initialViewProperties(View view, final Zoomer zoomer) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				zoomer.startBounds.width(),
				zoomer.startBounds.height(),
				Gravity.NO_GRAVITY);
		view.setLayoutParams(lp);
		view.setLeft(zoomer.startBounds.left);
		view.setTop(zoomer.startBounds.top);
		
		// Lets onGlobalLayout react to a configuration change while zoomed; putOriginal removes
		// the listener again.
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Targets the whole overlay: left and top go to 0, the size to this layout's measured size.
	 * Example: start rect (120,180)-(170,220) in a 1080x1920 overlay animates left 120 to 0, top
	 * 180 to 0, width 50 to 1080 and height 40 to 1920.
	 */
	protected Animator[] initialZoomInAnimators(final View view, final Zoomer zoomer) {
		int targetLeft = 0;
		int targetTop = 0;
		int targetWidth = getMeasuredWidth();
		int targetHeight = getMeasuredHeight();
		
	    ValueAnimator valueAnimatorLeft = ValueAnimator.ofInt(zoomer.startBounds.left, targetLeft);
	    valueAnimatorLeft.setDuration(ANIMATION_DURATION);
	    valueAnimatorLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            view.setLeft(value);
	            // Only the left animator reports progress, once per frame, with the set's
	            // interpolated fraction.
	            if (view instanceof IZoom) {
	            	((IZoom)view).onZoomProgress(ZoomManager.ZOOM_IN, animation.getAnimatedFraction());
	            }
                // Each update asks for a layout; measuring picks up the changed width and height,
                // and onLayout keeps the left and top just set.
                requestLayout();
	        }
	     });
	    ValueAnimator valueAnimatorTop = ValueAnimator.ofInt(zoomer.startBounds.top, targetTop);
	    valueAnimatorTop.setDuration(ANIMATION_DURATION);
	    valueAnimatorTop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            view.setTop(value);
	            requestLayout();
	        }
	     });
	    ValueAnimator valueAnimatorW = ValueAnimator.ofInt(zoomer.startBounds.width(), targetWidth);
	    valueAnimatorW.setDuration(ANIMATION_DURATION);
	    valueAnimatorW.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            // The params object is changed in place; the requestLayout that follows is what
	            // applies it.
	            view.getLayoutParams().width = value;
	            requestLayout();
	        }
	     });
	    ValueAnimator valueAnimatorH = ValueAnimator.ofInt(zoomer.startBounds.height(), targetHeight);
	    valueAnimatorH.setDuration(ANIMATION_DURATION);
	    valueAnimatorH.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            view.getLayoutParams().height = value;
	            requestLayout();
	        }
	     });
	    
	    Animator[] items = {valueAnimatorLeft, valueAnimatorTop,
	    					valueAnimatorW, valueAnimatorH};
	    return items;
	}

	/**
	 * Reverses a zoom from wherever the view is now, including the middle of a cancelled zoom-in.
	 */
	public void zoomOut(final IZoom zoomView) {
		if (mAnimatorSet != null) {
			mAnimatorSet.cancel();
		}
		
		// A zoom-out that was cancelled above has already put the view back.
		if (zoomView.getZoomer() == null) {
			return;
		}
		
		final View view = (View)zoomView;
		final Zoomer zoomer = zoomView.getZoomer();
		final AnimatorSet set = new AnimatorSet();
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                	zoomOutAnimationStart(set, zoomView);	
                }

                @Override public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                	zoomOutAnimationEnd(zoomView);
                }

                @Override public void onAnimationCancel(Animator animation) {}
            });
		
		set.playTogether(initialZoomOutAnimators(view, zoomer));
		
		set.start();
	}

	/**
	 * Starts from the view's current frame, not from the overlay size, so a zoom-out after a
	 * cancelled zoom-in does not jump; it ends at startBounds, which onGlobalLayout may have
	 * refreshed after a rotation.
	 */
	protected Animator[] initialZoomOutAnimators(final View view, final Zoomer zoomer) {
		int startLeft = view.getLeft();
		int startTop = view.getTop();
		int startWidth = view.getRight() - startLeft;
		int startHeight = view.getBottom() - startTop;
		
	    ValueAnimator valueAnimatorLeft = ValueAnimator.ofInt(startLeft, zoomer.startBounds.left);
	    valueAnimatorLeft.setDuration(ANIMATION_DURATION);
	    valueAnimatorLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            view.setLeft(value);
	            requestLayout();
	            if (view instanceof IZoom) {
	            	((IZoom)view).onZoomProgress(ZoomManager.ZOOM_OUT, animation.getAnimatedFraction());
	            }
	        }
	     });
	    ValueAnimator valueAnimatorTop = ValueAnimator.ofInt(startTop, zoomer.startBounds.top);
	    valueAnimatorTop.setDuration(ANIMATION_DURATION);
	    valueAnimatorTop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            view.setTop(value);
	            requestLayout();
	        }
	     });
	    ValueAnimator valueAnimatorW = ValueAnimator.ofInt(startWidth, zoomer.startBounds.width());
	    valueAnimatorW.setDuration(ANIMATION_DURATION);
	    valueAnimatorW.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            view.getLayoutParams().width = value;
	            requestLayout();
	        }
	     });
	    ValueAnimator valueAnimatorH = ValueAnimator.ofInt(startHeight, zoomer.startBounds.height());
	    valueAnimatorH.setDuration(ANIMATION_DURATION);
	    valueAnimatorH.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            Integer value = (Integer) animation.getAnimatedValue();
	            view.getLayoutParams().height = value;
	            requestLayout();
	        }
	     });
	    
	    Animator[] items = {valueAnimatorLeft, valueAnimatorTop,
	    					valueAnimatorW, valueAnimatorH};
	    return items;
	}
	
	/**
	 * Lifecycle calls reach the view only while it is zoomed.
	 */
	public void onPause() {
		if (isZoomed()) {
			getZoomView().onPause();
		}
	}
	
	public void onResume() {
		if (isZoomed()) {
			getZoomView().onResume();
		}
	}
	
	protected void init(AttributeSet attrs, int defStyle) {
		// The overlay stays invisible until a zoom-in starts.
		ANIMATION_DURATION = getResources().getInteger(android.R.integer.config_longAnimTime);
		setVisibility(INVISIBLE);
	}

	/**
	 * Runs from the set's start callback; the orientation is locked for the length of the
	 * animation, and the overlay is shown only now.
	 */
	protected void zoomInAnimationStart(AnimatorSet set, IZoom zoomView, Zoomer zoomer) {
		mZoomInProgress = true;
		
		zoomView.onZoomStart(ZOOM_IN);
		
		zoomView.setZoomer(zoomer);
		mCurrentZoomer = zoomer;
		
		mAnimatorSet = set;
		
		disallowScreenOrientation();
		
		setVisibility(VISIBLE);
	}

	/**
	 * Clearing mAnimatorSet lets onGlobalLayout act again, and the orientation lock is released
	 * while the view rests zoomed.
	 */
	protected void zoomInAnimationEnd(IZoom zoomView) {
		mZoomInProgress = false;
		mAnimatorSet = null;
		zoomView.onZoomEnd(ZOOM_IN);
		
		allowScreenOrientation();
	}

	/**
	 * mCurrentZoomer stays set during the zoom-out; putOriginal clears it.
	 */
	protected void zoomOutAnimationStart(AnimatorSet set, IZoom zoomView) {
		mZoomInProgress = true;

		disallowScreenOrientation();
		
		zoomView.onZoomStart(ZOOM_OUT);
		
		mAnimatorSet = set;
	}

	protected void zoomOutAnimationEnd(IZoom zoomView) {
		mZoomInProgress = false;
		
		// All listeners are removed and the set is cancelled before it is dropped, so a set that
		// is still running can neither call this method a second time nor move the view once it
		// is back in its parent. This matters for clear(), which calls it directly.
		if (mAnimatorSet != null) {
			mAnimatorSet.removeAllListeners();
			mAnimatorSet.cancel();
			mAnimatorSet = null;
		}
		
		putOriginal(zoomView);
		
		setVisibility(INVISIBLE);
	}

	@SuppressLint("NewApi")
	protected void putOriginal(IZoom zoomView) {
		Zoomer zoomer = zoomView.getZoomer();
		View view = (View)zoomView;
		ViewTreeObserver vto = view.getViewTreeObserver();
		// A dead observer can't be used, and the removal method renamed at Jelly Bean is picked by
		// API level.
		if (vto.isAlive()) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        vto.removeOnGlobalLayoutListener(this);
		    } else {
		        vto.removeGlobalOnLayoutListener(this);
		    }
		}
		removeView(view);
		// Setting the params first makes addView with only an index keep them, so the parent gets
		// back the original params object.
		view.setLayoutParams(zoomer.originalLayoutParams);
		zoomer.parent.addView(view, zoomer.originalLayoutIndex);
		
		zoomView.setZoomer(null);
		mCurrentZoomer = null;
		
		// Drops the touch listener on the view the IZoom names as its touch delegate.
		if (zoomView.getToucDelegate() != null) {
			zoomView.getToucDelegate().setOnTouchListener(null);
		}
		
		zoomView.onZoomEnd(ZOOM_OUT);
		
		allowScreenOrientation();
	}
	
	/**
	 * Places each visible child at its own left and top with its measured size instead of by
	 * gravity, so the positions set by the animators and onGlobalLayout hold across layout passes.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int width = child.getMeasuredWidth();
				int height = child.getMeasuredHeight();
				int childLeft = child.getLeft();
				int childTop = child.getTop();
				child.layout(childLeft, childTop, childLeft + width, childTop + height);
			}
		}
	}
	
	/**
	 * A rotation can arrive while the view rests zoomed, since the orientation is locked only
	 * during animations; the refit waits for onGlobalLayout, once the new layout exists.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (mCurrentZoomer != null) {
			mChangeOrientation = true;
		}
	}
	
	/**
	 * Computes v's rect relative to this overlay, through every ancestor's transform and scroll. A
	 * view with zero width or height leaves r unchanged. Example: a 50x40 view at (20,30) in a
	 * parent at (100,200) in the window, with no scroll or transform and this overlay at window
	 * (0,50), gives (120,180,170,220).
	 */
	protected void getViewGlobalRect(View v, Rect r) {
		int width  = v.getRight() - v.getLeft();
		int height = v.getBottom() - v.getTop();
	
		if (width > 0 && height > 0) {
			r.set(0, 0, width, height);
	
			ViewParent parent = v.getParent();
	
			if ((parent != null) && (parent instanceof View)) {
				RectF mr = new RectF();
	
				mr.set(r);
	
				getChildRect(v, (View) parent, mr);
				// The window rect is taken relative to this layout, which places the zoomed view
				// and need not sit at the window's origin.
				int[] origin = new int[2];
				getLocationInWindow(origin);
				mr.offset(-origin[0], -origin[1]);
	
				// Adding 0.5 before truncating rounds each non-negative edge to the nearest pixel.
				r.set(
					(int)(mr.left + 0.5f),
					(int)(mr.top + 0.5f),
					(int)(mr.right + 0.5f),
					(int)(mr.bottom + 0.5f));
			}
		}
	}
	
	/**
	 * Maps mr from child's local space into parent's: first through child's matrix, then by its
	 * left and top minus the parent's scroll. It recurses while the parent has a View parent, so
	 * mr ends in the coordinates of the hierarchy's top view.
	 */
	protected void getChildRect(View child, View parent, RectF mr) {
		Matrix m = child.getMatrix();
		
		m.mapRect(mr);
		
		int dx = child.getLeft() - parent.getScrollX();
		int dy = child.getTop() - parent.getScrollY();
			
		mr.offset(dx, dy);
		
		if (parent.getParent() != null && parent.getParent() instanceof View) {
			getChildRect(parent, (View) parent.getParent(), mr);
		}
	}
	
	//画面を許可する
	private void allowScreenOrientation() {
		((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	//継承画面の向きのロック
	private void disallowScreenOrientation() {
		//ロック
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/**
	 * Implemented by a View that can be zoomed; zoomIn and zoomOut cast it to View. It stores its
	 * own Zoomer, which zoomOut reads to find where the view goes back.
	 */
	public interface IZoom {
		
		void setZoomer(Zoomer zoomer);
		Zoomer getZoomer();
		void onZoomStart(int zoomType);
		void onZoomEnd(int zoomType);
		void onZoomProgress(int zoomType, float zoomRatio);
		/**
		 * The view whose touch listener is cleared when the zoom-out ends; may be null.
		 */
		View getToucDelegate();
		
		/**
		 * Forwarded from ZoomManager.onPause and onResume only while the view is zoomed.
		 */
		void onPause();
		void onResume();
		
	}
	
	/**
	 * This holds what is needed to put a zoomed view back into its original parent, at the same
	 * index and with the same layout params. startBounds is the view's on-screen rect in this
	 * layout's coordinates, used as the zoom-out target.
	 */
	public static class Zoomer {
		
		/**
		 * The view's own params object, restored on zoom-out.
		 */
		public ViewGroup.LayoutParams originalLayoutParams;
		public Rect originalBounds;
		
		public Rect startBounds;
		
		public ViewGroup parent;
		
		public View view;
		
		/**
		 * Index in the parent at zoom-in time, reused on the way back and during a refit after
		 * rotation.
		 */
		public int originalLayoutIndex;
		
		/**
		 * Drops the view and rect references; originalLayoutParams and originalLayoutIndex keep
		 * their values.
		 */
		public void clear() {
			originalBounds = null;
			startBounds = null;
			parent = null;
			view = null;
		}
		
	}
}
