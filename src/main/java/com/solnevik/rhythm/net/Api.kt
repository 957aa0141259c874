/*
 * Declares the backend endpoints relative to the base URL in Rest. Each method returns LiveData,
 * so LiveDataCallAdapterFactory adapts it and the request starts only once the result is first
 * observed.
 */
package com.solnevik.rhythm.net

import androidx.lifecycle.LiveData

import com.solnevik.rhythm.beans.BaseBean
import com.solnevik.rhythm.beans.BaseListBean
import com.solnevik.rhythm.beans.TemplateBean
import com.solnevik.rhythm.beans.VersionBean
import com.solnevik.rhythm.beans.req.FeedBackBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface Api {
    /**
    template/GetTemplate
    Area：区域
    Type：请求类型（编辑页/定制页）
    IsTest：是	是否正式版

     */
    @GET("Template/GetTemplate")
    fun getTemplate(@Query("Area") Area: String, @Query("Type") Type: String, @Query("IsTest") IsTest: Int): LiveData<BaseListBean<TemplateBean>>

    @GET("VersionControl/GetVersion")
    fun getVersion() : LiveData<BaseBean<VersionBean>>

    /**
     * The Gson converter sends this body as JSON rather than a form, so the interceptor adds no
     * public params.
     */
    @POST("Feedback/AddFeedback")
    fun postFeedback(@Body body : FeedBackBody) : LiveData<BaseBean<Unit>>
}
