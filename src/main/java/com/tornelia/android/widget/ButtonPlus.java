/*
 * Button whose constructors each hand the view to TextViewPlus.applyThemeFont. This runs after the
 * platform constructor has read XML attributes and style, so a bold style set there is kept.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button in the property's font. */
public class ButtonPlus extends Button {

    public ButtonPlus(Context context) {
        super(context);
        TextViewPlus.applyThemeFont(this);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyThemeFont(this);
    }

    public ButtonPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextViewPlus.applyThemeFont(this);
    }
}
