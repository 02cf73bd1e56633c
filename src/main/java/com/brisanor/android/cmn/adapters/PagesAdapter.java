/*
 * Feeds a ViewPager from the list of PageVOs, building a fresh PageView per position. Every
 * instantiated view is kept in mPageViews until the pager destroys it, so clear() can reach the
 * views still attached.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.ui.PageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a PageView for each page of the publication; a page view is cleared when the pager drops
 * it, and all live ones on clear().
 */
public class PagesAdapter extends PagerAdapter {

    private final Context mContext;
    private final List<PageVO> mPages;
    private final List<PageView> mPageViews = new ArrayList<PageView>();

    public PagesAdapter(Context context, List<PageVO> pages) {
        mContext = context;
        mPages = pages;
    }

    /**
     * Returns the PageVO at the position typed as Object; an out-of-range position throws
     * IndexOutOfBoundsException from the list.
     */
    public Object getDataFromPosition(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageView pageView = new PageView(mContext);
        pageView.configure(mPages.get(position));
        container.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPageViews.add(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageView pageView = (PageView) object;
        // The view leaves the tracked list before it is cleared and detached, so a later clear()
        // won't clear it a second time.
        mPageViews.remove(pageView);
        pageView.clear();
        container.removeView(pageView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the view itself, so identity comparison is
        // enough.
        return view == object;
    }

    public void clear() {
        for (PageView pageView : mPageViews) {
            pageView.clear();
        }
        mPageViews.clear();
    }
}
