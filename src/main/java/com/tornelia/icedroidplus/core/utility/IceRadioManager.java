/*
 * A singleton flag that setPlayback derives from each playback state and isPlaying reports. It is
 * false until the first state arrives.
 */
package com.tornelia.icedroidplus.core.utility;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * The dashboard's radio (its iHeartRadio player): whether it plays now, as the player's playback
 * state says (IHeartRadioManager hands it on), which the dashboard keeps (IceCache "radio_status")
 * across a restart for a language change.
 */
public class IceRadioManager {

    private static final IceRadioManager instance = new IceRadioManager();

    private boolean playing;

    public static IceRadioManager getInstance() {
        return instance;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The player's playback state, as it changes. */
    public void setPlayback(PlaybackStateCompat state) {
        // Buffering counts as playing, so a rebuffer does not show the radio as stopped. Paused,
        // stopped, error and every other state give false.
        playing = state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_BUFFERING;
    }
}
