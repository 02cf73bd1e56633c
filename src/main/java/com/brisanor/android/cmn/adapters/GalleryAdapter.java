/*
 * Builds one GalleryPage per image for a ViewPager, configuring each with its image, the gallery's
 * shared frame and the scale type last passed to setItemScaleType. Live pages are tracked in
 * mPages: instantiateItem adds to it, destroyItem removes and clears its page, and clear() clears
 * every page still tracked and empties the list.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.ui.GalleryPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a GalleryPage for each image of a gallery, shown in the gallery's frame with the current
 * scale type.
 */
public class GalleryAdapter extends PagerAdapter {

    protected Context mContext;
    private final FrameVO mFrameVO;
    private final ArrayList<ImageVO> mImages;
    private ImageView.ScaleType mScaleType;
    private final List<GalleryPage> mPages = new ArrayList<GalleryPage>();

    public GalleryAdapter(Context context, FrameVO frameVO, ArrayList<ImageVO> images) {
        mContext = context;
        mFrameVO = frameVO;
        mImages = images;
    }

    /**
     * Overridable factory so a subclass can supply its own GalleryPage type; instantiateItem calls
     * it for every position.
     */
    protected GalleryPage instantiatePage() {
        return new GalleryPage(mContext);
    }

    public void setItemScaleType(ImageView.ScaleType scaleType) {
        // Only pages built after this call get the new scale type; pages already in mPages keep
        // theirs.
        mScaleType = scaleType;
    }

    public String getDescriptionFromPosition(int position) {
        return mImages.get(position).caption;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GalleryPage page = instantiatePage();
        page.configure(mImages.get(position), mFrameVO);
        // mScaleType stays null until setItemScaleType is called, and that null is passed on as
        // is.
        page.updateImageScaleType(mScaleType);
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPages.add(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        GalleryPage page = (GalleryPage) object;
        mPages.remove(page);
        page.clear();
        container.removeView(page);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    public void clear() {
        for (GalleryPage page : mPages) {
            page.clear();
        }
        mPages.clear();
    }
}
