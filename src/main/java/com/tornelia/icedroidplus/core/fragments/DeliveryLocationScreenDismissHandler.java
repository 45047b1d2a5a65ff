/*
 * Callback pair a remote-delivery location screen uses to report a normal close or a forced one.
 */
package com.tornelia.icedroidplus.core.fragments;

/**
 * Told when a remote-delivery location screen closes: with a location (or to go on) or forced
 * away without one.
 */
public interface DeliveryLocationScreenDismissHandler {
    void locationScreenDismissed();

    void locationScreenForcedDismissed();
}
