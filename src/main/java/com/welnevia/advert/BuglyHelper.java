/*
 * Starts Bugly crash reporting at most once per process from AppConfig values, and forwards user,
 * device and extra data to Bugly only after that start succeeded.
 */
package com.welnevia.advert;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.model.DeviceInfo;

public class BuglyHelper {
    /**
     * isInitBugly blocks repeat starts, and isAvailable becomes true only after every init call
     * below succeeded.
     */
    private static boolean isInitBugly;
    private static boolean isAvailable;

    public static void initBugly(Context context) {
        if (isInitBugly) {
            return;
        }
        // Set before the attempt, so a missing app ID or a failed init is never retried and the
        // setters below stay no-ops.
        isInitBugly = true;
        String buglyAppId = AppConfig.getInstance().getBuglyAppId();
        if (!TextUtils.isEmpty(buglyAppId)) {
            try {
                // The third argument passes the dev flag as Bugly's debug switch.
                CrashReport.initCrashReport(context, buglyAppId, AppConfig.getInstance().getIsDev());
                CrashReport.setAppChannel(context, AppConfig.getInstance().getSdkChannel());
                CrashReport.setDeviceModel(context, DeviceHelper.getDeviceModel());
                CrashReport.setDeviceId(context, Common.get().getDeviceId());
                isAvailable = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void setSdkExtraData(Context context, String key, String value) {
        if (isAvailable) {
            CrashReport.setSdkExtraData(context, key, value);
        }
    }

    public static void setUserId(String uid) {
        if (isAvailable) {
            CrashReport.setUserId(uid);
        }
    }

    public static void setDeviceId(Context context) {
        if (isAvailable) {
            // The device id here comes from DeviceInfo, while initBugly takes it from
            // Common.get().getDeviceId().
            CrashReport.setDeviceId(context, DeviceInfo.getDeviceId());
        }
    }
}
