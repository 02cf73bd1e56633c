package com.brisanor.android.lcmn.models.database;

public enum SubscriptionType {
    /**
     * The string values are the "type" of a subscription in the sync answer. The int values are
     * the stored form read back by fromInt; the market periods must stay contiguous from ONE_WEEK
     * to ONE_YEAR, because price updates select that range, and PRINT must stay outside it.
     */
    PRINT("print", 0),
    ONE_WEEK("one_week", 1),
    ONE_MONTH("one_month", 2),
    TWO_MONTHS("two_months", 3),
    THREE_MONTHS("three_months", 4),
    SIX_MONTHS("six_months", 5),
    ONE_YEAR("one_year", 6),
    ;

    private final String stringValue;
    private final int intValue;

    private SubscriptionType(String toString, int value)
    {
        // The int is what gets stored and what fromInt reads back; do not renumber existing
        // constants.
        stringValue = toString;
        intValue = value;
    }

    public Integer toInt()
    {
        return intValue;
    }

    /**
     * Returns the sync string, not the constant name. valueOf(toString()) therefore fails; use
     * fromString.
     */
    @Override
    public String toString()
    {
        return stringValue;
    }

    /**
     * Returns null for a value no constant has.
     */
    public static SubscriptionType fromInt(int value)
    {
        // Linear scan; the values are unique, so at most one constant matches.
        for(SubscriptionType e : values())
        {
            if(e.intValue==value)
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns null for a string no constant has.
     */
    public static SubscriptionType fromString(String value)
    {
        for(SubscriptionType e : values())
        {
            // A null value matches nothing and yields null.
            if(e.stringValue.equals(value))
            {
                return e;
            }
        }
        return null;
    }
}
