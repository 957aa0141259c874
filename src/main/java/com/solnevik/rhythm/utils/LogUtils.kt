/*
 * Writes debug messages to Logcat, all under one fixed tag.
 */
package com.solnevik.rhythm.utils

import android.util.Log

class LogUtils {
    companion object {
        const val TAG = "Rhythm"
        fun d(msg: String) {
            Log.d(TAG, msg)
        }
    }
}
