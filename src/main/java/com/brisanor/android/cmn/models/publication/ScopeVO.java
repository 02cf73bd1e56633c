package com.brisanor.android.cmn.models.publication;

/**
 * How far a sound plays on: NONE and PAGE stop it with its page, RANGE keeps it over the pages
 * from..to (0-based, inclusive), PUBLICATION over all pages.
 */
public class ScopeVO
{
    public enum Type
    {
        NONE, PAGE, RANGE, PUBLICATION
    }

    public Type type;
    /**
     * 0 when the attribute is absent from the scope element.
     */
    public int from;
    public int to;
}
