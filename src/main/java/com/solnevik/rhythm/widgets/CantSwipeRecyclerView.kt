/*
 * Shows a list the user cannot drag. It never intercepts touches, so children still receive taps,
 * and it reports every touch that reaches it as handled.
 */
package com.solnevik.rhythm.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that consumes touch events without intercepting or scrolling.
 */
class CantSwipeRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        return false
    }

    /**
     * Returning true without calling super skips RecyclerView's own drag handling, so no gesture
     * scrolls the list.
     */
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        return true
    }
}
