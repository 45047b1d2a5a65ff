/*
 * Sets its alpha from ActiveLinearLayout.activeAlpha whenever its drawable state changes, so it
 * fades like the other active widgets.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A ButtonPlus that shows it is pressed or disabled by fading (its background comes from the screen). */
public class ActiveButtonPlus extends ButtonPlus {

    public ActiveButtonPlus(Context context) {
        super(context);
    }

    public ActiveButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActiveButtonPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after super, so the state read by activeAlpha is the new one. Disabled gives 0.3,
        // pressed gives 0.5, otherwise 1.
        setAlpha(ActiveLinearLayout.activeAlpha(this));
    }
}
