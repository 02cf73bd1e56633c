package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.parsers.IEntry;

/**
 * Fields shared by every zone of a page; each zone type holds its own frame.
 */
public abstract class PageElementVO implements IEntry
{
    public int uid;
    public int id;
    public int zOrder;
    public String title;
    public boolean icon;
    public boolean interactive;

    /**
     * Subclass constructors forward all the shared fields here; their own fields are left at their
     * defaults.
     */
    public PageElementVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        this.uid = uid;
        this.id = id;
        this.zOrder = zOrder;
        this.title = title;
        this.icon = icon;
        this.interactive = interactive;
    }
}
