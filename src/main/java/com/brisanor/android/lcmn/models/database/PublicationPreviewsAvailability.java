/*
 * Pairs each preview-availability state with a fixed integer code; fromInt finds a constant by
 * code with a linear scan and returns UNKNOWN for codes it does not list, such as -1 or 3.
 */
package com.brisanor.android.lcmn.models.database;

public enum PublicationPreviewsAvailability {
    UNKNOWN(0), // Default and unknown value
    AVAILABLE(1),
    NOT_AVAILABLE(2);

    private final int intValue;

    private PublicationPreviewsAvailability(int intValue) {
        this.intValue = intValue;
    }

    public Integer toInt() {
        return this.intValue;
    }

    public static PublicationPreviewsAvailability fromInt(int value) {
        for (PublicationPreviewsAvailability type : PublicationPreviewsAvailability.values()) {
            if (type.toInt() == value)
                return type;
        }

        return PublicationPreviewsAvailability.UNKNOWN;
    }
}
