/*
 * Exposes the template list and version check from Rest.api as LiveData. It also maps the device
 * locale's country to a region code for those requests.
 */
package com.solnevik.rhythm.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.solnevik.rhythm.App
import com.solnevik.rhythm.beans.BaseBean
import com.solnevik.rhythm.beans.BaseListBean
import com.solnevik.rhythm.beans.TemplateBean
import com.solnevik.rhythm.beans.VersionBean
import com.solnevik.rhythm.net.Rest

import java.util.Locale

class MainVm : ViewModel() {

    companion object {

        /**
         * Lowercase region codes that getLocal returns for recognised countries.
         */
        const val USA = "usa"
        const val CN = "cn"
        const val HK = "hk"
        const val TW = "tw"
    }

    /**
     * 获取模板列表
     */
    fun getTempList(area: String, type: String, isTest: Int): LiveData<BaseListBean<TemplateBean>> {
        return Rest.api.getTemplate(area, type, isTest)
    }

    /**
     * 检查更新
     */
    fun checkUpdate(): LiveData<BaseBean<VersionBean>> {
        return Rest.api.getVersion()
    }

    /**
     * Compares the configuration locale's country with the US, CHINA and TAIWAN locales in turn.
     * Any other country is returned as the raw country code, so a GB locale yields "GB" rather
     * than a lowercase constant.
     */
    fun getLocal(): String {
        App.get().applicationContext.run {
            if (resources.configuration.locale.country == Locale.US.country) {//美国
                return USA
            }
            if (resources.configuration.locale.country == Locale.CHINA.country) {//中国
                return CN
            }
            if (resources.configuration.locale.country == Locale.TAIWAN.country) {//台湾
                return TW
            }
            return resources.configuration.locale.country
        }
    }
}
