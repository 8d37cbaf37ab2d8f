/*
 * Checks the channel and SDK channel from AppConfig against two fixed channel names.
 */
package com.selteto.common.helper;

import com.selteto.common.AppConfig;

public class SpecialCodeUtil {

    public static boolean isTaptapChannel() {
        return "zhuzi_taptap".equals(AppConfig.getInstance().getChannel());
    }

    public static boolean isZhuziSdkChannel() {
        return "zhuzi".equals(AppConfig.getInstance().getSdkChannel());
    }
}
