/*
 * Plays one sound in a zone through an AudioPlayer and tracks its progress in SoundZoneState.
 * startPlayback, pausePlayback and stopPlayback move between states, and the MediaPlayer listeners
 * finish what asynchronous preparation and errors leave pending. configure either takes over a
 * player and state kept by SoundScopeManager for the SoundVO or makes a new player. clear either
 * hands the player back to that manager or releases it, depending on the scope type. Starting and
 * stopping notify the exclusive-playback monitor so other zones pause or resume, starts post a
 * SoundEvent on the default EventBus, a confirmed tap toggles start and pause, and the icon
 * follows the state.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.managers.SoundScopeManager;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.AudioPlayer;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackMonitor;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundZoneView extends ZoneView {

    private final static Logger logger = LoggerFactory.getLogger(SoundZoneView.class);

    public enum SoundZoneState {
        IDLE,
        PLAYING,
        PAUSED,
        STOPPED,
        PREPARING;

        /**
         * Maps an ordinal back to its constant, e.g. 1 gives PLAYING; any value outside 0 to 4,
         * negatives included, falls back to IDLE.
         */
        public static SoundZoneState fromInt(int value) {
            SoundZoneState[] list = SoundZoneState.values();
            for (SoundZoneState soundPlayerState : list) {
                if (soundPlayerState.ordinal() == value) {
                    return soundPlayerState;
                }
            }
            return IDLE;
        }
    }

    ;


    /**
     * Can be handed over between zones: clear registers it with SoundScopeManager and configure
     * reads it back from the scope.
     */
    protected SoundZoneState mCurrentState = SoundZoneState.IDLE;

    /**
     * Null before configure, after clear, or after configure failed to set the source; start,
     * pause, stop and the tap handler check for null.
     */
    protected AudioPlayer mAudioPlayer;

    /**
     * True from prepareAsync until onPrepared: a player paused while preparing can't be started
     * yet.
     */
    private boolean mPreparing;

    public SoundZoneView(Context context) {
        super(context);
    }

    public boolean isPlaying(){
        // Asks the player itself, so it reads false while preparing even though mCurrentState is
        // PREPARING.
        return mAudioPlayer == null ? false : mAudioPlayer.isPlaying();
    }

    public SoundVO getSoundData() {
        // Gives null instead of throwing when the data isn't a SoundVO, unlike the direct casts
        // elsewhere.
        return (mData != null && mData instanceof SoundVO) ? (SoundVO) mData : null;
    }

    public boolean isBackgroud() {
        // A sound counts as background only when it both autoplays and loops; only such sounds
        // restart on onResume and when another zone's exclusive playback stops.
        if (getData() != null && ((SoundVO) getData()).autoplay && ((SoundVO) getData()).loop)
            return true;
        return false;
    }

    @Override
    public void clear() {
        // Listeners are detached first so a player handed to the scope manager no longer calls
        // back into this cleared view.
        if (mAudioPlayer != null) {
            mAudioPlayer.setOnCompletionListener(null);
            mAudioPlayer.setOnErrorListener(null);
            mAudioPlayer.setOnPreparedListener(null);
            if (getSoundData() != null && getSoundData().scopeVO != null) {
                //scopes wider than a page hand the player over to the scope manager instead of releasing it
                if (getSoundData().scopeVO.type != ScopeVO.Type.PAGE && getSoundData().scopeVO.type != ScopeVO.Type.NONE) {
                    // The player and its current state go to the manager, so the getSoundScope
                    // lookup in configure can return them for the same sound.
                    SoundScopeManager.getInstance().registerSoundScope(mAudioPlayer, getSoundData(), mCurrentState);
                } else {
                    mAudioPlayer.release();
                }
            } else {
                mAudioPlayer.release();
            }
            // Dropped in either branch, so this view never touches a player it handed to the
            // manager.
            mAudioPlayer = null;
        }
        super.clear();
        mCurrentState = SoundZoneState.IDLE;
        mPreparing = false;
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void setExclusivePlaybackMonitor(IExclusivePlaybackMonitor monitor) {
        super.setExclusivePlaybackMonitor(monitor);
    }

    @Override
    public void configure(IEntry data, FrameVO frameVO) {
        super.configure(data, frameVO);

        SoundVO soundVO = (SoundVO) data;
        // A non-null scope means an earlier player for this sound is reused together with its
        // state.
        SoundScopeManager.SoundScope soundScope = SoundScopeManager.getInstance().getSoundScope(soundVO);
        if (soundScope != null) {
            mAudioPlayer = soundScope.player;
            mCurrentState = soundScope.state;
            toggleIconResource();
        }

        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer();
        }
        try {
            mAudioPlayer.setOnCompletionListener(audioPlayer_onCompletionListener);
            mAudioPlayer.setOnErrorListener(audioPlayer_onErrorListener);
            mAudioPlayer.setOnPreparedListener(audioPlayer_onPreparedListener);
            // MediaPlayer accepts setDataSource only on a fresh or reset player, so only IDLE sets
            // it; a reused player in another state already has its source.
            if (mCurrentState == SoundZoneState.IDLE) {
                mAudioPlayer.setDataSource(soundVO.src);
            }
            mAudioPlayer.setLooping(soundVO.loop);
            if (soundVO.autoplay) {
                // Autoplay also notifies the exclusive-playback monitor and the scope manager.
                startPlayback(true);
            }
        } catch (Exception e) {
            logger.error("Prepare error", e);
            // A player without its source can't be prepared: it is dropped, so a tap does nothing.
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mAudioPlayer != null) {
            // Passing false means the monitor and scope manager are not told about this pause.
            pausePlayback(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAudioPlayer != null) {
            if (getData() != null) {
                // Only background sounds come back on resume; a sound the user started that
                // onPause paused stays paused.
                if (mCurrentState == SoundZoneState.PAUSED && isBackgroud()) {
                    startPlayback(false);
                }
            }
        }
    }

    @Override
    public void onExclusivePlaybackStart(ZoneView zone) {
        // The zone that started exclusive playback ignores its own notice; other zones pause, even
        // while still preparing, without sending notices of their own.
        if (!equals(zone)) {
            SoundVO soundVO = (SoundVO) getData();
            logger.debug("onExclusivePlaybackStart " + ((SoundVO) getData()).uid);
            if (mAudioPlayer != null && soundVO != null && (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PREPARING)) {
                pausePlayback(false);
            }
            SoundScopeManager.getInstance().onExclusivePlaybackStart(soundVO);
        }
    }

    @Override
    public void onExclusivePlaybackStop(ZoneView zone) {
        if (!equals(zone)) {
            SoundVO soundVO = (SoundVO) getData();
            logger.debug("onExclusivePlaybackStop " + ((SoundVO) getData()).uid);
            // Only background sounds paused earlier resume when the exclusive zone stops.
            if (mAudioPlayer != null && soundVO != null && mCurrentState == SoundZoneState.PAUSED && isBackgroud()) {
                startPlayback(false);
            }
            SoundScopeManager.getInstance().onExclusivePlaybackStop(soundVO);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches go through the gesture detector, whose onDown returns the SoundVO's
        // interactive flag.
        return mGestureDetector.onTouchEvent(event);
    }


    //*************************************************************************************************************
    //playback control
    //*************************************************************************************************************

    protected void dispatchOnExclusivePlaybackStart() {
        // The monitor is notified only for exclusivePlayback sounds when a monitor is set, but the
        // scope manager is told in every case.
        if (((SoundVO) getData()).exclusivePlayback && mExclusivePlaybackMonitor != null) {
            logger.debug("dispatchExclusivePlayback start " + ((SoundVO) getData()).uid);
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStart(this);
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStart((SoundVO) getData());
    }

    protected void dispatchOnExclusivePlaybackStop() {
        if (((SoundVO) getData()).exclusivePlayback && mExclusivePlaybackMonitor != null) {
            logger.debug("dispatchExclusivePlayback stop " + ((SoundVO) getData()).uid);
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStop(this);
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStop((SoundVO) getData());
    }

    public void startPlayback(boolean dispatchExclusivePlaybackStart) {
        // Calls while PLAYING or PREPARING do nothing, so repeated taps or autoplay can't prepare
        // the player twice.
        if (mAudioPlayer != null && (mCurrentState != SoundZoneState.PLAYING && mCurrentState != SoundZoneState.PREPARING)) {
            logger.debug("startPlayback " + ((SoundVO) getData()).uid);
            // From IDLE or STOPPED the player must be prepared first; actual start happens in
            // onPrepared. From PAUSED it resumes directly, unless it was paused while still
            // preparing: then onPrepared starts it.
            if (mCurrentState == SoundZoneState.IDLE || mCurrentState == SoundZoneState.STOPPED) {
                mAudioPlayer.prepareAsync();
                mPreparing = true;
                mCurrentState = SoundZoneState.PREPARING;
            } else if (mPreparing) {
                mCurrentState = SoundZoneState.PREPARING;
            } else {
                mAudioPlayer.start();
                mCurrentState = SoundZoneState.PLAYING;
            }
            toggleIconResource();
            if (getSoundData() != null) {
                // Posts the new state, PREPARING or PLAYING.
                EventBus.getDefault().post(new SoundEvent(getSoundData(), mCurrentState));
            }
            if (dispatchExclusivePlaybackStart) {
                dispatchOnExclusivePlaybackStart();
            }
        }
    }

    protected void stopPlayback(boolean dispatchExclusivePlaybackStop) {
        // From IDLE or STOPPED nothing happens, not even a dispatch.
        if (mAudioPlayer != null && (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PAUSED || mCurrentState == SoundZoneState.PREPARING)) {
            // A player still preparing can't be stopped yet; setting STOPPED lets onPrepared stop
            // it once it is ready.
            if (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PAUSED) {
                mAudioPlayer.seekTo(0);
                mAudioPlayer.stop();
            }
            // After stop() MediaPlayer needs preparing again, which startPlayback does from
            // STOPPED.
            mCurrentState = SoundZoneState.STOPPED;
            toggleIconResource();
            if (dispatchExclusivePlaybackStop) {
                dispatchOnExclusivePlaybackStop();
            }
        }
    }

    protected void pausePlayback(boolean dispatchExclusivePlaybackStop) {

        if (mAudioPlayer != null && (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PREPARING)) {
            // While preparing the player isn't playing, so only the state changes; onPrepared then
            // finds PAUSED and leaves the player unstarted.
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
            }
            mCurrentState = SoundZoneState.PAUSED;
            toggleIconResource();
            logger.debug("pausePlayback " + ((SoundVO) getData()).uid);
            if (dispatchExclusivePlaybackStop) {
                dispatchOnExclusivePlaybackStop();
            }
        }
    }

    protected void toggleIconResource() {
        if (mIconView != null) {
            mIconView.setImageResource(getIconResource());
        }
    }

    @Override
    protected int getDoubleIconResources() {
        int resource;
        // PREPARING counts as playing, so a tap during preparation shows the pause image and
        // performs a pause.
        switch (mCurrentState) {
            case PLAYING:
            case PREPARING:
                resource = ResourcesUtil.getResId(getContext(), "audio_pause_icon_double", ResourcesUtil.Type.DRAWABLE);
                break;
            case PAUSED:
            case STOPPED:
            case IDLE:
            default:
                resource = ResourcesUtil.getResId(getContext(), "audio_play_icon_double", ResourcesUtil.Type.DRAWABLE);
                break;
        }
        return resource;
    }

    @Override
    protected int getNormalIconResources() {
        int resource;
        switch (mCurrentState) {
            case PLAYING:
            case PREPARING:
                resource = ResourcesUtil.getResId(getContext(), "audio_pause_icon", ResourcesUtil.Type.DRAWABLE);
                break;
            case PAUSED:
            case STOPPED:
            case IDLE:
            default:
                resource = ResourcesUtil.getResId(getContext(), "audio_play_icon", ResourcesUtil.Type.DRAWABLE);
                break;
        }
        return resource;
    }

    @Override
    protected void layoutIcon(int w, int h) {
        super.layoutIcon(w, h);
        if (mIconView != null) {
            // Centres the icon, e.g. w=300 with a 40-pixel icon gives x=130.
            mIconView.setX((w - mIconSize.x) / 2);
            mIconView.setY((h - mIconSize.y) / 2);
        }
    }


    //*****************************************************************************************************
    //media player listeners
    //*****************************************************************************************************

    private MediaPlayer.OnCompletionListener audioPlayer_onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // A looping player keeps going, so completion only stops a non-looping one and
            // notifies the monitor.
            if (!mediaPlayer.isLooping()) {
                stopPlayback(true);
            }
        }
    };

    private MediaPlayer.OnErrorListener audioPlayer_onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (getData() != null) {
                logger.error("onError " + ((SoundVO) getData()).uid);
            }
            // After an error the player is reset and re-prepared with the same source; a playing
            // sound becomes PREPARING, so the completion below doesn't stop the preparing player
            // and onPrepared starts it again unless that completion stopped it.
            if (mAudioPlayer != null) {
                mAudioPlayer.reset();
                try {
                    mAudioPlayer.setDataSource(((SoundVO) getData()).src);
                    mAudioPlayer.prepareAsync();
                    mPreparing = true;
                    // PAUSED, STOPPED and IDLE are kept as they are, so onPrepared won't start a
                    // player that wasn't playing.
                    if (mCurrentState == SoundZoneState.PLAYING) {
                        mCurrentState = SoundZoneState.PREPARING;
                    }
                } catch (Exception e) {
                    logger.error("Prepare error", e);
                }
            }
            // Returning false makes MediaPlayer call the completion listener next.
            return false;
        }
    };

    private MediaPlayer.OnPreparedListener audioPlayer_onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Cleared first so a later startPlayback from PAUSED calls start() directly.
            mPreparing = false;
            //now that we are prepared, start it
            if (mCurrentState == SoundZoneState.PREPARING) {
                mAudioPlayer.start();
                mCurrentState = SoundZoneState.PLAYING;
                if (getSoundData() != null) {
                    EventBus.getDefault().post(new SoundEvent(getSoundData(), mCurrentState));
                }
            }
            //playback may have been stopped while the player was still preparing
            else if (mCurrentState == SoundZoneState.STOPPED) {
                mAudioPlayer.stop();
            }
        }
    };

    ////*****************************************************************************************************
    //gesture view

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new SoundZoneViewGestureListener();
    }

    class SoundZoneViewGestureListener extends InteractiveViewGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // For a non-interactive sound the down event goes unhandled, so this view's
            // onTouchEvent returns false and the rest of the gesture isn't delivered to it.
            return ((SoundVO) getData()).interactive;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Without a player, e.g. after configure failed to set the source, the tap is reported
            // unhandled; otherwise a playing or preparing sound pauses and any other state starts,
            // with the monitor notified both ways.
            boolean result = true;
            if (mAudioPlayer == null) {
                result = false;
            } else {
                if (mCurrentState != SoundZoneState.PLAYING && mCurrentState != SoundZoneState.PREPARING) {
                    startPlayback(true);
                } else {
                    pausePlayback(true);
                }
            }
            return result;
        }
    }

}
