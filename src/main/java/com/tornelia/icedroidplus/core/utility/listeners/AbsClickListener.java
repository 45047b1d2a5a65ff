/*
 * Gives menu click listeners a one-second tap filter and the determineMenuAction contract they
 * implement; subclasses call isSafeToHandleClick before acting on a tap.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.os.SystemClock;

import com.tornelia.icedroidplus.core.domain.GenericMenu;

/**
 * Base of the menu click listeners: runs a menu's action and drops a second tap that arrives while
 * the first one is still opening its screen.
 */
public abstract class AbsClickListener {

    /** Taps closer together than this count as one. */
    private static final long MIN_CLICK_INTERVAL_MS = 1000;

    /**
     * Starting at minus the interval lets the very first tap pass: at uptime 0, 0 - (-1000) =
     * 1000, which is not below 1000.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    protected boolean isSafeToHandleClick() {
        long now = SystemClock.uptimeMillis();
        // A dropped tap does not move lastClickTime. Taps at 0, 600 and 1100 ms therefore pass,
        // drop and pass, because 1100 is measured from 0.
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * Opens what the menu's systemFunction names; true when something was opened.
     * overridePinCheck skips the PIN gate (the PIN was already given).
     */
    public abstract boolean determineMenuAction(GenericMenu menu, boolean overridePinCheck);
}
