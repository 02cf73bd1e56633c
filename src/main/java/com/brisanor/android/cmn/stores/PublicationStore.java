/*
 * Keeps the reader's open publication, its flattened page list and the current page, and tells a
 * single listener when the current page is set. setPublicationVO rebuilds the list and resets the
 * position. setCurrentPage moves the position and notifies the listener. clear drops the listener,
 * then the publication.
 */
package com.brisanor.android.cmn.stores;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's state: the open publication, its pages (all categories' pages in order, so a
 * page's position is its index) and the current page.
 */
public class PublicationStore {

    public interface OnPublicationListener {
        void onChangeCurrentPage(PageVO pageVO, int position);
    }

    private OnPublicationListener mListener;
    private PublicationVO mPublicationVO;
    private List<PageVO> mPages;
    private PageVO mCurrentPage;
    private int mCurrentPagePosition;

    public void setOnPublicationListener(OnPublicationListener listener) {
        mListener = listener;
    }

    /**
     * Starts at the first page; the listener is not called.
     */
    public void setPublicationVO(PublicationVO publicationVO) {
        mPublicationVO = publicationVO;
        // Everything is reset first, so a null publication leaves the store empty: no pages, no
        // current page, position 0.
        mPages = null;
        mCurrentPage = null;
        mCurrentPagePosition = 0;
        if (publicationVO != null) {
            mPages = new ArrayList<PageVO>();
            // Each category is cast to CategoryVO and its pages are appended in order; for
            // example, categories of 3 and 2 pages give positions 0 to 2 and 3 to 4.
            for (IEntry entry : publicationVO.categories) {
                mPages.addAll(((CategoryVO) entry).pages);
            }
            mCurrentPage = mPages.isEmpty() ? null : mPages.get(0);
        }
    }

    public PublicationVO getPublicationVO() {
        return mPublicationVO;
    }

    public boolean isPublication() {
        return mPublicationVO != null;
    }

    public List<PageVO> getPages() {
        return mPages;
    }

    /**
     * The position is stored as given and is not checked against getPages; the listener hears
     * every call, even one that repeats the current page.
     */
    public void setCurrentPage(PageVO pageVO, int position) {
        mCurrentPage = pageVO;
        mCurrentPagePosition = position;
        if (mListener != null) {
            mListener.onChangeCurrentPage(pageVO, position);
        }
    }

    public PageVO getCurrentPage() {
        return mCurrentPage;
    }

    public int getCurrentPagePosition() {
        return mCurrentPagePosition;
    }

    public void clear() {
        mListener = null;
        setPublicationVO(null);
    }
}
