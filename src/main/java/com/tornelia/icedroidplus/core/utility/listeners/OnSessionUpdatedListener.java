/*
 * All five callbacks have empty default bodies, so the interface has no abstract method and cannot
 * be written as a lambda; onMessagesUpdated alone also passes the unread count.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

/** Told about the guest session's refreshes; a listener overrides only what it needs. */
public interface OnSessionUpdatedListener {

    default void onMessagesUpdated(boolean success, int unreadCount) {
    }

    default void onMenusUpdated(boolean success) {
    }

    default void onSessionUpdated(boolean success) {
    }

    default void onUserUpdated(boolean success) {
    }

    default void onGuestUserUnavailable() {
    }
}
