/*
 * ScrollView that forwards each scroll position change to at most one listener, after the platform
 * has handled it. Setting a new listener replaces the old one, and null stops the callbacks.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that tells a listener where it scrolled to (for parallax headers). */
public class IceScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener;

    public IceScrollView(Context context) {
        super(context);
    }

    public IceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IceScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            // The view itself is passed along so one listener can serve several scroll views; x
            // and y are the new offsets, and oldx and oldy the previous ones.
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(IceScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
