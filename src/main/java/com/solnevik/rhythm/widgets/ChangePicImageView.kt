/*
 * Draws an image with a mask and a dashed outline over it, and can force a square shape. The
 * constructors set up the outline paint. onDraw paints the image first, then the full-canvas mask,
 * then a rectangle along the view's edges. isSquare switches the measuring mode and asks for a new
 * layout and redraw.
 */
package com.solnevik.rhythm.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.solnevik.rhythm.R
import com.solnevik.rhythm.utils.DensityUtils

/**
 * 更换图片的遮罩
 */
class ChangePicImageView : AppCompatImageView {
    /**
     * Property initializers below run before this body, so mOutLinePaint already exists here. The
     * stroke is 5dp wide, while the dash pattern is 20px on and 20px off in raw pixels.
     */
    constructor(context: Context?) : super(context) {
        mOutLinePaint.strokeWidth = DensityUtils.dp2px(getContext(), 5f).toFloat()
        mOutLinePaint.style = Paint.Style.STROKE
        mOutLinePaint.color = ContextCompat.getColor(getContext(), R.color._FEDE1F)
        mOutLinePaint.pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        mOutLinePaint.strokeWidth = DensityUtils.dp2px(getContext(), 5f).toFloat()
        mOutLinePaint.style = Paint.Style.STROKE
        mOutLinePaint.color = ContextCompat.getColor(getContext(), R.color._FEDE1F)
        mOutLinePaint.pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)
    }

    private val mOutLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mPath = Path()
    private var mIsSquare = true

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!mIsSquare) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Height is measured against the width spec, so an exact 300px width also gives a
            // 300px height.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawMask(canvas)
        drawOutLine(canvas)
    }

    /**
     * 绘制遮罩层
     */
    private fun drawMask(canvas: Canvas) {
        canvas.save()
        canvas.drawColor(Color.parseColor("#77000000"))
        canvas.restore()
    }

    /**
     * 绘制边框
     */
    private fun drawOutLine(canvas: Canvas) {
        // The path is reused on every draw. rewind clears the old rectangle so the new one follows
        // the current width and height.
        mPath.rewind()
        mPath.moveTo(0f, 0f)
        mPath.lineTo(width.toFloat(), 0f)
        mPath.lineTo(width.toFloat(), height.toFloat())
        mPath.lineTo(0f, height.toFloat())
        mPath.close()
        canvas.save()
        canvas.drawPath(mPath, mOutLinePaint)
        canvas.restore()
    }

    fun isSquare(square: Boolean) {
        mIsSquare = square
        requestLayout()
        invalidate()
    }
}
