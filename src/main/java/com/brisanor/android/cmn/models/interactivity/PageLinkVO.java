package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * A zone that opens the page at the 0-based index value.
 */
public class PageLinkVO extends PageElementVO implements IEntry
{
    /**
     * A 0-based index, so 0 opens the first page.
     */
    public int value;

    public FrameVO frameVO;

    public PageLinkVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }
}
