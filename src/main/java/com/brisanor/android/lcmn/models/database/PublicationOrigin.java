/*
 * Pairs each publication origin with a fixed integer code; fromInt returns the constant whose code
 * matches and UNKNOWN for any other value, such as 3.
 */
package com.brisanor.android.lcmn.models.database;

public enum PublicationOrigin {
    UNKNOWN(0),
    CONTENT_SERVER(1),
    PUBLISHER_PREVIEW(2);

    private final int intValue;

    private PublicationOrigin(int intValue) {
        this.intValue = intValue;
    }

    public Integer toInt() {
        return this.intValue;
    }

    public static PublicationOrigin fromInt(int value) {
        for (PublicationOrigin type : PublicationOrigin.values()) {
            if (type.toInt() == value)
                return type;
        }

        return PublicationOrigin.UNKNOWN;
    }
}
