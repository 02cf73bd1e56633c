/*
 * Lists automatic-delete periods, each carrying an integer equal to its declaration position, so
 * toInt and fromInt convert both ways.
 */
package com.brisanor.android.lcmn.enums;

public enum AutomaticDeleteValue {
    NONE(0),
    ONE_WEEK(1),
    ONE_MONTH(2),
    TWO_MONTH(3),
    THREE_MONTHS(4),
    SIX_MONTHS(5),
    ONE_YEAR(6);

    private int order;

    AutomaticDeleteValue(int order) {
        this.order = order;
    }

    public int toInt() {
        return order;
    }

    /**
     * An index outside 0..6, such as 7 or -1, falls back to NONE.
     */
    public static AutomaticDeleteValue fromInt(int order) {
        AutomaticDeleteValue result = NONE;
        try {
            result = AutomaticDeleteValue.values()[order];
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            return result;
        }
    }
}
