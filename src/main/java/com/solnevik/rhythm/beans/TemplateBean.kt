/*
 * Holds one template as Gson reads it: capitalized JSON keys map through SerializedName to
 * lower-case properties, while fields such as Id and Av match their keys directly. Besides the
 * media URLs, it supplies image-count limits, duration and output size.
 */
package com.solnevik.rhythm.beans

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TemplateBean(
    val Id: Long,
    @SerializedName("Name") val name: String?,
    @SerializedName("ImgUrl") var imgUrl: String?,
    val Av: String,
    val Area: String,
    @SerializedName("VideoUrl") val videoUrl: String?,
    @SerializedName("AudioUrl") val audioUrl: String?,
    @SerializedName("JsonUrl") val jsonUrl: String?,
    @SerializedName("Time") val time: Float,
    @SerializedName("ImgMaxNum") val imgMaxNum: Int,
    @SerializedName("ImgMinNum") val imgMinNum: Int,
    val Sort: Int,
    val IsTest: Int, //  IsTest = 1 , 预览模板
    val CreateDate: String,
    @SerializedName("Width") val width: Int,
    @SerializedName("Height") val height: Int,
    @SerializedName("AudioName") val audioName: String,
    val Type: String,
    @SerializedName("TemplateVideoUrl") val templateVideoUrl:String?
):Serializable {

    /**
     * 是否是预览模板
     */
    fun isPreview() = IsTest == 1

    /**
     * Square means equal width and height, e.g. 720 by 720; 720 by 1280 is not.
     */
    fun isSquare() = width == height
}
