// Stands in for rapidfloatingactionbutton's RapidFloatingActionHelper (library not served): ties a
// button to its menu; a tap on the button opens or closes the menu.
package com.wangjie.rapidfloatingactionbutton;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class RapidFloatingActionHelper {

    private final RapidFloatingActionLayout layout;
    private final RapidFloatingActionButton button;
    private final RapidFloatingActionContent content;
    private boolean expanded;

    public RapidFloatingActionHelper(Context context, RapidFloatingActionLayout layout,
                                     RapidFloatingActionButton button, RapidFloatingActionContent content) {
        this.layout = layout;
        this.button = button;
        this.content = content;
    }

    public RapidFloatingActionHelper build() {
        button.setOnClickListener(v -> toggleContent());
        return this;
    }

    public RapidFloatingActionLayout obtainRFALayout() {
        return layout;
    }

    public void toggleContent() {
        if (expanded) {
            collapseContent();
        } else {
            expandContent();
        }
    }

    public void expandContent() {
        if (expanded) return;
        expanded = true;
        layout.setExpanded(true);
        if (content.getId() == View.NO_ID) content.setId(View.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(content.getLayoutParams() == null
                ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                : content.getLayoutParams());
        // The menu is only pinned to the layout's end edge, and no dimming frame is added. The
        // library places the menu above the button and shows a tinted frame that closes the menu
        // when tapped.
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        layout.addView(content, params);
        AnimatorSet animatorSet = new AnimatorSet();
        content.onExpandAnimator(animatorSet);
        button.onExpandAnimator(animatorSet);
        animatorSet.start();
    }

    public void collapseContent() {
        if (!expanded) return;
        expanded = false;
        layout.setExpanded(false);
        AnimatorSet animatorSet = new AnimatorSet();
        content.onCollapseAnimator(animatorSet);
        button.onCollapseAnimator(animatorSet);
        animatorSet.start();
        layout.removeView(content);
    }
}
