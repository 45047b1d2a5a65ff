/*
 * TextView that takes the theme font in every constructor; the package-level static applyThemeFont
 * does this work for it and for the sibling widgets.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.FontCacheKt;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/** A TextView in the property's font (theme attribute font_1, or font_1_bold for bold text). */
public class TextViewPlus extends TextView {

    public static final String TAG = "TextViewPlus";

    public TextViewPlus(Context context) {
        super(context);
        applyThemeFont(this);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeFont(this);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeFont(this);
    }

    /** Sets the theme's font file (from the assets) on the view, keeping its bold style. */
    static void applyThemeFont(TextView view) {
        // In the layout editor's preview the view keeps its default typeface.
        if (view.isInEditMode()) {
            return;
        }
        // Bold is read from the typeface that XML or style left on the view, so a view declared
        // bold gets font_1_bold and stays bold.
        boolean bold = view.getTypeface() != null && view.getTypeface().isBold();
        String font = new IceThemeUtils().getStyleFont(view.getContext(), bold ? R.attr.font_1_bold : R.attr.font_1);
        // An empty font name leaves the current typeface untouched.
        if (font.isEmpty()) {
            return;
        }
        try {
            // Passing the style lets the platform fake bold when the loaded font has no bold face.
            view.setTypeface(FontCacheKt.getFontFromAssets(font, view.getContext()), bold ? Typeface.BOLD : Typeface.NORMAL);
        } catch (RuntimeException e) {
            IceLogger.w(TAG, "Font not loaded: " + font, e);
        }
    }
}
