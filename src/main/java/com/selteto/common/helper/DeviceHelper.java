package com.selteto.common.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.selteto.common.Common;
import com.selteto.common.util.log.SDKLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 设备信息
 *
 */
public class DeviceHelper {

    private static final String TAG = "DeviceHelper";

    private static final long MB = 1024L * 1024L;

    /**
     * Lowest and highest values judgeDeviceLevel can return. A higher level means a stronger
     * device.
     */
    private static final int LEVEL_LOW = 1;
    private static final int LEVEL_HIGH = 4;

    private static final Pattern CPU_DIR_PATTERN = Pattern.compile("cpu[0-9]+");

    /**
     * Hardware does not change while the process runs, so these are read once.
     */
    private static volatile String sCpuName;
    private static volatile Integer sDeviceLevel;
    private static volatile Boolean sIsHarmonyOS;

    /**
     * 存储空间信息，单位 MB
     */
    public static class StorageInfo {
        /**
         * Total size of the internal data partition in MB; 0 when it cannot be read.
         */
        public int totalSpace;
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        // Never null, so callers can put it straight into JSON or request args.
        return Build.MODEL == null ? "" : Build.MODEL.trim();
    }

    /**
     * 获取 Android 系统版本号，如 "14"
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /**
     * 获取当前运行的系统版本。HarmonyOS 上返回鸿蒙版本号，其它设备返回 Android 版本号。
     */
    public static String getOsVersion() {
        if (isHarmonyOS()) {
            String harmonyVersion = getSystemProperty("hw_sc.build.platform.version");
            if (!TextUtils.isEmpty(harmonyVersion)) {
                return harmonyVersion;
            }
        }
        return getAndroidVersion();
    }

    /**
     * 获取主板名称
     */
    public static String getBoard() {
        // Never null: callers call toLowerCase on the result.
        return Build.BOARD == null ? "" : Build.BOARD;
    }

    /**
     * 是否鸿蒙系统
     */
    public static boolean isHarmonyOS() {
        Boolean cached = sIsHarmonyOS;
        if (cached != null) {
            return cached;
        }
        boolean harmony = false;
        try {
            // Only HarmonyOS builds ship this class; its os brand is "harmony" there.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrand = buildExClass.getMethod("getOsBrand");
            Object brand = getOsBrand.invoke(null);
            harmony = brand != null && "harmony".equalsIgnoreCase(brand.toString());
        } catch (Throwable ignore) {
            // Class missing: not HarmonyOS.
        }
        sIsHarmonyOS = harmony;
        return harmony;
    }

