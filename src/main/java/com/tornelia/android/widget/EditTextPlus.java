/*
 * EditText in the theme font that records every text watcher added or removed in its own list, so
 * removeAllTextChangedListeners can later detach all of them in one call.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/** An EditText in the property's font that can drop every text watcher it was given at once. */
public class EditTextPlus extends EditText {

    private List<TextWatcher> textWatchers;

    public EditTextPlus(Context context) {
        super(context);
        TextViewPlus.applyThemeFont(this);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyThemeFont(this);
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextViewPlus.applyThemeFont(this);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        // The super constructor may add watchers before this class's fields exist.
        if (textWatchers == null) {
            textWatchers = new ArrayList<>();
        }
        textWatchers.add(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
        if (textWatchers != null) {
            // List.remove drops a single occurrence, so a watcher that was added twice needs two
            // removals.
            textWatchers.remove(watcher);
        }
    }

    /**
     * Each watcher is removed through removeTextChangedListener, so both the view and the list
     * drop it.
     */
    public void removeAllTextChangedListeners() {
        if (textWatchers == null) {
            return;
        }
        // Iterates over a copy because each removal shortens the list; walking the list directly
        // would throw ConcurrentModificationException.
        for (TextWatcher watcher : new ArrayList<>(textWatchers)) {
            removeTextChangedListener(watcher);
        }
    }
}
