package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * A zone that opens the attached file src (absolute path) in an outside app.
 */
public class AttachedDocumentVO extends PageElementVO implements IEntry
{
    public String src;

    public FrameVO frameVO;

    /**
     * Only the shared zone fields are set here; src and frameVO start out null.
     */
    public AttachedDocumentVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }
}
