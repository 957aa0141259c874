/*
 * Treats a null bean, or any status other than 200, as failed.
 */
package com.solnevik.rhythm.beans

fun <T> BaseBean<T>?.isFail() = this==null ||this.status!=200
fun <T> BaseListBean<T>?.isFail() = this==null ||this.status!=200
