/*
 * Draws an image with a mask and a progress line that traces the view's border. onMeasure builds a
 * clockwise rectangle path from the top-left corner and a PathMeasure for it. onDraw draws the
 * mask and then the part of that path that matches mProgress out of mMax. The caller sets the
 * maximum first, then pushes progress values, and each one triggers a redraw.
 */
package com.solnevik.rhythm.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.solnevik.rhythm.R
import com.solnevik.rhythm.utils.DensityUtils

/**
 * 保存视频UI
 */
class SaveVideoImageView : AppCompatImageView {
    /**
     * Property initializers run before this body, so the 10f default of mLineWidth is replaced
     * here by 10dp in pixels.
     */
    constructor(context: Context?) : super(context) {
        mPaint.color = ContextCompat.getColor(getContext(), R.color._FEDE1F)
        mLineWidth = DensityUtils.dp2px(getContext(), 10f).toFloat()
        mPaint.strokeWidth = mLineWidth
        mPaint.style = Paint.Style.STROKE
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        mPaint.color = ContextCompat.getColor(getContext(), R.color._FEDE1F)
        mLineWidth = DensityUtils.dp2px(getContext(), 10f).toFloat()
        mPaint.strokeWidth = mLineWidth
        mPaint.style = Paint.Style.STROKE
    }

    private var mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mProgress = 0
    private var mMax = 0
    private var mLineWidth = 10f
    private val mPath = Path()

    private var isSquare: Boolean = false

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isSquare) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        // The path is rebuilt on each measure so the border length follows the new size.
        // mPathMeasure only exists after the first measure, so drawing depends on that order.
        mPath.rewind()
        mPath.apply {
            reset()
            moveTo(0f, 0f)
            lineTo(measuredWidth.toFloat(), 0f)
            lineTo(measuredWidth.toFloat(), measuredHeight.toFloat())
            lineTo(0f, measuredHeight.toFloat())
            close()
        }
        mPathMeasure = PathMeasure(mPath, true)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 绘制遮罩层
        drawMask(canvas)
        // 绘制进度
        drawProgress(canvas)
    }

    private fun drawProgress(canvas: Canvas) {
        // Zero progress draws nothing beyond the mask.
        if (mProgress == 0) return
        val path = Path()
        val length = mPathMeasure.length
        val offset = 0f
        // The Int max divided by the Float length gives units per pixel. With max 100 and a
        // 100x100 view (length 400), 0.25 per pixel, progress 50 gives 200px, which covers the top
        // and right edges.
        val stop = mProgress / (mMax / length)
        mPathMeasure.getSegment(offset, stop, path, true)

        canvas.drawPath(path, mPaint)
    }

    /**
     * 绘制遮罩层
     */
    private fun drawMask(canvas: Canvas) {
        canvas.save()
        canvas.drawColor(Color.parseColor("#77000000"))
        canvas.restore()
    }

    private lateinit var mPathMeasure: PathMeasure

    /**
     * postInvalidate lets progress be set from any thread.
     */
    fun setProgress(progress: Int) {
        mProgress = progress
        postInvalidate()
    }

    /**
     * Does not redraw, so set it before progress arrives.
     */
    fun setMax(max: Int) {
        mMax = max
    }

    /**
     * Unlike the other setters, this only requests a layout; the path is rebuilt in that measure
     * pass.
     */
    fun isSquare(isSquare: Boolean) {
        this.isSquare = isSquare
        requestLayout()
    }
}
