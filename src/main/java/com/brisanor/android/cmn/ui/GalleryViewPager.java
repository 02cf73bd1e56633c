/*
 * Pager of a gallery zone that can push a new image scale type to all of its GalleryPage children
 * at once.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * The pager of a gallery zone; its pages are GalleryPages.
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    /**
     * Only pages attached as children at the time of the call are updated; any other kind of child
     * is skipped.
     */
    public void updateAllPages(ImageView.ScaleType scaleType) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof GalleryPage) {
                ((GalleryPage) getChildAt(i)).updateImageScaleType(scaleType);
            }
        }
    }
}
