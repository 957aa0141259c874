/*
 * Seek bar whose thumb moves only through setProgress and similar calls from code.
 */
package com.solnevik.rhythm.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Shows progress only: touches are ignored, so the user cannot drag the thumb; the code sets the
 * progress.
 */
class DontDragSeekBar(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs) {

    /**
     * Returning false without calling super skips the seek bar's drag handling and leaves the
     * event to the parent views.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
