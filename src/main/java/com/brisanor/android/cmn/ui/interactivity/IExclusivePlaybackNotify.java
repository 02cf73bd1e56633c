package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

/**
 * A zone told when another zone of its page starts or stops a playback meant to be heard alone.
 */
public interface IExclusivePlaybackNotify {

    /**
     * zone is the zone that starts; it may be the receiving zone itself.
     */
    void onExclusivePlaybackStart(ZoneView zone);

    void onExclusivePlaybackStop(ZoneView zone);
}
