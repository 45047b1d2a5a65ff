/*
 * RadioButton whose constructors each apply the theme font through TextViewPlus.applyThemeFont
 * after the platform constructor has read attributes and style, so a bold style set there is kept.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** A RadioButton in the property's font (used as a segment of toggles and segmented controls). */
public class RadioButtonPlus extends RadioButton {

    public RadioButtonPlus(Context context) {
        super(context);
        TextViewPlus.applyThemeFont(this);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyThemeFont(this);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextViewPlus.applyThemeFont(this);
    }
}
