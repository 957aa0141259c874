/*
 * RecyclerView that snaps one page at a time and reports which page it settled on. A
 * PagerSnapHelper handles the snapping. A scroll listener waits for the idle state, asks the
 * helper which view is snapped, and passes its adapter position and holder to the single callback
 * set through addOnPagerChangeListener.
 */
package com.solnevik.rhythm.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that snaps page by page and reports the settled page.
 */
class PagerRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var mPagerSnapHelper: PagerSnapHelper

    init {
        val pagerSnapHelper = PagerSnapHelper()
        // Attaching the helper makes flings and drags stop with one item aligned.
        pagerSnapHelper.attachToRecyclerView(this)
        mPagerSnapHelper = pagerSnapHelper
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the idle state is checked, so the callback fires once after each settle
                // rather than during motion.
                if (newState == SCROLL_STATE_IDLE) {
                    // 拿到当前显示的View
                    val view: View? = layoutManager?.let { mPagerSnapHelper.findSnapView(it) }
                    view?.let {
                        val position = layoutManager?.getPosition(it)
                        val childViewHolder = getChildViewHolder(it)
                        position?.apply {
                            mOnChange?.invoke(this, childViewHolder)
                        }
                    }
                }
            }
        })
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    private var mOnChange: ((Int, ViewHolder) -> Unit)? = null
    fun addOnPagerChangeListener(onChange: (Int, ViewHolder) -> Unit) {
        mOnChange = onChange
    }
}
