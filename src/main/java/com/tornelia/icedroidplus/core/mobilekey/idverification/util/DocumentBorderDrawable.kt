/*
 * Drawable that outlines an ID card shape over the document camera. draw fits the card's aspect
 * ratio into the bounds, insets it by half the stroke width so the line is not clipped at the
 * edges, and centres it.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.tornelia.icedroidplus.core.R

/**
 * Green frame of an ID card (ISO ID-1, 85.6 x 54 mm) centred in the camera preview, as wide as the
 * bounds allow; the document is to be placed inside it.
 */
internal class DocumentBorderDrawable(context: Context) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.camera_border_green)
        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.camera_border_stroke_width).toFloat()
        style = Paint.Style.STROKE
    }

    override fun draw(canvas: Canvas) {
        // Empty bounds draw nothing, which avoids computing a zero or negative frame.
        if (bounds.isEmpty) return
        val inset = paint.strokeWidth / 2
        var width = bounds.width() - 2 * inset
        // Example: bounds 1000 x 400 with stroke 8 give inset 4. Width 992 gives height 625.8,
        // which is taller than 392. So height becomes 392 and width 621.4, with left at 189.3 and
        // corner radius 31.1.
        var height = width / ID_CARD_RATIO
        if (height > bounds.height() - 2 * inset) {
            height = bounds.height() - 2 * inset
            width = height * ID_CARD_RATIO
        }
        val left = bounds.left + (bounds.width() - width) / 2
        val top = bounds.top + (bounds.height() - height) / 2
        val corner = width / 20
        canvas.drawRoundRect(RectF(left, top, left + width, top + height), corner, corner, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because only an outline is stroked and the rest of the bounds stays
     * uncovered.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val ID_CARD_RATIO = 85.6f / 54f
    }
}
