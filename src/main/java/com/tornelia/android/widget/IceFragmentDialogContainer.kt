/*
 * A container view that hides the soft keyboard on every touch it dispatches. It also restarts the
 * idle, dim and window timers of the hosting activity, but at most once every 5 seconds. Layout
 * centers each child inside the padding. A child larger than the free space is first measured
 * again at the clamped size, then placed.
 */
package com.tornelia.android.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.core.view.children

import com.tornelia.icedroidplus.core.global.utility.Utility
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager

class IceFragmentDialogContainer: ViewGroup
{
    // Cleared after each timer restart and set again by a message posted 5000 ms later; this is
    // what throttles the restarts.
    private var resetTouchTimer: Boolean = true

    // A clickable view consumes touches that no child handles, so taps on empty container space do
    // not fall through to views behind it.
    constructor(context: Context) : super(context) { this.isClickable = true }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { this.isClickable = true }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { this.isClickable = true }

    // Needs at least one child: with none, getChildAt returns null and the non-null View type
    // makes this getter throw.
    val wrappedView: View get() = this.getChildAt(0)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean
    {
        val inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Runs for every event, including moves, before any child sees the event.
        inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)

        val activity: Activity? = Utility.findActivityContext(context)

        // Restart the idle timers at most once every 5 seconds while being touched
        if (this.resetTouchTimer && activity != null)
        {
            IceTimeoutManager.getInstance().setDimLevel(activity, activity.window, 2)
            IceTimeoutManager.getInstance().startTimer(activity)
            IceTimeoutManager.getInstance().startWindowTimer(activity, activity.window)

            this.resetTouchTimer = false
            // Example: a touch at 0 ms restarts the timers, touches at 1 s and 4 s do not, and the
            // first touch after 5 s restarts them again.
            this.postDelayed({ this.resetTouchTimer = true }, 5000)
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        // Children are measured with the container's own specs, and super.onMeasure then sizes the
        // container from those specs alone, not from its children.
        this.measureChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int)
    {
        val effectiveWidth = r - l - this.paddingLeft - this.paddingRight
        val effectiveHeight = b - t - this.paddingTop - this.paddingBottom

        for (view in children)
        {
            // Clamps the child to the space left after padding, e.g. 1200 measured wide in 1000
            // free becomes 1000.
            var width = effectiveWidth.coerceAtMost(view.measuredWidth)
            var height = effectiveHeight.coerceAtMost(view.measuredHeight)

            if (height != view.measuredHeight || width != view.measuredWidth)
            {
                // The child is measured again at EXACTLY the clamped size and may still report
                // something else, so its size is clamped a second time.
                view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

                width = effectiveWidth.coerceAtMost(view.measuredWidth)
                height = effectiveHeight.coerceAtMost(view.measuredHeight)
            }

            // Centering example: 1000 free width and child width 600 give left = paddingStart +
            // 200 and right = paddingStart + 500 + 300.
            view.layout(
                this.paddingStart + (effectiveWidth - width) / 2,
                this.paddingTop + (effectiveHeight - height) / 2,
                this.paddingStart + (effectiveWidth) / 2 + width / 2,
                this.paddingTop + (effectiveHeight) / 2 + height / 2
                       )
        }
    }
}
