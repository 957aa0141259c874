/*
 * Wraps an untyped list of assets; the inner Asset class has no members.
 */
package com.solnevik.rhythm.beans

class LottieDataBean(val assets: List<Any>) {
    inner class Asset
}
