/*
 * Span that sets a given typeface on the paint both when text is measured and when it is drawn, so
 * measured widths match what is drawn. Requested style bits that the typeface lacks are imitated
 * on the paint instead.
 */
package com.tornelia.android.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span drawing its text in a given typeface; a bold or italic style the typeface lacks is faked.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;
    private final int style;

    public CustomTypefaceSpan(String family, Typeface typeface, int style) {
        super(family);
        this.typeface = typeface;
        this.style = style;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        // Only bits that are requested but missing from the typeface are faked: BOLD_ITALIC (3)
        // over a bold typeface (1) gives 3 & ~1 = 2, so only the skew is applied.
        int fake = style & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
        if ((fake & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
        paint.setTypeface(typeface);
    }
}
