/*
 * Sets up process-wide state when the app starts. It keeps the App instance in a static field for
 * get() and creates one shared video cache proxy on first use. attachBaseContext runs first and
 * installs MultiDex. onCreate then stores the instance and initializes the crash screen,
 * screen-size adaptation and three analytics SDKs in a fixed order. Umeng and AppsFlyer are set up
 * on background threads, so their setup may finish after onCreate returns, while TalkingData is
 * set up on the main thread.
 */
package com.solnevik.rhythm

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.danikula.videocache.HttpProxyCacheServer
import com.simple.spiderman.SpiderMan
import com.tendcloud.tenddata.TCAgent
import com.umeng.commonsdk.UMConfigure
import java.util.concurrent.Executors
import me.jessyan.autosize.AutoAdaptStrategy
import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.utils.ScreenUtils

class App : Application() {
    companion object {

        @JvmStatic
        fun get(): App {
            // This throws a NullPointerException if called before onCreate has assigned app.
            return app!!
        }

        @JvmStatic
        fun getVideoCacheProxy(): HttpProxyCacheServer {
            // The proxy is built on the first call and reused after that; building it calls get(),
            // so this also needs onCreate to have run.
            if (videoCache == null) {
                videoCache = HttpProxyCacheServer(get())
            }
            return videoCache!!
        }

        var app: App? = null
        var videoCache: HttpProxyCacheServer? = null

    }

    override fun onCreate() {
        super.onCreate()
        app = this
        initSpiderMan()
        initAutoSize()
        initUM()
        initAppsFlyer()
        initTD()
    }

    private fun initSpiderMan() {
        SpiderMan.init(this)
    }

    private fun initUM() {
        // A new single-thread executor per call keeps this setup off the main thread and out of
        // onCreate's time; shut down, its thread ends once the setup has run.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            UMConfigure.init(this, "UMENG_APP_KEY_PLACEHOLDER", "umeng", UMConfigure.DEVICE_TYPE_PHONE, null)
            //开启日志
            UMConfigure.setLogEnabled(true)
        }
        executor.shutdown()
    }


    private fun initAutoSize() {
        // Each time AutoSize adapts an activity, this overwrites the configured screen width
        // (index 0) and height (index 1) with that activity's current screen size.
        AutoSizeConfig.getInstance().autoAdaptStrategy =object :AutoAdaptStrategy{
            override fun applyAdapt(target: Any?, activity: Activity) {
                AutoSizeConfig.getInstance().screenWidth = ScreenUtils.getScreenSize(activity)[0]
                AutoSizeConfig.getInstance().screenHeight = ScreenUtils.getScreenSize(activity)[1]
            }

        }
    }

    private fun initAppsFlyer() {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // Every callback is empty, so conversion and attribution results, and their failures,
            // are received and dropped.
            val conversionDataListener = object : AppsFlyerConversionListener {
                override fun onInstallConversionDataLoaded(conversionData: Map<String, String>?) {

                }

                override fun onInstallConversionFailure(errorMessage: String?) {

                }

                override fun onAppOpenAttribution(conversionData: Map<String, String>?) {

                }

                override fun onAttributionFailure(errorMessage: String?) {

                }


            }
            AppsFlyerLib.getInstance().init("APPSFLYER_DEV_KEY_PLACEHOLDER", conversionDataListener, applicationContext)
            AppsFlyerLib.getInstance().startTracking(this)
        }
        executor.shutdown()
    }

    private fun initTD() {
        TCAgent.init(applicationContext, "TALKINGDATA_APP_ID_PLACEHOLDER", "google play")
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installing here, before onCreate, lets classes from secondary dex files load before any
        // init code uses them.
        MultiDex.install(this)
    }
}
