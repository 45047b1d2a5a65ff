// Stands in for rapidfloatingactionbutton's RapidFloatingActionContent (library not served): the
// menu shown above the button while it is expanded.
package com.wangjie.rapidfloatingactionbutton;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RapidFloatingActionContent extends LinearLayout {

    public RapidFloatingActionContent(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Puts the menu's view into this content. */
    public RapidFloatingActionContent setRootView(View rootView) {
        removeAllViews();
        addView(rootView);
        return this;
    }

    /** Adds the content's own animations to the expand animation. */
    public void onExpandAnimator(AnimatorSet animatorSet) {
    }

    /** Adds the content's own animations to the collapse animation. */
    public void onCollapseAnimator(AnimatorSet animatorSet) {
    }
}
