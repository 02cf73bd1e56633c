package com.brisanor.android.cmn.models.publication;

/**
 * Where a page's data file lies (absolute path); PageParser reads it.
 */
public class DataPathVO
{
    /**
     * Used as it is; nothing joins it to a base path.
     */
    public String vertical;
}
