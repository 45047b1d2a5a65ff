/*
 * Wraps one value so that exactly one caller of getContentIfNotHandled receives it, while
 * peekContent reads it without using it up.
 */
package com.tornelia.icedroidplus.core.mobilekey.util;

/**
 * A value handed out through LiveData that is to be acted on once (a navigation, a toast):
 * {@link #getContentIfNotHandled()} gives it the first time only, {@link #peekContent()} always.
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
        // The flag is set under the lock before returning, so if two threads race, only one gets
        // the content. A null content cannot be told apart from an already handled one.
        hasBeenHandled = true;
        return content;
    }

    /** The content, whether or not it has been handled. */
    public T peekContent() {
        return content;
    }
}
