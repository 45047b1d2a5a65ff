// Stands in for rapidfloatingactionbutton's RapidFloatingActionButton (library not served): the
// round button that opens and closes its menu.
package com.wangjie.rapidfloatingactionbutton;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class RapidFloatingActionButton extends FrameLayout {

    /** The icon in the middle of the button. */
    protected ImageView centerDrawableIv;
    private int normalColor = Color.DKGRAY;
    private int pressedColor = Color.GRAY;
    private Drawable buttonDrawable;

    public RapidFloatingActionButton(Context context) {
        this(context, null);
    }

    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RapidFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RapidFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        centerDrawableIv = new ImageView(context);
        addView(centerDrawableIv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public int getNormalColor() {
        return normalColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public int getPressedColor() {
        return pressedColor;
    }

    public void setPressedColor(int pressedColor) {
        this.pressedColor = pressedColor;
    }

    public void setButtonDrawable(Drawable drawable) {
        this.buttonDrawable = drawable;
    }

    /** Applies the colours (normal, and pressed while pressed) and the icon. */
    public void build() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressedColor, normalColor}));
        setBackground(background);
        centerDrawableIv.setImageDrawable(buttonDrawable);
    }

    /** Adds the button's own animations to its menu's expand animation. */
    public void onExpandAnimator(AnimatorSet animatorSet) {
    }

    /** Adds the button's own animations to its menu's collapse animation. */
    public void onCollapseAnimator(AnimatorSet animatorSet) {
    }
}
