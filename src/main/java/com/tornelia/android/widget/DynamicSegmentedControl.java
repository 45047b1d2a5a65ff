/*
 * RadioGroup filled in code with RadioButtonPlus segments, each taking an equal share of the row's
 * width. Every insertion re-runs updateBackgrounds over all children, because a new segment can
 * change which one is first or last and so which background it needs. The width cap is enforced in
 * onMeasure by shrinking the incoming measure spec.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioGroup;

import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * A row of segments built at run time (e.g. a thermostat's fan speeds): one RadioButtonPlus per
 * label, one checked at a time, the end segments rounded on their outer side. setMaxWidth caps the
 * row's width.
 */
public class DynamicSegmentedControl extends RadioGroup {

    private final IceThemeUtils mTheme = new IceThemeUtils();
    /**
     * MAX_VALUE means no cap; setMaxWidth maps zero or a negative value back to it.
     */
    private int maxWidth = Integer.MAX_VALUE;

    public DynamicSegmentedControl(Context context) {
        super(context);
    }

    public DynamicSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth > 0 ? maxWidth : Integer.MAX_VALUE;
        requestLayout();
    }

    public RadioButtonPlus addButton(String label) {
        return addButton(getChildCount(), label);
    }

    /** Adds a segment at the index (0 = first) and returns it. */
    public RadioButtonPlus addButton(int index, String label) {
        RadioButtonPlus button = new RadioButtonPlus(getContext());
        // A fresh view id lets the RadioGroup keep track of which segment is checked.
        button.setId(generateViewId());
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        // Removes the radio circle, so only the background and the centred label show.
        button.setButtonDrawable(null);
        button.setTextColor(mTheme.buttonTextCheckedSelector(getContext()));
        // Width 0 with weight 1 splits the row equally; an index past the end is clamped, so the
        // segment is appended.
        addView(button, Math.min(index, getChildCount()), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        updateBackgrounds();
        return button;
    }

    private void updateBackgrounds() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // A lone segment takes the single-button selector rather than a left or right end.
            if (count == 1) {
                getChildAt(i).setBackground(mTheme.roomControlsButtonBgSelector(getContext()));
            } else if (i == 0) {
                getChildAt(i).setBackground(mTheme.roomControlsLeftButtonBgSelector(getContext()));
            } else if (i == count - 1) {
                getChildAt(i).setBackground(mTheme.roomControlsRightButtonBgSelector(getContext()));
            } else {
                getChildAt(i).setBackground(mTheme.roomControlsStraightButtonBgSelector(getContext()));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only the size is lowered and the spec's mode is kept: EXACTLY 1200 with a cap of 800
        // becomes EXACTLY 800.
        if (width > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
