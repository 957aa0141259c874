/*
 * Holds the update info returned by the version endpoint and decides from it whether to offer an
 * update, by turning dotted version strings into integers and comparing the remote one with a
 * fixed local one.
 */
package com.solnevik.rhythm.beans

import com.google.gson.annotations.SerializedName
import me.jessyan.autosize.utils.LogUtils

data class VersionBean(val IsOpen : Boolean?,/*更新开关*/
                       @SerializedName("Status") var status : Boolean?,/*app的状态*/
                       @SerializedName("Title") val title : String?,/*更新标题*/
                       @SerializedName("Description") val description : String?,/*更新内容*/
                       @SerializedName("Url") val url : String?,/*下载url*/
                       val Av : String?,/*版本号*/
                       val Cid : String?/*渠道*/) {
    /**
     * 这个版本号转化为整形
     */
    fun getVersonCode(text : String) : Int {
        // Each of the first three parts takes three digits, so "2.0.1" becomes 2000001 and "1.10"
        // 1010000; a non-numeric part throws NumberFormatException.
        val parts = text.split(".").map { it.toInt() } + listOf(0, 0)
        return parts[0] * 1000000 + parts[1] * 1000 + parts[2]
    }

    /**
     * Only an explicit false on IsOpen blocks the check, so a null switch falls through; a missing
     * Av or one that fails to parse gives false.
     */
    fun canUpdate() : Boolean {
        /*更新开关*/
        if (IsOpen == false) {
            return false
        }
        if (Av.isNullOrEmpty()) {
            return false
        }
        try {
            val remoteCode = getVersonCode(Av)
            // "1.1.1" gives 1001001, so an Av of "1.2" (1002000) makes this return true.
            val localCode = getVersonCode("1.1.1")
            LogUtils.d("remoteCode == $remoteCode")
            LogUtils.d("localCode == $localCode")
            if (remoteCode > localCode) {
                return true
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return false
    }
}
