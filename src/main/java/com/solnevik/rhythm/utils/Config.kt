/*
 * Holds app-wide boolean switches; IS_DEBUG is a plain val, not a compile-time const.
 */
package com.solnevik.rhythm.utils

class Config {
    companion object {
        val IS_DEBUG = false
        const val IS_FOREIGN = true
    }
}
