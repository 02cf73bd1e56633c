package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * A scroll zone: content of size contentSizeVO, made of images placed at their frames inside it,
 * scrolled within frameVO.
 */
public class ScrollViewVO extends PageElementVO implements IEntry
{
    /**
     * Each axis scrolls only when its own flag is set.
     */
    public boolean scrollsHorizontally;
    public boolean scrollsVertically;
    public boolean bounces;
    /**
     * A FrameVO used for its size only: the extent of the scrollable content, inside which the
     * images' frames are placed.
     */
    public FrameVO contentSizeVO;
    public ArrayList<ImageVO> images;

    public FrameVO frameVO;

    public ScrollViewVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }
}
