/*
 * Declares a one-shot callback whose boolean reports whether that load succeeded.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

/** Told once the guest session's first load has finished. */
public interface OnSessionCreatedListener {
    void onSessionCreated(boolean success);
}
