package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * A page's data file: the page size, its images (the first one is the page image) and its zones,
 * one list per zone type.
 */
public class PageDataVO implements IEntry
{
    public FrameVO frameVO;
    public ArrayList<ImageVO> images;
    /**
     * One inner list per zone element name, in first-seen order; a kind with no zones gets no
     * list.
     */
    public ArrayList<ArrayList<IEntry>> zones;

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }
}
