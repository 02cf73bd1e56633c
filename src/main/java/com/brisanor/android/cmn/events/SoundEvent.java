package com.brisanor.android.cmn.events;

import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;

/**
 * Posted when a sound zone changes its playback state; carries the sound and the new state.
 */
public class SoundEvent {

    /**
     * The fields are public and not final, so any holder of the event can change them.
     */
    public SoundVO data;

    public SoundZoneView.SoundZoneState state;

    public SoundEvent(SoundVO data, SoundZoneView.SoundZoneState state) {
        this.data = data;
        this.state = state;
    }
}
