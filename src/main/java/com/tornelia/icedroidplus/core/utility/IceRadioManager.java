package com.tornelia.icedroidplus.core.utility;

/**
 * The dashboard's radio (its iHeartRadio player): whether it plays now, which the dashboard keeps
 * (IceCache "radio_status") across a restart for a language change.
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
}
