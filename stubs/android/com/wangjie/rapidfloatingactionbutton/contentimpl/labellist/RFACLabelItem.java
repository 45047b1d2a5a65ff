// Stands in for rapidfloatingactionbutton's RFACLabelItem (library not served): one entry of a
// label-list menu (its text, icon and the object it stands for).
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.graphics.drawable.Drawable;

public class RFACLabelItem<T> {

    private String label;
    private Drawable drawable;
    private T wrapper;
    private Integer iconNormalColor;
    private Integer iconPressedColor;

    public String getLabel() {
        return label;
    }

    public RFACLabelItem<T> setLabel(String label) {
        this.label = label;
        return this;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public RFACLabelItem<T> setDrawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public T getWrapper() {
        return wrapper;
    }

    public RFACLabelItem<T> setWrapper(T wrapper) {
        this.wrapper = wrapper;
        return this;
    }

    public Integer getIconNormalColor() {
        return iconNormalColor;
    }

    public RFACLabelItem<T> setIconNormalColor(int iconNormalColor) {
        this.iconNormalColor = iconNormalColor;
        return this;
    }

    public Integer getIconPressedColor() {
        return iconPressedColor;
    }

    public RFACLabelItem<T> setIconPressedColor(int iconPressedColor) {
        this.iconPressedColor = iconPressedColor;
        return this;
    }
}
