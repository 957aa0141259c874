/*
 * Adds a fixed set of common parameters to outgoing requests. A GET gets them as query parameters
 * and a POST form gets them as extra fields, while other bodies and methods pass through
 * unchanged.
 */
package com.solnevik.rhythm.net

import com.solnevik.rhythm.utils.DeviceUtil

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

/**
 * 添加公共参数的拦截器
 */
class PublicParamsInterceptor : Interceptor {

    companion object {
        /**
         * Built once when the class loads, so the Mac value is read only at that time.
         */
        val params : HashMap<String , String> = hashMapOf(
            Pair("Cid" , "Solnevik_Android"),
            Pair("Av" , "1.1.1"),
            Pair("Mac" , DeviceUtil.getWifiMacAddress()),
            Pair("Did" , "devicesID"),
            Pair("Chn" , "渠道号"),
            Pair("Cc" , "CN"),
            Pair("Lang" , "zh")
        )
    }

    override fun intercept(chain : Interceptor.Chain) : Response {
        val request = chain.request()
        var requestNew : Request? = null
        when (request.method().toLowerCase()) {
            "get" -> {
                /*get请求添加公共参数*/
                val builder = request.url().newBuilder()
                params.entries.forEach {
                    // addQueryParameter appends, so a key already in the URL ends up there twice.
                    builder.addQueryParameter(it.key , it.value)
                }

                requestNew = request.newBuilder().url(builder.build()).build()
            }
            "post" -> {
                if (request.body() is FormBody) {
                    /*post请求添加公共参数*/
                    val builder = FormBody.Builder()
                    // A form body can't be edited in place, so the original fields are copied
                    // first, in order, and the common params follow them.
                    for (i in 0 until (request.body() as FormBody).size()) {
                        builder.add((request.body() as FormBody).name(i) , (request.body() as FormBody).value(i))
                    }
                    params.entries.forEach {
                        builder.add(it.key , it.value)
                    }
                    requestNew = request.newBuilder().post(builder.build()).build()
                } else if (request.body() is MultipartBody) {
                    requestNew = request
                }
            }
        }
        // JSON and multipart POST bodies and all other methods leave requestNew null or equal to
        // the original, so those requests go on unchanged.
        return chain.proceed(requestNew ?: request)
    }
}
