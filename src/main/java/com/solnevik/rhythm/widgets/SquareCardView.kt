/*
 * CardView that can be switched to take its height from its width.
 */
package com.solnevik.rhythm.widgets

import android.content.Context
import android.util.AttributeSet

import androidx.cardview.widget.CardView

class SquareCardView : CardView {
    private var mIsSquare = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mIsSquare){
            // The width spec is used for both axes, so an exact 200px width gives a 200x200 card.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun isSquare(square: Boolean) {
        mIsSquare = square
        requestLayout()
        invalidate()
    }
}
