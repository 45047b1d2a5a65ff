/*
 * Wraps a one-shot value so that observers receiving the same LiveData value again act on it only
 * once. synchronized keeps two threads from both getting the content.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.util;

/**
 * A value handed out through LiveData to be acted on once (opening a screen):
 * {@link #getContentIfNotHandled()} gives it the first time only.
 */
public class Event<T> {

    private final T content;
    private boolean hasBeenHandled;

    public Event(T content) {
        this.content = content;
    }

    /** The content, or null when it has been handed out before. */
    public synchronized T getContentIfNotHandled() {
        if (hasBeenHandled) {
            return null;
        }
        hasBeenHandled = true;
        return content;
    }
}
