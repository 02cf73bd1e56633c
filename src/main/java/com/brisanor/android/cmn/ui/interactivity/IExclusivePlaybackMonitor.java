package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

/**
 * Passes a zone's exclusive playback start or stop on to every registered zone, the zone itself
 * included.
 */
public interface IExclusivePlaybackMonitor {

    /**
     * A notify hears nothing before it is registered and nothing after it is unregistered.
     */
    void registerNotify(IExclusivePlaybackNotify notify);

    void unregisterNotify(IExclusivePlaybackNotify notify);

    void notifyExclusivePlaybackStart(ZoneView zone);

    void notifyExclusivePlaybackStop(ZoneView zone);
}
