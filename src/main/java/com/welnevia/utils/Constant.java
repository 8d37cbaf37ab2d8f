package com.welnevia.utils;

import com.selteto.ui.compose.AgreementUrlHelper;

/**
 * Agreement page links for the SDK screens. The links are built in one place,
 * AgreementUrlHelper, so the Java screens and the Compose screens always open the same pages.
 */
public class Constant {

    /**
     * 用户协议链接
     */
    public static String getUserAgreementUrl() {
        return AgreementUrlHelper.INSTANCE.getUserAgreementUrl();
    }

    /**
     * 隐私协议链接
     */
    public static String getPrivacyAgreement() {
        return AgreementUrlHelper.INSTANCE.getPrivacyAgreement();
    }

    /**
     * 儿童隐私协议链接
     */
    public static String getChildrenPrivacyAgreement() {
        return AgreementUrlHelper.INSTANCE.getChildrenPrivacyAgreement();
    }

    /**
     * 第三方协议链接
     */
    public static String getThirdPartyAgreement() {
        return AgreementUrlHelper.INSTANCE.getThirdPartyAgreement();
    }
}
