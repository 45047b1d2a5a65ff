/*
 * Owns the fading rule of the active widgets. activeAlpha turns a view's enabled and pressed state
 * into an alpha, and this layout and the active buttons apply it on every drawable state change.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A LinearLayout used as a button (e.g. a quantity step) that fades while pressed or disabled. */
public class ActiveLinearLayout extends LinearLayout {

    /**
     * Package-private so the sibling widgets fade by the same values.
     */
    static final float PRESSED_ALPHA = 0.5f;
    static final float DISABLED_ALPHA = 0.3f;

    public ActiveLinearLayout(Context context) {
        super(context);
    }

    public ActiveLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActiveLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Reapplied on every state change, so the alpha follows press and release as they happen.
        setAlpha(activeAlpha(this));
    }

    /** The alpha an active view shows in its current state. */
    static float activeAlpha(View view) {
        // Disabled is checked first. A view that is both disabled and pressed shows 0.3, an
        // enabled pressed view shows 0.5, and any other view shows 1.
        if (!view.isEnabled()) {
            return DISABLED_ALPHA;
        }
        return view.isPressed() ? PRESSED_ALPHA : 1f;
    }
}
