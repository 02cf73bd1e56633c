package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

/**
 * An entry of the table of contents; page is the 0-based index of the page it opens.
 */
public class TopicVO implements IEntry
{
    public int page;
    public String category;
    public String title;
    public ImageVO thumbVO;

    @Override
    public FrameVO getFrameVO()
    {
        // Topics carry no frame; callers of getFrameVO must accept null.
        return null;
    }
}
