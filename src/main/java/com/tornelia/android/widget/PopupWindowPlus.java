/*
 * PopupWindow that, once given a Lifecycle, dismisses itself on that lifecycle's ON_DESTROY event.
 * At most one lifecycle is observed at a time. A dismissal from any cause unregisters the
 * observer, so the popup keeps no reference to the lifecycle afterwards.
 */
package com.tornelia.android.widget;

import android.view.View;
import android.widget.PopupWindow;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

/**
 * A PopupWindow that can follow a screen's lifecycle: it closes when the screen is destroyed, so it
 * never outlives the window it was shown over.
 */
public class PopupWindowPlus extends PopupWindow {

    private Lifecycle lifecycle;
    private final LifecycleEventObserver observer = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            dismiss();
        }
    };

    public PopupWindowPlus(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public void setLifecycle(Lifecycle lifecycle) {
        if (this.lifecycle != null) {
            // Detaching from the previous lifecycle first keeps an old screen from closing a popup
            // it no longer owns.
            this.lifecycle.removeObserver(observer);
        }
        this.lifecycle = lifecycle;
        if (lifecycle != null) {
            lifecycle.addObserver(observer);
        }
    }

    @Override
    public void dismiss() {
        if (lifecycle != null) {
            lifecycle.removeObserver(observer);
            lifecycle = null;
        }
        super.dismiss();
    }
}
