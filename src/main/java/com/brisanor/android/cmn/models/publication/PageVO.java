package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.Observable;

/**
 * A page of the publication. Its id is its 0-based index in the publication's pages; dataVO is
 * parsed from dataPathVO when the page is first shown.
 */
public class PageVO extends Observable implements IEntry
{
    public int id;
    public DataPathVO dataPathVO;
    public ThumbVO thumbVO;
    public PageDataVO dataVO;

    /**
     * Last search hit for this page, or null once cleared.
     */
    private TextSearchAdapter.TextSearchResultVO mTextSearchResultVO;

    /**
     * The page frame, known once the page data is parsed; null before.
     */
    @Override
    public FrameVO getFrameVO()
    {
        return dataVO != null ? dataVO.frameVO : null;
    }

    /**
     * Observers are told only of a new search hit; clearing it (null) notifies no one.
     */
    public void setTextSearchResultVO(TextSearchAdapter.TextSearchResultVO resultVO)
    {
        mTextSearchResultVO = resultVO;
        if (resultVO != null)
        {
            // Observable.notifyObservers does nothing unless setChanged was called first.
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Holds whatever was set last, including null after a clear.
     */
    public TextSearchAdapter.TextSearchResultVO getTextSearchLastResultVO()
    {
        return mTextSearchResultVO;
    }
}
