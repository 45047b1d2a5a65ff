/*
 * Holder for a language's id, code, display name and flag. It also keeps a static listener list
 * shared across all instances. The copy-on-write list lets listeners add or remove themselves
 * during a notification without a ConcurrentModificationException.
 */
package com.tornelia.icedroidplus.core.global.domain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A language the guest can pick, and the listeners told when the guest picks another one.
 */
public class Language {

    public interface OnLanguageChangedListener {
        void onLanguageChanged();
    }

    private static final List<OnLanguageChangedListener> sListeners = new CopyOnWriteArrayList<>();

    public String mId;
    public String mCode;
    public String mDisplayName;
    public String mFlag;

    public static void addOnLanguageChangedListener(OnLanguageChangedListener listener) {
        // Duplicates are kept; a listener added twice is called twice, and remove takes out one
        // occurrence.
        sListeners.add(listener);
    }

    public static void removeOnLanguageChangedListener(OnLanguageChangedListener listener) {
        sListeners.remove(listener);
    }

    /** Tells every listener, on the caller's thread. */
    public static void notifyLanguageChanged() {
        // Iterates a snapshot, so listeners added during the loop are called from the next
        // notification on.
        for (OnLanguageChangedListener listener : sListeners)
            listener.onLanguageChanged();
    }
}
