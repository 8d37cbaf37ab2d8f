/*
 * Builds the addresses of the user, privacy, third-party and children's privacy agreements. The
 * first two prefer an address configured in AppConfig. When that is empty, they choose a mainland
 * or overseas page by isOverseas, adding the source channel to the mainland one and the device
 * region language to the overseas one. The last two always use a fixed mainland page plus the
 * source channel.
 */
package com.selteto.ui.compose

import com.selteto.common.AppConfig
import com.selteto.common.helper.DeviceHelper

object AgreementUrlHelper {

    /**
     * 获取用户协议链接
     */
    fun getUserAgreementUrl(): String {
        val appId = AppConfig.getInstance().appId
        val language = DeviceHelper.getRegionLanguage()
        // An empty string means no custom address is configured, which selects one of the built-in
        // pages below.
        val customUrl = AppConfig.getInstance().getAgreementUrl()

        return if (customUrl.isNotEmpty()) {
            AppConfig.getInstance().getAgreementUrl()
        } else if (!AppConfig.getInstance().isOverseas()) {
            "https://pages.cn-portal.example/userAgreement/${appId}/cn/" +
                "?source_channel=${AppConfig.getInstance().getSourceChannel()}"
        } else {
            "https://pages.global-portal.example/userAgreement/${appId}/$language/"
        }
    }

    /**
     * 获取隐私协议链接
     */
    fun getPrivacyAgreement(): String {
        val language = DeviceHelper.getRegionLanguage()
        val appId = AppConfig.getInstance().appId
        val customUrl = AppConfig.getInstance().getPrivacyUrl()

        return if (customUrl.isNotEmpty()) {
            AppConfig.getInstance().getPrivacyUrl()
        } else if (!AppConfig.getInstance().isOverseas()) {
            "https://pages.cn-portal.example/privacyAgreement/${appId}/cn/" +
                "?source_channel=${AppConfig.getInstance().getSourceChannel()}"
        } else {
            "https://pages.global-portal.example/privacyAgreement/$appId/$language/"
        }
    }

    /**
     * 获取第三方协议链接
     */
    fun getThirdPartyAgreement(): String {
        return "https://pages.cn-portal.example/customPage/5/" +
            "?source_channel=${AppConfig.getInstance().getSourceChannel()}"
    }

    /**
     * 获取儿童隐私协议链接
     */
    fun getChildrenPrivacyAgreement(): String {
        return "https://pages.cn-portal.example/customPage/16/" +
            "?source_channel=${AppConfig.getInstance().getSourceChannel()}"
    }
}
