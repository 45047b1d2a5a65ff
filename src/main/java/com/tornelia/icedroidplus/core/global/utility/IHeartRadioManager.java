/*
 * Keeps one process-wide playback state for the device's music player and publishes it through a
 * BehaviorSubject, so a new watcher gets the latest state at once. The state starts as NONE and
 * becomes PLAYING or STOPPED only when sync() reads the audio manager. From construction on, every
 * state is also forwarded to IceRadioManager. play() sends a media-play key press and then syncs.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.tornelia.icedroidplus.core.utility.IceRadioManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The radio playing on the device (the iHeartRadio player app): whether it plays, as the device's
 * audio says (sync), and resuming it with the media play key (play). Screens that interrupt it with
 * their own sound watch getPlayback() to know whether to resume it afterwards.
 */
public class IHeartRadioManager {

    private static IHeartRadioManager instance;

    private final AudioManager audioManager;
    /**
     * The initial NONE means nothing has been read yet, which is distinct from STOPPED.
     */
    private final BehaviorSubject<PlaybackStateCompat> playback =
            BehaviorSubject.createDefault(state(PlaybackStateCompat.STATE_NONE));

    private IHeartRadioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The dashboard's IceRadioManager is this player under its other name.
        playback.subscribe(IceRadioManager.getInstance()::setPlayback);
    }

    public static synchronized IHeartRadioManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton holds no activity alive.
            instance = new IHeartRadioManager(context.getApplicationContext());
        }
        return instance;
    }

    private static PlaybackStateCompat state(int state) {
        // Position unknown and speed 1, since only the state is used.
        return new PlaybackStateCompat.Builder().setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build();
    }

    public Observable<PlaybackStateCompat> getPlayback() {
        return playback;
    }

    /** Reads whether music plays now and tells the watchers. */
    public void sync() {
        playback.onNext(state(audioManager.isMusicActive() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED));
    }

    /** Asks the player to resume. */
    public void play() {
        long now = SystemClock.uptimeMillis();
        // A key press needs both a down and an up event, which share one timestamp.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
        sync();
    }
}
