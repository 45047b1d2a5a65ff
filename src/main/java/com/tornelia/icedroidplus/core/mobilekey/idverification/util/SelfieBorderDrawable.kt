/*
 * Draws eight stroked lines that form L-shaped brackets at the four corners of the drawable's
 * bounds, with each arm a third of the side length. Color and stroke width are set once on the
 * Paint, and setAlpha and setColorFilter change that same Paint, so every line follows them.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.tornelia.icedroidplus.core.R

/**
 * Drawable of green cut corners to show around the camera preview
 */
internal class SelfieBorderDrawable(context: Context) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.camera_border_green)
        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.camera_border_stroke_width).toFloat()
        style = Paint.Style.STROKE
    }

    override fun draw(canvas: Canvas) {
        // Empty bounds have no size to divide, so nothing is drawn.
        if (bounds.isEmpty) return;
        // Example: bounds of 300 by 600 give 100 px horizontal arms and 200 px vertical arms,
        // which leaves a 100 px gap in the middle of the top and bottom edges.
        val thirdWidth = bounds.width() / 3f
        val thirdHeight = bounds.height() / 3f
        // top left corner
        canvas.drawLine(0f, 0f, 0f, thirdHeight, paint) // vertical      |
        canvas.drawLine(0f, 0f, thirdWidth, 0f, paint)  // horizontal    ―
        // top right corner
        canvas.drawLine(bounds.width() - thirdWidth, 0f, bounds.width().toFloat(), 0f, paint) // horizontal
        canvas.drawLine(bounds.width().toFloat(), 0f, bounds.width().toFloat(), thirdHeight, paint) // vertical
        // bottom right corner
        canvas.drawLine(bounds.width().toFloat(), bounds.height() - thirdHeight, bounds.width().toFloat(), bounds.height().toFloat(), paint) // vertical
        canvas.drawLine(bounds.width().toFloat(), bounds.height().toFloat(), bounds.width() - thirdWidth, bounds.height().toFloat(), paint) // horizontal
        // bottom left corner
        canvas.drawLine(0f, bounds.height() - thirdHeight, 0f, bounds.height().toFloat(), paint) // vertical
        canvas.drawLine(0f, bounds.height().toFloat(), thirdWidth, bounds.height().toFloat(), paint) // horizontal
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