    /**
     * 获取系统地区语言，如 "zh-CN"、"en-US"；没有地区时只返回语言，如 "en"
     */
    public static String getRegionLanguage() {
        Locale locale = null;
        Context context = Common.get().getContext();
        if (context != null) {
            Configuration configuration = context.getResources().getConfiguration();
            if (!configuration.getLocales().isEmpty()) {
                locale = configuration.getLocales().get(0);
            }
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // toLanguageTag maps legacy codes such as "in" and "iw" to "id" and "he".
        String language = locale.toLanguageTag();
        int separator = language.indexOf('-');
        if (separator > 0) {
            language = language.substring(0, separator);
        }
        if (TextUtils.isEmpty(language) || "und".equals(language)) {
            language = "en";
        }
        language = language.toLowerCase(Locale.US);
        String country = locale.getCountry();
        if (TextUtils.isEmpty(country)) {
            return language;
        }
        return language + "-" + country.toUpperCase(Locale.US);
    }

    /**
     * 获取屏幕真实尺寸（包含状态栏、导航栏），单位 px，随当前横竖屏方向变化
     */
    public static Point getDisplaySize() {
        Point point = new Point();
        // A resumed activity gives the window manager of the screen the game is on; the
        // application context is the fallback.
        Context context = null;
        Activity activity = Common.get().getActivityManager().getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            context = activity;
        } else {
            context = Common.get().getContext();
        }
        try {
            if (context != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
                        point.set(bounds.width(), bounds.height());
                        return point;
                    }
                } else {
                    Display display = getDefaultDisplay(context);
                    if (display != null) {
                        display.getRealSize(point);
                        return point;
                    }
                }
            }
        } catch (Exception e) {
            SDKLog.e(TAG, "getDisplaySize failed", e);
        }
        // Without a context the system metrics give the size without the navigation bar.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        point.set(metrics.widthPixels, metrics.heightPixels);
        return point;
    }

    /**
     * 获取屏幕刷新率，单位 Hz，读取失败时返回 60
     */
    public static int getRefreshRate() {
        Context context = Common.get().getContext();
        if (context == null) {
            return 60;
        }
        try {
            Display display = getDefaultDisplay(context);
            if (display != null) {
                int rate = Math.round(display.getRefreshRate());
                if (rate > 0) {
                    return rate;
                }
            }
        } catch (Exception e) {
            SDKLog.e(TAG, "getRefreshRate failed", e);
        }
        return 60;
    }

    /**
     * 获取设备总内存，单位 MB，读取失败时返回 0
     */
    public static int getTotalMemory() {
        Context context = Common.get().getContext();
        if (context == null) {
            return 0;
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return (int) (memoryInfo.totalMem / MB);
        } catch (Exception e) {
            SDKLog.e(TAG, "getTotalMemory failed", e);
        }
        return 0;
    }

    /**
     * 获取当前进程占用内存（PSS），单位 MB
     */
    public static int getProcessMemory() {
        try {
            // Reads this process directly, so no context is needed and the API 29+ rate limit
            // of ActivityManager.getProcessMemoryInfo does not apply.
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);
            // getTotalPss is in KB.
            return memoryInfo.getTotalPss() / 1024;
        } catch (Exception e) {
            SDKLog.e(TAG, "getProcessMemory failed", e);
        }
        return 0;
    }

    /**
     * 查询内部存储空间
     */
    public static StorageInfo queryStorage() {
        StorageInfo storageInfo = new StorageInfo();
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            storageInfo.totalSpace = (int) (statFs.getTotalBytes() / MB);
        } catch (Exception e) {
            SDKLog.e(TAG, "queryStorage failed", e);
        }
        return storageInfo;
    }

    /**
     * 获取 CPU 名称：优先 /proc/cpuinfo 的 Hardware 或 model name，其次 SoC 型号，最后 Build.HARDWARE
     */
    public static String getCpuName() {
        String cached = sCpuName;
        if (cached != null) {
            return cached;
        }
        String name = readCpuInfoField("Hardware");
        if (TextUtils.isEmpty(name)) {
            // x86 kernels, emulators among them, name the CPU here.
            name = readCpuInfoField("model name");
        }
        if (TextUtils.isEmpty(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String soc = Build.SOC_MODEL;
            if (!TextUtils.isEmpty(soc) && !Build.UNKNOWN.equals(soc)) {
                name = soc;
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = Build.HARDWARE == null ? "" : Build.HARDWARE;
        }
        sCpuName = name;
        return name;
    }

    /**
     * 获取 CPU 概要信息：名称、核数、最高频率和首选指令集，如
     * "Qualcomm Technologies, Inc SM8250;cores=8;max_freq=3091MHz;abi=arm64-v8a"
     */
    public static String getCpuInfo() {
        StringBuilder builder = new StringBuilder(getCpuName());
        builder.append(";cores=").append(getCpuCoreCount());
        long maxFreqKHz = getCpuMaxFreqKHz();
        if (maxFreqKHz > 0) {
            builder.append(";max_freq=").append(maxFreqKHz / 1000).append("MHz");
        }
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0) {
            builder.append(";abi=").append(abis[0]);
        }
        return builder.toString();
    }

    /**
     * 根据 CPU 名称判断是否模拟器：x86 处理器或模拟器虚拟硬件
     */
    public static boolean isSimulator(String cpuName) {
        String name = cpuName == null ? "" : cpuName.toLowerCase(Locale.US);
        if (name.contains("intel") || name.contains("amd") || name.contains("x86")
                || name.contains("goldfish") || name.contains("ranchu")
                || name.contains("qemu") || name.contains("vbox")) {
            return true;
        }
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.US);
        return hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox");
    }

    /**
     * 判断设备性能等级，1（低端）到 4（高端）。
     * 内存和 CPU 分别评级，取较低的一项；两者都读不到时返回 1。
     */
    public static int judgeDeviceLevel() {
        Integer cached = sDeviceLevel;
        if (cached != null) {
            return cached;
        }
        int memoryLevel = 0;
        int totalMemory = getTotalMemory();
        if (totalMemory > 0) {
            // The reported total is below the nominal size (a 4 GB device reports about 3.6 GB),
            // so each bound sits between two nominal sizes.
            if (totalMemory < 3 * 1024) {
                memoryLevel = 1;
            } else if (totalMemory < 5 * 1024) {
                memoryLevel = 2;
            } else if (totalMemory < 7 * 1024) {
                memoryLevel = 3;
            } else {
                memoryLevel = 4;
            }
        }

        int cpuLevel = 0;
        long maxFreqKHz = getCpuMaxFreqKHz();
        if (getCpuCoreCount() < 4) {
            cpuLevel = 1;
        } else if (maxFreqKHz > 0) {
            if (maxFreqKHz < 1800000L) {
                cpuLevel = 1;
            } else if (maxFreqKHz < 2200000L) {
                cpuLevel = 2;
            } else if (maxFreqKHz < 2600000L) {
                cpuLevel = 3;
            } else {
                cpuLevel = 4;
            }
        }

        int level;
        if (memoryLevel > 0 && cpuLevel > 0) {
            level = Math.min(memoryLevel, cpuLevel);
        } else if (memoryLevel > 0) {
            level = memoryLevel;
        } else if (cpuLevel > 0) {
            level = cpuLevel;
        } else {
            level = LEVEL_LOW;
        }
        level = Math.max(LEVEL_LOW, Math.min(LEVEL_HIGH, level));
        // A result computed before Common had a context lacks the memory part, so only a full
        // result is cached.
        if (totalMemory > 0) {
            sDeviceLevel = level;
        }
        SDKLog.d(TAG, "judgeDeviceLevel: memory=" + totalMemory + "MB, maxFreq=" + maxFreqKHz + "KHz, level=" + level);
        return level;
    }

    private static Display getDefaultDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return null;
        }
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    /**
     * Value of the first "key : value" line in /proc/cpuinfo whose key matches, or "".
     */
    private static String readCpuInfoField(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                if (line.substring(0, colon).trim().equalsIgnoreCase(key)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (Exception ignore) {
            // Unreadable cpuinfo gives "".
        }
        return "";
    }

    /**
     * Counts cpuN entries, which include cores that are offline right now; availableProcessors
     * is the fallback.
     */
    private static int getCpuCoreCount() {
        try {
            File[] files = new File("/sys/devices/system/cpu/").listFiles();
            if (files != null) {
                int count = 0;
                for (File file : files) {
                    if (CPU_DIR_PATTERN.matcher(file.getName()).matches()) {
                        count++;
                    }
                }
                if (count > 0) {
                    return count;
                }
            }
        } catch (Exception ignore) {
        }
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Highest cpuinfo_max_freq over all cores in KHz, or 0 when none can be read.
     */
    private static long getCpuMaxFreqKHz() {
        long maxFreq = 0;
        int cores = getCpuCoreCount();
        for (int i = 0; i < cores; i++) {
            File file = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (!file.exists()) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                if (line != null) {
                    long freq = Long.parseLong(line.trim());
                    if (freq > maxFreq) {
                        maxFreq = freq;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return maxFreq;
    }

    /**
     * Reads a system property through the hidden SystemProperties class; "" when unset or
     * unreadable.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, "");
            return value == null ? "" : value.toString().trim();
        } catch (Throwable ignore) {
        }
        return "";
    }
}
