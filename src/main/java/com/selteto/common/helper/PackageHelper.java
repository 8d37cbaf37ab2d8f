/*
 * Reads facts about the running app from the PackageManager: manifest meta-data, package name,
 * label, version and launcher activity, plus whether the current process is the main one.
 * Meta-data and launcher lookups use a caller's Context. Name, label and version lookups use the
 * shared context from Common, which must be set first. Failures mostly fall back to "", 0 or a
 * given default, but getAppName returns null.
 */
package com.selteto.common.helper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.selteto.common.Common;

import java.util.List;

/**
 * 包信息
 *
 */
public class PackageHelper {

    /**
     * 获取app meta-data 数据 string
     */
    public static String getMetaDataStr(Context context, String key) {
        // GET_META_DATA is needed for metaData to be filled in; a missing key makes
        // Bundle.getString return null, while "" comes back only when the package lookup fails.
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(key);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取app meta-data 数据 int
     * 值小于1或出错时返回默认值
     */
    public static int getMetaDataInt(Context context, String key, int def) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt yields 0 for a missing or non-int entry, which the check below turns
            // into def; e.g. values 0 and -2 give def, 3 gives 3.
            int value = appInfo.metaData.getInt(key);
            if (value < 1) {
                return def;
            }
            return value;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * 获取app meta-data 数据 bool
     */
    public static boolean getMetaDataBool(Context context, String key, boolean def) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The default is also used when the key is missing or holds another type.
            return appInfo.metaData.getBoolean(key, def);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * 获取app 包名
     */
    public static String getPackageName() {
        try {
            // Any exception, including a null context from Common, is caught and yields "".
            Context context = Common.get().getContext();
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String packageName = pkg.packageName;
            if (packageName != null) {
                return packageName;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取app 名称
     */
    public static String getAppName() {
        try {
            Context context = Common.get().getContext();
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Resolves the manifest label through resources; a label with no resource id makes
            // getString throw, and null is returned.
            int labelRes = pkg.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取app 包版本名
     */
    public static String getAppVersion() {
        PackageManager pm = Common.get().getContext().getPackageManager();
        try {
            // Looks the package up by the name from getPackageName; if that returned "", the
            // lookup throws and "" is returned here.
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            if (version != null && version.length() >= 1) {
                return version;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取app 包版本Code
     */
    public static int getAppVersionCode() {
        Context context = Common.get().getContext();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取启动activity
     */
    public static String getMainActivity(Context context) {
        PackageManager pm = context.getPackageManager();
        // A package without a launcher activity has no launch intent, giving "".
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return "";
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            return componentName.getClassName();
        }
        return "";

    }

    /**
     * Finds this pid's name in the running-process list and compares it with the package name. The
     * main process is named after the package, while others carry a suffix such as
     * "com.example:remote". If the list cannot be read, processName stays null and the result is
     * false.
     */
    public static boolean isMainProcess(Context context) {
        String processName = null;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return getPackageName().equals(processName);
    }
}
