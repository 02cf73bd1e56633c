/*
 * Gives each publication download state a fixed integer code; fromInt scans the values for a
 * matching code and falls back to NONE for an unknown one, so 7 maps to NONE because FINISHED is
 * 100.
 */
package com.brisanor.android.lcmn.models.database;

public enum PublicationDownloadState {
    NONE (0),
    WAITING (1),
    DOWNLOADING (2),
    UNPACKING (3),
    CANCELED (4),
    ERROR (5),
    DELETING(6),
    FINISHED (100);

    private final int intValue;

    private PublicationDownloadState(int intValue)
    {
        this.intValue = intValue;
    }

    public Integer toInt()
    {
        return intValue;
    }

    public static PublicationDownloadState fromInt(int value)
    {
        for (PublicationDownloadState state : PublicationDownloadState.values())
        {
            if (state.toInt() == value)
                return state;
        }

        return PublicationDownloadState.NONE;
    }
}
