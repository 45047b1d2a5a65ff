/*
 * Provides empty bodies for the three Animation.AnimationListener callbacks, so a subclass can
 * override a single one, such as onAnimationEnd, and inherit the rest.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.view.animation.Animation;

/** An Animation.AnimationListener that does nothing; subclasses override what they need. */
public class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
