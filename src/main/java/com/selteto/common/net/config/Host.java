/*
 * Resolves the base URL for two backends, one from getZhuziHost and one from getBambooHost, by
 * reading AppConfig on every call. A non-empty URL set in AppConfig wins outright. Otherwise the
 * region flag picks the overseas or CN constant, and the dev flag turns that constant into a test
 * host by renaming its first host label.
 */
package com.selteto.common.net.config;

import android.text.TextUtils;

import com.selteto.common.AppConfig;

public class Host {
    public final static String ZHUZI_OVERSEA_URL = "https://sdk.global-service.example";
    public final static String ZHUZI_CN_URL = "https://sdk.cn-service.example";
    public final static String BAMBOO_OVERSEA_URL = "https://api.global-service.example";
    public final static String BAMBOO_CN_URL = "https://api.cn-service.example";

    /**
     * In dev mode the leading sdk label becomes sdk-test overseas and sdk-t1 in CN. In production
     * the constant is returned unchanged.
     */
    public static String getZhuziHost() {
        String zhuziUrl = AppConfig.getInstance().getZhuziUrl();
        if (!TextUtils.isEmpty(zhuziUrl)) {
            return zhuziUrl;
        } else {
            if (AppConfig.getInstance().isOverseas()) {
                if (AppConfig.getInstance().getIsDev()) {
                    return ZHUZI_OVERSEA_URL.replace("https://sdk", "https://sdk-test");
                }
                return ZHUZI_OVERSEA_URL;
            }
            if (AppConfig.getInstance().getIsDev()) {
                return ZHUZI_CN_URL.replace("https://sdk", "https://sdk-t1");
            }
            return ZHUZI_CN_URL;
        }
    }

    /**
     * Follows the same order as getZhuziHost with the api label: api-test overseas and api-t1 in
     * CN when the dev flag is set.
     */
    public static String getBambooHost() {
        String bambooUrl = AppConfig.getInstance().getBambooUrl();
        if (!TextUtils.isEmpty(bambooUrl)) {
            return bambooUrl;
        } else {
            if (AppConfig.getInstance().isOverseas()) {
                if (AppConfig.getInstance().getIsDev()) {
                    return BAMBOO_OVERSEA_URL.replace("https://api", "https://api-test");
                }
                return BAMBOO_OVERSEA_URL;
            }
            if (AppConfig.getInstance().getIsDev()) {
                return BAMBOO_CN_URL.replace("https://api", "https://api-t1");
            }
            return BAMBOO_CN_URL;
        }
    }
}
