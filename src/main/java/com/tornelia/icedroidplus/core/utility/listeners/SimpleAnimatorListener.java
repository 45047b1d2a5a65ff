/*
 * Provides empty bodies for all four Animator.AnimatorListener callbacks, including
 * onAnimationCancel. It is the counterpart for property Animators of SimpleAnimationListener,
 * which serves view Animations.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.animation.Animator;

/** An Animator.AnimatorListener that does nothing; subclasses override what they need. */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
