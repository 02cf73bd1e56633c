// Stand-in for the support library's android.support.v4.view.PagerAdapter: makes and drops the pages of a ViewPager.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    /**
     * Makes the page at the position, adds its view to the container and returns the object that stands for it.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Tells which page is the current one; called after each update of the pages, so more than once for the same page.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }
}
