/*
 * Adds optional AdvertInterface implementations to a list by loading them by class name, so a
 * build can leave any of them out. Three constants name the classes; every add method ends in
 * addOptionalAdvert, which loads the class, checks that it implements AdvertInterface, creates it
 * with its no-argument constructor and appends it. A class that is not found is skipped with an
 * info log. The two conditional methods gate the third class, first on CPS group subtype and then
 * on a configured app id, with addReyunAdvertForBytedanceIfAllowed chaining into
 * addReyunAdvertIfConfigured.
 */
package com.welnevia.advert.util;

import android.content.Context;

import com.welnevia.AdvertInterface;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.CpsInfoData;
import com.selteto.common.helper.CpsInfoUtil;
import com.selteto.common.helper.EventUtil;
import com.selteto.common.util.log.SDKLog;

import java.util.List;

/**
 * 可选广告 SDK 的按需装配入口。
 */
public final class OptionalAdvertLoader {

    private static final String TAG = "OptionalAdvertLoader";

    /**
     * Resolved by reflection only; if a class is moved or renamed without updating its string, it
     * is quietly skipped as not found.
     */
    private static final String CLASS_GDT_ADVERT =
            "com.welnevia.advert.tencent.GdtAdvert";
    private static final String CLASS_BYTEDANCE_ADVERT =
            "com.welnevia.advert.bytedance.BytedanceAdvert";
    private static final String CLASS_REYUN_ADVERT =
            "com.welnevia.advert.reyun.ReyunAdvert";

    /**
     * Static helpers only; no instances.
     */
    private OptionalAdvertLoader() {
    }

    /**
     * 添加腾讯 GDT 可选广告。
     */
    public static void addGdtAdvert(List<AdvertInterface> advertList) {
        addOptionalAdvert(advertList, CLASS_GDT_ADVERT);
    }

    /**
     * 添加字节可选广告。
     */
    public static void addBytedanceAdvert(List<AdvertInterface> advertList) {
        addOptionalAdvert(advertList, CLASS_BYTEDANCE_ADVERT);
    }

    /**
     * 配置了热云 apikey 时装配热云广告，否则上报配置错误。
     */
    public static void addReyunAdvertIfConfigured(List<AdvertInterface> advertList) {
        // The value checked is getSeAppId; null or empty reports a ConfigError and adds nothing to
        // the list.
        String apiKey = AppConfig.getInstance().getSeAppId();
        if (apiKey == null || apiKey.isEmpty()) {
            EventUtil.reportSdkError("ConfigError", "热云apikey 没配置");
            return;
        }
        addOptionalAdvert(advertList, CLASS_REYUN_ADVERT);
    }

    /**
     * 按 CPS 分组（xt / zb）决定是否为字节广告装配热云广告。
     */
    public static void addReyunAdvertForBytedanceIfAllowed(
            Context context,
            List<AdvertInterface> advertList) {
        // A null context is reported as a client error instead of being passed to getCpsInfo.
        if (context == null) {
            String msg = "字节热云装配失败：context 为空";
            SDKLog.e(TAG, msg);
            EventUtil.reportClientError("channelSdkInitedError", msg);
            return;
        }

        try {
            CpsInfoData cpsInfo = CpsInfoUtil.getCpsInfo(context);
            String cpsGroupSub = cpsInfo.getCpsGroupSub();
            // Comparison ignores case, so "XT" or "Zb" also qualify; a null subtype yields false
            // because equalsIgnoreCase(null) returns false.
            boolean shouldLoadReyun = "xt".equalsIgnoreCase(cpsGroupSub)
                    || "zb".equalsIgnoreCase(cpsGroupSub);
            SDKLog.i(
                    TAG,
                    "bytedance reyun rule: cps=" + cpsInfo.getCps()
                            + ", cpsGroupSub=" + cpsGroupSub
                            + ", shouldLoad=" + shouldLoadReyun);
            if (shouldLoadReyun) {
                addReyunAdvertIfConfigured(advertList);
            } else {
                SDKLog.i(
                        TAG,
                        "optional advert skipped by bytedance reyun rule: ReyunAdvert");
            }
        } catch (Throwable throwable) {
            // Throwable is caught, so any failure while reading CPS info, Errors included, is only
            // logged and reported.
            String msg = "字节热云装配失败：CPS 信息初始化失败：" + throwable;
            SDKLog.e(TAG, msg, throwable);
            EventUtil.reportClientError("channelSdkInitedError", msg);
        }
    }

    /**
     * 通过反射装配可选广告，类不存在时跳过。
     */
    public static void addOptionalAdvert(
            List<AdvertInterface> advertList,
            String className) {
        SDKLog.i(TAG, "optional advert 反射-开始: " + className);
        try {
            Class<?> advertClass = Class.forName(className);
            Class<? extends AdvertInterface> advertType =
                    advertClass.asSubclass(AdvertInterface.class);
            advertList.add(
                    advertType.getDeclaredConstructor().newInstance());
            SDKLog.i(TAG, "optional advert 反射-成功: " + className);
        } catch (ClassNotFoundException ignored) {
            // ClassNotFoundException is the expected case when the module is not packaged, so it
            // is logged at info level rather than as an error.
            SDKLog.i(TAG, "optional advert 反射-跳过 不存在这个类: " + className);
        } catch (Exception exception) {
            SDKLog.e(
                    TAG,
                    "optional advert 反射-失败: " + className + ", error=" + exception);
        }
    }
}
