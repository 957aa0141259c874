package com.solnevik.rhythm.beans

import java.io.Serializable

/**
 * Must stay Serializable, because TransBean holds one and is serialized with it.
 */
data class TemplateBean(
    val Id: Long,
    val Name: String?,
    var ImgUrl: String?,
    val Av: String,
    val Area: String,
    val VideoUrl: String?,
    val AudioUrl: String?,
    val JsonUrl: String?,
    val Time: Float,
    val ImgMaxNum: Int,
    val ImgMinNum: Int,
    val Sort: Int,
    val IsTest: Int, //  IsTest = 1 , 预览模板
    val CreateDate: String,
    val Width: Int,
    val Height: Int,
    val AudioName: String,
    val Type: String,
    val TemplateVideoUrl:String?
):Serializable {

    /**
     * 是否是预览模板
     */
    fun isPreview() = IsTest == 1

    /**
     * 720x720 is square; 720x1280 is not.
     */
    fun isSquare() = Width == Height
}
