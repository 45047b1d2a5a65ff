/*
 * Sets its alpha from ActiveLinearLayout.activeAlpha on every drawable state change, so it shares
 * one fading rule with the other active widgets.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An ImageButton that fades while pressed or disabled. */
public class ActiveImageButton extends ImageButton {

    public ActiveImageButton(Context context) {
        super(context);
    }

    public ActiveImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActiveImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Disabled shows 0.3, pressed shows 0.5, and any other state is fully opaque.
        setAlpha(ActiveLinearLayout.activeAlpha(this));
    }
}
