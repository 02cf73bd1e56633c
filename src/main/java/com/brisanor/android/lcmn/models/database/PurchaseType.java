/*
 * Lists the purchase kinds, each with a string code returned by toString and an integer code.
 * fromInt scans the constants in order and returns the first whose integer code matches, falling
 * back to NONE. For example, 101 gives MARKET_SUBSCRIPTION and 5 gives NONE.
 */
package com.brisanor.android.lcmn.models.database;

public enum PurchaseType {
    NONE("", 0),
    FREE("free", 1),
    MARKET_NON_CONSUMABLE("market_purchase", 100),
    MARKET_SUBSCRIPTION("market_subscription", 101),
    SAMSUNG_NON_CONSUMABLE("samsung_purchase", 110),
    SAMSUNG_SUBSCRIPTION("samsung_subscription", 111),
    EXTERNAL_NON_CONSUMABLE("external_purchase", 200),
    EXTERNAL_SUBSCRIPTION("external_subscription", 201),
    EXTERNAL_WEB("external_web", 202),
    SANDBOX("sandbox", 300),
    ;

    private final String stringValue;
    private final int intValue;

    private PurchaseType(String toString, int value)
    {
        stringValue = toString;
        intValue = value;
    }

    public Integer toInt()
    {
        return intValue;
    }

    @Override
    public String toString()
    {
        return stringValue;
    }

    public static PurchaseType fromInt(int value)
    {
        for(PurchaseType e : values())
        {
            if(e.toInt()==value)
            {
                return e;
            }
        }
        return NONE;

    }
}
