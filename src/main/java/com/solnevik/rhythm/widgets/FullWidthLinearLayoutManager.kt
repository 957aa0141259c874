/*
 * Horizontal linear layout manager whose measured width is a multiple of the space its parent
 * offers, so the list can be several screens wide.
 */
package com.solnevik.rhythm.widgets

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FullWidthLinearLayoutManager(context: Context?, count: Int) :
    LinearLayoutManager(context, HORIZONTAL, false) {
    var context: Context? = null
    var count = 1

    override fun onMeasure(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        widthSpec: Int,
        heightSpec: Int
    ) {
        val width = chooseSize(widthSpec, paddingLeft + paddingRight, 0)
        val height = chooseSize(heightSpec, paddingTop + paddingBottom, 0)
        // Children are never measured here; the size comes only from the specs. With an exact
        // 360px width and count 3, the list measures 1080px wide.
        setMeasuredDimension(width * count, height)
    }

    init {
        this.context = context
        this.count = count
    }
}
