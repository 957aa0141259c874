/*
 * Bundles a chosen template, the picked images, and the media and output paths into one
 * serializable object.
 */
package com.solnevik.rhythm.beans

import java.io.Serializable

class TransBean : Serializable {
    var tempBean: TemplateBean? = null
    var imagePaths: MutableList<Any>? = null
    var max = 0//最大张数
    var min = 0//最小张数
    var audioPath: String? = null
    var videoOutPath: String? = null
    var saveTempVideoDir: String? = null
    var jsonPath: String? = null
    /**
     * While unset, each read returns the current time afresh rather than a fixed stamp.
     */
    var createTime: Long? = null
        get() = field ?: System.currentTimeMillis()

    var prefixVideoPath: String? = null

    fun isSquare() = tempBean?.isSquare()

    fun hasPrefixVideo() = !prefixVideoPath.isNullOrBlank()
}
