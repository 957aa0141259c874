/*
 * Linear layout manager that lays out every adapter item at once instead of only the visible ones.
 * After the normal layout it scraps all views, then re-adds each item in order, left to right from
 * x 0.
 */
package com.solnevik.rhythm.widgets

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NoCacheLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(
        context,
        orientation,
        reverseLayout
    )

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        // Clears the views the normal layout placed so the loop below can attach all positions
        // from scratch.
        detachAndScrapAttachedViews(recycler)
        var totalWidth = 0
        val count = itemCount
        for (i in 0 until count) {
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            val width = getDecoratedMeasuredWidth(child)
            val height = getDecoratedMeasuredHeight(child)
            // Each child starts where the previous one ended. Widths 100 and 120 put the second
            // item at 100..220, top at 0.
            layoutDecorated(child, totalWidth, 0, totalWidth + width, height)
            totalWidth += width
        }
    }

    override fun scrollToPosition(position: Int) {
        super.scrollToPosition(position)
    }
}
