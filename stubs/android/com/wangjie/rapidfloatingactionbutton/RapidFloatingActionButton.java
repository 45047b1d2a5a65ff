// Stands in for rapidfloatingactionbutton's RapidFloatingActionButton (library not served): the
// round button that opens and closes its menu.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RapidFloatingActionButton extends FrameLayout {

    public RapidFloatingActionButton(Context context) {
        super(context);
    }

    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
