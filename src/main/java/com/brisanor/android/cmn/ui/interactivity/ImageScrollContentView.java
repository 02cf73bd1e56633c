/*
 * Content of a scroll zone. configure lays out one FIT_XY ImageView per image at its frame, each
 * tagged with its ImageVO, without loading any bitmap. computeVisibleContent, given the visible
 * part in content coordinates, decodes each image whose frame intersects it and recycles the
 * bitmap of each that does not. Until a visible part is first reported, each layout computes one
 * from the parent's size and scroll. clear recycles all bitmaps and removes the images.
 */
package com.brisanor.android.cmn.ui.interactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;

/**
 * The content of a scroll zone: its images at their frames, each decoded only while it overlaps the
 * visible part and dropped once it has left it.
 */
public class ImageScrollContentView extends FrameLayout {

    /**
     * Set once any visible part has been computed, from onLayout or from outside; clear resets it.
     */
    private boolean mVisibleContentReported;

    public ImageScrollContentView(Context context) {
        super(context);
    }

    public void configure(ScrollViewVO data) {
        // Configuring again first frees the bitmaps of the previous images.
        clear();
        if (data.images != null) {
            for (ImageVO imageVO : data.images) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The tag carries the frame and source that computeVisibleContent reads back.
                imageView.setTag(imageVO);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageVO.frameVO.width, imageVO.frameVO.height);
                lp.leftMargin = imageVO.frameVO.x;
                lp.topMargin = imageVO.frameVO.y;
                addView(imageView, lp);
            }
        }
    }

    public void clear() {
        for (int i = 0; i < getChildCount(); i++) {
            // Bitmaps are recycled before removal; every child here is an ImageView added by
            // configure.
            recycleBitmap((ImageView) getChildAt(i));
        }
        removeAllViews();
        mVisibleContentReported = false;
    }

    /**
     * @param visibleRect the visible part, in content coordinates.
     */
    public void computeVisibleContent(Rect visibleRect) {
        // From now on, layouts no longer compute the visible part themselves.
        mVisibleContentReported = true;
        for (int i = 0; i < getChildCount(); i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            ImageVO imageVO = (ImageVO) imageView.getTag();
            FrameVO frame = imageVO.frameVO;
            // For example, a visible part from 0,0 to 1000,800 and a frame at x 0, y 900, 500 by
            // 300 do not intersect, so that image's bitmap is dropped.
            boolean visible = visibleRect.intersects(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height);
            if (visible && getBitmap(imageView) == null) {
                // Decoded at full size on the calling thread. A failed decode leaves no bitmap, so
                // the next call tries again.
                imageView.setImageBitmap(BitmapFactory.decodeFile(imageVO.src));
            } else if (!visible && getBitmap(imageView) != null) {
                recycleBitmap(imageView);
            }
        }
    }

    /**
     * Until the scroll view reports a visible part, the part shown is the scroll view's own area.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mVisibleContentReported && getParent() instanceof View) {
            View parent = (View) getParent();
            Rect shown = new Rect(0, 0, parent.getWidth(), parent.getHeight());
            // The parent's area, shifted by its scroll, is the shown part in this content's
            // coordinates.
            shown.offset(parent.getScrollX(), parent.getScrollY());
            computeVisibleContent(shown);
        }
    }

    private Bitmap getBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // Anything other than a BitmapDrawable counts as having no bitmap.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private void recycleBitmap(ImageView imageView) {
        Bitmap bitmap = getBitmap(imageView);
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        imageView.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
