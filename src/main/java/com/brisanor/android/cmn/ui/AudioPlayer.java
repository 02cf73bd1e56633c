package com.brisanor.android.cmn.ui;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of a sound zone; the zone and the sound scope manager drive it through
 * MediaPlayer's own methods and listeners.
 */
public class AudioPlayer extends MediaPlayer {

    /**
     * Plain MediaPlayer construction; nothing is added to it here.
     */
    public AudioPlayer() {
        super();
    }
}
