/*
 * Narrows the data checks so that an empty list counts the same as no data.
 */
package com.solnevik.rhythm.beans

class BaseListBean<T> : BaseBean<List<T>>() {
    override fun haveData(): Boolean {
        return super.data != null && !super.data!!.isEmpty()
    }

    override fun noData(): Boolean {
        return super.data == null || super.data!!.isEmpty()
    }
}
