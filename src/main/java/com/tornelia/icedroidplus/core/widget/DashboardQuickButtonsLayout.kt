/*
 * Places the visible children in one horizontally centered row of equal-width buttons with a fixed
 * gap between them. onMeasure measures every child and fixes this layout's height to the tallest
 * measured child. onLayout then picks one button width, re-measures each visible child to that
 * width and the padded height, and places them left to right.
 */
package com.tornelia.icedroidplus.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.tornelia.icedroidplus.core.R

class DashboardQuickButtonsLayout : ViewGroup {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Truncated to whole pixels; this gap goes between each pair of visible buttons, never before
     * the first or after the last.
     */
    val gapWidth = resources.getDimensionPixelOffset(
        R.dimen.dashboardlayout_menu_button_gap
    )

    private val itemMinWidth = resources.getDimensionPixelSize(
        R.dimen.dashboardlayout_menu_button_min_width
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        measureChildren(widthMeasureSpec, heightMeasureSpec)

        // Height is fixed to the tallest child
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                children.maxOf { it.measuredHeight },
                MeasureSpec.EXACTLY
            )
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        fun View.isVisible(): Boolean = visibility == View.VISIBLE

        val visibleChildren: (View) -> Boolean = { child -> child.isVisible() }

        val visibleCount = children.filter(visibleChildren).toList().size

        // With no visible children nothing is placed, which also keeps the division and the
        // non-null assertion below from meeting an empty set.
        if (visibleCount == 0) return

        val gapTotal = gapWidth * (visibleCount - 1)
        val height = b - t
        val buttonHeight = height - paddingTop - paddingBottom
        val workWidth = r - l - this.paddingStart - this.paddingEnd

        // Largest width one button may take, with the remainder dropped; e.g. 1000 px, three
        // buttons and a 20 px gap give (1000 - 40) / 3 = 320. The cap below is applied after the
        // minimum, so when this share is smaller than the minimum width the share wins.
        val minWidth = (workWidth - gapTotal) / visibleCount


        // All buttons share the widest child's width, clamped to the available share
        val maxButtonWidth = children
            .filter(visibleChildren)
            .toList()
            .maxByOrNull { it.measuredWidth }!!
            .measuredWidth
            .coerceAtLeast(itemMinWidth)
            .coerceAtMost(minWidth)

        val totalWidth = gapTotal + maxButtonWidth * visibleCount

        // Row of buttons is centered horizontally
        var nextStart = paddingStart + ((workWidth - totalWidth) / 2)

        children
            .filter(visibleChildren)
            .forEachIndexed { index, child ->
                child.measure(
                    MeasureSpec.makeMeasureSpec(
                        maxButtonWidth,
                        MeasureSpec.EXACTLY
                    ),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY)
                )
                val nextEnd = nextStart + maxButtonWidth
                val buttonTop: Int = paddingTop
                val buttonEnd: Int = height - paddingBottom
                child.layout(nextStart, buttonTop, nextEnd, buttonEnd)
                // No gap is added after the last button.
                nextStart = if (index != visibleCount - 1) nextEnd + gapWidth else nextEnd

            }
    }
}
