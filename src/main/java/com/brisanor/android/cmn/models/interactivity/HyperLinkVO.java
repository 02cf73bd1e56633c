package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * A link zone; target "external" opens url in an outside browser, any other target in the reader's own.
 */
public class HyperLinkVO extends PageElementVO implements IEntry
{
    public String url;
    public String target;

    public FrameVO frameVO;

    /**
     * Only the shared zone fields are set here; url, target and frameVO start out null.
     */
    public HyperLinkVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }
}
