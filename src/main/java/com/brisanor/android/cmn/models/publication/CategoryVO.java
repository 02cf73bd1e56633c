package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * A titled run of pages.
 */
public class CategoryVO implements IEntry
{
    public String title;
    /**
     * In reading order; PublicationStore joins all categories' pages, so this order sets page
     * positions.
     */
    public ArrayList<PageVO> pages;

    /**
     * The frame of the category's first page, null until that page is parsed.
     */
    @Override
    public FrameVO getFrameVO()
    {
        return pages == null || pages.isEmpty() ? null : pages.get(0).getFrameVO();
    }
}
