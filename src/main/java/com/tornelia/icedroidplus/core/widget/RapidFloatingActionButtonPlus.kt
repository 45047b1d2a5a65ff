/*
 * Extends the library floating action button so its center icon turns 90 degrees when the menu
 * expands and back when it collapses. Each expand or collapse hook retargets one shared rotation
 * animator and adds it to the animator set the library passes in, remembering that set so
 * endAnimation can finish it. build changes how the icon is scaled once the library has built the
 * button.
 */
package com.tornelia.icedroidplus.core.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import com.tornelia.icedroidplus.core.R
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton

class RapidFloatingActionButtonPlus : RapidFloatingActionButton {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    private var lastAnimator: Animator? = null
    private val interpolator = OvershootInterpolator()

    private val drawableAnimator = ObjectAnimator()

    override fun onExpandAnimator(animatorSet: AnimatorSet?) {
        var marginHuge = R.dimen.margin_huge
        // Cancelling first stops a rotation still running in the other direction before its values
        // are replaced.
        drawableAnimator.cancel()
        drawableAnimator.target = centerDrawableIv
        // Degrees on the view's rotation property; the overshoot interpolator swings past the end
        // value briefly before settling.
        drawableAnimator.setFloatValues(0.0f, 90.0f)
        drawableAnimator.propertyName = "rotation"
        drawableAnimator.interpolator = interpolator
        animatorSet?.playTogether(drawableAnimator)
        // Stored even when null, which makes a later endAnimation do nothing.
        lastAnimator = animatorSet
    }

    override fun onCollapseAnimator(animatorSet: AnimatorSet?) {
        drawableAnimator.cancel()
        drawableAnimator.target = centerDrawableIv
        drawableAnimator.setFloatValues(90f, 0f)
        drawableAnimator.propertyName = "rotation"
        drawableAnimator.interpolator = interpolator
        animatorSet?.playTogether(drawableAnimator)
        lastAnimator = animatorSet
    }

    override fun build() {
        super.build()

        // Scales the icon to fit inside the image view while keeping its aspect ratio.
        centerDrawableIv.scaleType = ImageView.ScaleType.FIT_CENTER

        centerDrawableIv.clearAnimation()

        // Kept so the same drawable can be set back after clearing.
        val moveBitmap = centerDrawableIv.drawable

        // Re-setting the drawable refreshes the icon after the scale type change
        centerDrawableIv.setImageDrawable(null)
        centerDrawableIv.setImageDrawable(moveBitmap)
    }

    fun endAnimation() {
        // end() jumps the set to its final values, leaving the icon at 90 or 0 degrees; clearing
        // the reference makes repeated calls do nothing.
        lastAnimator?.end()
        lastAnimator = null
    }
}
