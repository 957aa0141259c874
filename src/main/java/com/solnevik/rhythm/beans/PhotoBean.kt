/*
 * Describes one image by its original path and containing folder, and is serializable; once a crop
 * path is set, getRealPath returns it instead of the original.
 */
package com.solnevik.rhythm.beans

import java.io.Serializable

data class PhotoBean(
    /**
     * 原图路径
     */
    var path: String,

    /**
     * 图片文件所在文件夹名
     */
    val bucket: String
) : Serializable {
    /**
     * 裁剪后的图片路径
     */
    var cropPath: String? = null

    /**
     * 替换后的图片的高
     */
    var assetHeight: Int = 0
    /**
     * 替换后的图片的宽
     */
    var assetWidth: Int = 0

    fun isCroped() = !cropPath.isNullOrBlank()

    fun getRealPath() = if (cropPath.isNullOrEmpty()) path else cropPath

}
