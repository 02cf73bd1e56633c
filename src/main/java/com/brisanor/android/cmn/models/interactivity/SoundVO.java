package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * A sound zone; scopeVO (null for the page alone) says over which pages it plays on. Equality is
 * by uid only.
 */
public class SoundVO extends PageElementVO implements IEntry
{
    /**
     * Null when the sound element has no scope child.
     */
    public String src;
    public boolean autoplay;
    public boolean loop;
    public boolean exclusivePlayback;
    public ScopeVO scopeVO;

    public FrameVO frameVO;

    public SoundVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof SoundVO))
        {
            return false;
        }

        // A subclass instance with the same uid also counts as equal; no other field is compared.
        return ((SoundVO) o).uid == uid;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: equal uids always give equal hash codes.
        return uid;
    }
}
