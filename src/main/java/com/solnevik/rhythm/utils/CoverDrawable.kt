/*
 * Placeholder that fills its bounds with one rounded rectangle and reports the ImageView's current
 * size as its intrinsic size.
 */
package com.solnevik.rhythm.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * Grey rounded card shown while a cover loads; sized to the ImageView once it is laid out, with
 * the same 8dp corners as the loaded cover.
 */
class CoverDrawable(private val imageView: ImageView) : Drawable() {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E6E6E6") }
    private val mRadius = DensityUtils.dp2px(imageView.context, 8f).toFloat()
    private val mRect = RectF()

    override fun draw(canvas: Canvas) {
        // Bounds are read on every draw so a resize after creation is followed, and mRect is
        // reused to avoid allocating while drawing.
        mRect.set(bounds)
        canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint)
    }

    /**
     * Before layout the view's width is 0, and -1 then means the drawable has no intrinsic width.
     */
    override fun getIntrinsicWidth(): Int = if (imageView.width > 0) imageView.width else -1

    override fun getIntrinsicHeight(): Int = if (imageView.height > 0) imageView.height else -1

    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        mPaint.colorFilter = colorFilter
    }

    /**
     * TRANSLUCENT because the area outside the rounded corners stays unpainted.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
