// Stands in for rapidfloatingactionbutton's RapidFloatingActionLayout (library not served): the
// frame that holds a floating action button and, while expanded, its menu.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RapidFloatingActionLayout extends RelativeLayout {

    public RapidFloatingActionLayout(Context context) {
        super(context);
    }

    public RapidFloatingActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean expanded;

    /** True while the menu is open. */
    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
