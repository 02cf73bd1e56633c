package com.brisanor.android.cmn.ui;

/**
 * A page of a ViewPager, told by the pager whether it is on screen and whether it has come to rest
 * there.
 */
public interface ViewPagerChild {

    /**
     * @return true when the state changed.
     */
    boolean setIsVisibleRect(boolean isVisibleRect);

    /**
     * @return true when the state changed.
     */
    boolean setSettled(boolean settled);
}
