/*
 * Custom toolbar built by inflating a layout into itself and exposing small setters for its parts.
 * Every constructor inflates the same layout and caches the title, back icon and bottom line. Most
 * setters look views up again by id, while the bottom line setters use the cached view. The back
 * title and right button are found by id each time they are needed.
 */
package com.solnevik.rhythm.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.solnevik.rhythm.R

class Toolbar1 : FrameLayout {
    /**
     * attachToRoot is true, so the inflated views become children of this frame before the lookups
     * below find them.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.layout_toolbar1, this, true)
        mToolbarTitle = findViewById(R.id.toolbar_title)
        mToolbarBackImageView = findViewById(R.id.toolbar_back)
        mToolbar_bottomLine = findViewById(R.id.toolbar_bottomLine)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_toolbar1, this, true)
        mToolbarTitle = findViewById(R.id.toolbar_title)
        mToolbarBackImageView = findViewById(R.id.toolbar_back)
        mToolbar_bottomLine = findViewById(R.id.toolbar_bottomLine)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_toolbar1, this, true)
        mToolbarTitle = findViewById(R.id.toolbar_title)
        mToolbarBackImageView = findViewById(R.id.toolbar_back)
        mToolbar_bottomLine = findViewById(R.id.toolbar_bottomLine)
    }

    private lateinit var mToolbarTitle: TextView
    private lateinit var mToolbarBackImageView: ImageView
    private lateinit var mToolbar_bottomLine: View

    fun setTitle(title: CharSequence) {
        // Makes the title visible on first use, so a title hidden in the layout appears once it is
        // set.
        findViewById<TextView>(R.id.toolbar_title).visibility = VISIBLE
        findViewById<TextView>(R.id.toolbar_title).text = title
    }

    fun setBackTitle(title: CharSequence) {
        findViewById<TextView>(R.id.toolbar_backTitle).visibility = VISIBLE
        findViewById<TextView>(R.id.toolbar_backTitle).text = title
    }

    /**
     * The same listener goes on both the back arrow and the back title, and receives whichever
     * view was tapped.
     */
    fun setOnBackClickListener(listener: (View) -> Unit) {
        findViewById<ImageView>(R.id.toolbar_back).setOnClickListener { view -> listener.invoke(view) }
        findViewById<TextView>(R.id.toolbar_backTitle).setOnClickListener {view -> listener.invoke(view) }
    }

    /**
     * Returns the view itself, so callers set its text, visibility and clicks directly.
     */
    fun getToolbarRightBtn(): TextView {
        return findViewById(R.id.toolbar_rightBtn)
    }

    fun setBottomLineVisible(isVisible: Boolean) {
        if (isVisible) {
            mToolbar_bottomLine.visibility = VISIBLE
        } else {
            // GONE removes the line from layout, so it takes no space.
            mToolbar_bottomLine.visibility = GONE
        }
    }

    fun goneBottomLine() {
        setBottomLineVisible(false)
    }
}
