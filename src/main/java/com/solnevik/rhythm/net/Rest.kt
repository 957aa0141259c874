package com.solnevik.rhythm.net

import com.readystatesoftware.chuck.ChuckInterceptor
import com.solnevik.rhythm.App
import com.solnevik.rhythm.utils.Config

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Rest {
    var debug_host = "http://192.168.1.111:6092/api/"

    var release_host = "https://app-host.example/api/"//正式环境的

    /**
     * Retrofit requires the base URL to end with a slash. Read when the api is first built, so a
     * release_host set before that (a test's or a local server's) is the one used.
     */
    val baseUrl get() = if (Config.IS_DEBUG) release_host else release_host
    /**
     * Built on first access, so App.get() must already return the application by then.
     */
    val api : Api by lazy {
        val retrofit : Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().connectTimeout(20 , TimeUnit.SECONDS)
                .addInterceptor(PublicParamsInterceptor())
                .addInterceptor(ChuckInterceptor(App.get())).build()).build()
        retrofit.create(Api::class.java)
    }
}
