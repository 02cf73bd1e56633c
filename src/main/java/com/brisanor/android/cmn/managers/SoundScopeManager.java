/*
 * A process-wide singleton holds a list of SoundScope entries, each pairing a kept AudioPlayer
 * with its sound and a copy of its playback state. A sound zone stores an entry with
 * registerSoundScope and takes it back with getSoundScope; updatePageData and clear release
 * players. Pausing is tracked by two separate flags, one for exclusive playback and one for the
 * activity lifecycle, so each resume path restarts only the players its own pause stopped.
 */
package com.brisanor.android.cmn.managers;

import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.ui.AudioPlayer;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the players of sounds that play on beyond their page (scope RANGE or PUBLICATION) after
 * their zone is cleared, until a zone of the same sound takes them back or a page outside the scope
 * settles.
 */
public class SoundScopeManager {

    public static class SoundScope {
        public AudioPlayer player;
        /**
         * The manager's own copy of the state: pause acts only on PLAYING entries and resume only
         * on PAUSED ones, updating it as they go.
         */
        public SoundZoneView.SoundZoneState state;
        private SoundVO soundVO;
        private boolean pausedByExclusivePlayback;
        private boolean pausedByLifecycle;
    }

    private static SoundScopeManager instance;

    private final List<SoundScope> mScopes = new ArrayList<SoundScope>();

    /**
     * synchronized makes the lazy creation happen once even when first calls race.
     */
    public static synchronized SoundScopeManager getInstance() {
        if (instance == null) {
            instance = new SoundScopeManager();
        }
        return instance;
    }

    /**
     * Duplicates are not checked: registering the same sound twice keeps two entries, and
     * getSoundScope hands back the earlier one first.
     */
    public void registerSoundScope(AudioPlayer player, SoundVO soundVO, SoundZoneView.SoundZoneState state) {
        SoundScope scope = new SoundScope();
        scope.player = player;
        scope.state = state;
        scope.soundVO = soundVO;
        mScopes.add(scope);
    }

    /**
     * Hands the kept player of the sound back (and forgets it); null when none is kept.
     */
    public SoundScope getSoundScope(SoundVO soundVO) {
        for (Iterator<SoundScope> it = mScopes.iterator(); it.hasNext(); ) {
            SoundScope scope = it.next();
            // Matching uses the stored sound's equals; removing through the iterator makes the
            // hand-back a transfer of ownership.
            if (scope.soundVO.equals(soundVO)) {
                it.remove();
                return scope;
            }
        }
        return null;
    }

    /**
     * Releases the kept players whose scope does not hold the settled page.
     */
    public void updatePageData(PageVO pageVO) {
        for (Iterator<SoundScope> it = mScopes.iterator(); it.hasNext(); ) {
            SoundScope scope = it.next();
            ScopeVO scopeVO = scope.soundVO.scopeVO;
            // PUBLICATION keeps a player on every page, and RANGE keeps it for page ids from..to
            // inclusive. For example, from 2 to 5 keeps it on pages 2 through 5 and releases it on
            // page 6. Any other scope type releases it.
            boolean inScope = scopeVO.type == ScopeVO.Type.PUBLICATION
                    || (scopeVO.type == ScopeVO.Type.RANGE && pageVO.id >= scopeVO.from && pageVO.id <= scopeVO.to);
            if (!inScope) {
                // Removal goes through the iterator, which avoids a
                // ConcurrentModificationException while looping.
                scope.player.release();
                it.remove();
            }
        }
    }

    /**
     * An exclusive sound pauses the kept players that are playing.
     */
    public void onExclusivePlaybackStart(SoundVO soundVO) {
        if (soundVO.exclusivePlayback) {
            for (SoundScope scope : mScopes) {
                // The starting sound's own entry is skipped, and only players that were actually
                // playing get the flag, so already paused ones stay paused when the sound stops.
                if (!scope.soundVO.equals(soundVO) && pause(scope)) {
                    scope.pausedByExclusivePlayback = true;
                }
            }
        }
    }

    public void onExclusivePlaybackStop(SoundVO soundVO) {
        if (soundVO.exclusivePlayback) {
            for (SoundScope scope : mScopes) {
                if (scope.pausedByExclusivePlayback) {
                    // The flag is cleared before resuming, so a second stop call does nothing.
                    scope.pausedByExclusivePlayback = false;
                    resume(scope);
                }
            }
        }
    }

    public void onPause() {
        for (SoundScope scope : mScopes) {
            if (pause(scope)) {
                scope.pausedByLifecycle = true;
            }
        }
    }

    public void onResume() {
        for (SoundScope scope : mScopes) {
            if (scope.pausedByLifecycle) {
                scope.pausedByLifecycle = false;
                resume(scope);
            }
        }
    }

    public void clear() {
        for (SoundScope scope : mScopes) {
            scope.player.release();
        }
        mScopes.clear();
    }

    /**
     * Returns whether it paused, which the callers use to decide whether to set their flag.
     */
    private boolean pause(SoundScope scope) {
        if (scope.state == SoundZoneView.SoundZoneState.PLAYING) {
            scope.player.pause();
            scope.state = SoundZoneView.SoundZoneState.PAUSED;
            return true;
        }
        return false;
    }

    private void resume(SoundScope scope) {
        // The state check makes resume a no-op for an entry that is no longer paused.
        if (scope.state == SoundZoneView.SoundZoneState.PAUSED) {
            scope.player.start();
            scope.state = SoundZoneView.SoundZoneState.PLAYING;
        }
    }
}
