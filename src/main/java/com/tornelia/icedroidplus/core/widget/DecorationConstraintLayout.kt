/*
 * Draws a one-density-pixel outline in the dashboard font color around the children of a
 * ConstraintLayout, using the first, second-last and last child as anchors. The three are cached
 * after inflation and read on each draw, so the frame follows their laid-out positions. The frame
 * extends half the last child's width beyond it on each side, starts one and a half last-child
 * heights above the first child and ends at the last child's vertical middle. The side lines break
 * from a tenth of the first child's height above it to the same distance below the second-last
 * child.
 */
package com.tornelia.icedroidplus.core.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

class DecorationConstraintLayout: ConstraintLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private lateinit var lastChild: View
    private lateinit var firstChild: View
    private lateinit var secondLastChild: View

    private val rect = RectF()

    private val iceThemeUtils = IceThemeUtils()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = iceThemeUtils.dashboardFontColor(context).defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.BEVEL
        // One density-independent pixel converted to pixels, e.g. 2 px at density 2.
        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f,
            resources.displayMetrics)
    }

    init {
        // ViewGroups skip onDraw by default; without this the frame is never drawn.
        setWillNotDraw(false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The anchors are set only with at least two children, matching the guard in onDraw that
        // keeps the lateinit fields from being read while unset.
        if(childCount >= 2) {
            firstChild = getChildAt(0)
            secondLastChild = getChildAt(childCount-2)
            lastChild = getChildAt(childCount-1)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if(childCount < 2) return

        // Frame around the children, open at the sides next to the content
        rect.apply {
            // E.g. a last child at left 100 with width 200 gives a frame from 0 to 400.
            left = lastChild.left - 0.5f * lastChild.width
            top = firstChild.top - 1.5f * lastChild.height
            right = lastChild.right + 0.5f * lastChild.width
            bottom = lastChild.top + 0.5f * (lastChild.bottom - lastChild.top)

            canvas.drawLine(this.left, top, right,top, paint)

            canvas.drawLine(this.left,bottom, right,bottom, paint)

            canvas.drawLine(this.left, top, this.left, firstChild.top - 0.1f * firstChild.height, paint)
            canvas.drawLine(this.right, top, this.right,firstChild.top - 0.1f * firstChild.height, paint)

            canvas.drawLine(this.left, secondLastChild.bottom + 0.1f * firstChild.height, this.left, bottom, paint)
            canvas.drawLine(this.right, secondLastChild.bottom + 0.1f * firstChild.height, this.right, bottom, paint)
        }
    }


}
