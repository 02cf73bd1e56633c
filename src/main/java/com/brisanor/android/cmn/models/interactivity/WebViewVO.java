package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * A web zone: url is a web address when external, otherwise a folder holding index.html.
 */
public class WebViewVO extends PageElementVO implements IEntry
{
    /**
     * PageParser prefixes the base path unless the value contains "://", whatever external says.
     */
    public String url;
    public boolean external;

    public FrameVO frameVO;

    public WebViewVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }
}
