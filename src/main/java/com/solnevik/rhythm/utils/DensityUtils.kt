/*
 * Converts dp to pixels using the context's screen density.
 */
package com.solnevik.rhythm.utils

import android.content.Context

object DensityUtils {
    /**
     * Rounded to the nearest pixel.
     */
    fun dp2px(context: Context, dp: Float): Int {
        // Example: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, truncated to 5.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
