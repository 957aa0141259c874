package com.solnevik.rhythm.beans

open class BaseBean<T>(
    val status: Int = 0,
    val msg: String = "",
    val data: T? = null
) {
    /**
     * Only status 200 counts as success; the default status 0 fails.
     */
    fun isOK(): Boolean = status == 200

    /**
     * @return true if data is not null
     */
    open fun haveData(): Boolean = data != null

    /**
     * @return true if data is null
     */
    open fun noData(): Boolean = data == null
}
