/*
 * Reads CPS attribution fields from a properties entry packed inside the installed APK, resolves
 * them into a CpsInfoData, reconciles that with a copy kept in SharedPreferences, and caches the
 * result in a static field for the process. init drives the flow: resolveCpsInfo probes two
 * optional advert classes, builds the APK-side record (asking a bytedance bridge by reflection for
 * the channel when the group is "tt"), merges it with the stored record, then writes or clears
 * preferences depending on whether the merged group is empty. getCpsInfo initializes lazily,
 * getCachedCpsInfo returns the empty record until init has run with a usable context, and
 * appendCpsInitProperties copies the non-empty fields into a log payload.
 */
package com.selteto.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selteto.common.util.log.SDKLog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 提供 APK channel 中 CPS 信息的解析与轻量缓存。
 */
public final class CpsInfoUtil {
    /**
     * The META_KEY_* names are looked up inside the APK properties file, while the public KEY_*
     * names are used as field names in log payloads, even where the text is the same.
     */
    private static final String META_KEY_CPS_ID = "cps_id";
    private static final String META_KEY_CPS_GROUP = "cps_group";
    public static final String KEY_CPS_GROUP = "cps_group";
    public static final String KEY_CPS_GROUP_SUB = "cps_group_sub";
    public static final String KEY_CPS = "cps";

    private static final String TAG = "CpsInfoUtil";
    private static final String CHANNEL_PROPERTIES_ENTRY = "META-INF/channel_zhuzi_info.properties";
    private static final String HUME_PLACEHOLDER_CHANNEL = "bytedance_hume";

    private static final String BYTEDANCE_ADVERT_CLASS = "com.welnevia.advert.bytedance.BytedanceAdvert";
    private static final String REYUN_ADVERT_CLASS = "com.welnevia.advert.reyun.ReyunAdvert";
    private static final String DEFAULT_HUM_CHANNEL = "tt_001";
    /**
     * Accepts a tt, xt or zb prefix in any case, an underscore, then digits only, such as "tt_001"
     * or "XT_42"; group 1 is the prefix.
     */
    private static final Pattern CPS_CHANNEL_PATTERN = Pattern.compile("^(tt|xt|zb)_(\\d+)$", Pattern.CASE_INSENSITIVE);

    /**
     * The install flags are not among these keys, so they are recomputed on every resolve and
     * never read back from storage.
     */
    private static final String PREF_KEY_CPS_GROUP = "cps_info_cps_group";
    private static final String PREF_KEY_CPS_GROUP_SUB = "cps_info_cps_group_sub";
    private static final String PREF_KEY_CPS = "cps_info_cps";
    private static final String PREF_KEY_R_CPS = "cps_info_r_cps";
    private static final String PREF_KEY_R_CPS_GROUP = "cps_info_r_cps_group";

    private static final CpsInfoData EMPTY_CPS_INFO = new CpsInfoData("", "", "", "", "", 0, 0);
    /**
     * volatile lets a record published by init on one thread be seen by others; there is no lock,
     * so threads calling getCpsInfo at the same moment before init may each resolve and write
     * preferences.
     */
    private static volatile CpsInfoData cachedCpsInfo = EMPTY_CPS_INFO;
    /**
     * Set only after cachedCpsInfo is assigned, so a reader that sees true also sees the resolved
     * record.
     */
    private static volatile boolean initialized;

    private CpsInfoUtil() {
    }

    /**
     * 初始化并缓存 CPS 信息。
     */
    public static void init(Context context) {
        Context appContext = getApplicationContext(context);
        // A null context leaves both the cache and the flag unchanged, so a later getCpsInfo call
        // tries again.
        if (appContext == null) {
            return;
        }

        // Each call re-reads the APK and rewrites preferences, even when the cache is already
        // filled.
        cachedCpsInfo = resolveCpsInfo(appContext);
        SDKLog.i(
                TAG,
                "cachedCpsInfo cps="
                        + cachedCpsInfo.getCps()
                        + ", cpsGroup="
                        + cachedCpsInfo.getCpsGroup()
                        + ", cpsGroupSub="
                        + cachedCpsInfo.getCpsGroupSub()
                        + ", rCps="
                        + cachedCpsInfo.getRCps()
                        + ", rCpsGroup="
                        + cachedCpsInfo.getRCpsGroup()
                        + ", bytedanceInstalled="
                        + cachedCpsInfo.getBytedanceInstalled()
                        + ", reyunInstalled="
                        + cachedCpsInfo.getReyunInstalled());
        initialized = true;
    }

    /**
     * 获取缓存的 CPS 信息，未初始化时返回空对象。
     */
    public static CpsInfoData getCachedCpsInfo() {
        return cachedCpsInfo;
    }

    /**
     * 获取 CPS 信息，未初始化时先执行初始化。
     */
    public static CpsInfoData getCpsInfo(Context context) {
        if (!initialized) {
            init(context);
        }

        return cachedCpsInfo;
    }

    /**
     * 从 APK 内部的 META-INF/channel_zhuzi_info.properties 文件中提取指定字段。
     */
    public static String getCpsInfoByKey(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }

        // The APK is opened and the properties entry parsed again on every call; nothing here is
        // cached.
        String apkPath = context.getPackageCodePath();
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            ZipEntry entry = zipFile.getEntry(CHANNEL_PROPERTIES_ENTRY);
            // A missing entry, a missing or empty key and any exception all give "", while a null
            // context or key gives null; the callers in this class wrap the result in trimToEmpty,
            // so both end up as "".
            if (entry == null || entry.isDirectory()) {
                return "";
            }

            try (InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry))) {
                Properties properties = new Properties();
                properties.load(inputStream);
                String value = properties.getProperty(key);
                return value != null && !value.isEmpty() ? value : "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 通过反射调用 bytedance 模块的 HumSdkBridge 获取 Hume 渠道号。
     */
    public static String getHumChannelByReflection(Context context) {
        try {
            // Reads the static INSTANCE field and calls getChannel(Context) on it; a missing class
            // is logged at info level, other failures at error level, and those cases plus a
            // non-string or placeholder result all return "".
            Class<?> humSdkBridgeClass = Class.forName("com.welnevia.advert.bytedance.util.HumSdkBridge");
            Object humSdkBridgeInstance = humSdkBridgeClass.getField("INSTANCE").get(null);
            Method getChannelMethod = humSdkBridgeClass.getDeclaredMethod("getChannel", Context.class);
            Object result = getChannelMethod.invoke(humSdkBridgeInstance, context);
            if (result instanceof String) {
                String channel = normalizeHumChannel((String) result);
                if (!channel.isEmpty()) {
                    return channel;
                }
            }
        } catch (ClassNotFoundException ignored) {
            SDKLog.i(TAG, "HumSdkBridge reflection skipped: class not found");
        } catch (Exception exception) {
            SDKLog.e(TAG, "HumSdkBridge reflection failed: " + exception);
        }

        return "";
    }

    /**
     * Trims the value and turns the placeholder "bytedance_hume", in any case, into "", so it
     * counts as no channel.
     */
    static String normalizeHumChannel(String rawChannel) {
        String channel = trimToEmpty(rawChannel);
        return HUME_PLACEHOLDER_CHANNEL.equalsIgnoreCase(channel) ? "" : channel;
    }

    /**
     * For example " TT_123 " is trimmed, matches, and gives "tt"; "tt_abc", "ks_1" or "" give "".
     */
    public static String parseCpsGroupSub(String channel) {
        if (channel == null) {
            return "";
        }

        String normalizedChannel = channel.trim();
        if (normalizedChannel.isEmpty()) {
            return "";
        }

        Matcher matcher = CPS_CHANNEL_PATTERN.matcher(normalizedChannel);
        if (!matcher.matches()) {
            return "";
        }

        return matcher.group(1).toLowerCase(Locale.US);
    }

    /**
     * Goes through getCpsInfo, so the first call may trigger init with its APK read and preference
     * write; only non-empty fields are added to the payload.
     */
    public static void appendCpsInitProperties(Context context, JSONHelper logDataHelper) {
        if (logDataHelper == null) {
            return;
        }

        CpsInfoData cpsInfo = getCpsInfo(context);
        String cpsGroup = cpsInfo.getCpsGroup();
        String cps = cpsInfo.getCps();
        String cpsGroupSub = cpsInfo.getCpsGroupSub();
        if (cpsGroup.isEmpty() && cps.isEmpty() && cpsGroupSub.isEmpty()) {
            return;
        }

        if (!cpsGroup.isEmpty()) {
            logDataHelper.put(KEY_CPS_GROUP, cpsGroup);
        }
        if (!cps.isEmpty()) {
            logDataHelper.put(KEY_CPS, cps);
        }
        if (!cpsGroupSub.isEmpty()) {
            logDataHelper.put(KEY_CPS_GROUP_SUB, cpsGroupSub);
        }
    }

    private static CpsInfoData resolveCpsInfo(Context context) {
        // Both probes load without initializing, so static initializers of the advert classes are
        // not run; the results travel as 1 or 0.
        boolean bytedanceInstalled = isClassAvailable(BYTEDANCE_ADVERT_CLASS);
        boolean reyunInstalled = isClassAvailable(REYUN_ADVERT_CLASS);
        CpsInfoData apkCpsInfo = resolveApkCpsInfo(context, bytedanceInstalled ? 1 : 0, reyunInstalled ? 1 : 0);
        SharedPreferences preferences = getCpsInfoPreferences(context);
        // The stored record is built with the current flags, so whichever record the merge picks
        // carries this run's flags.
        CpsInfoData storedCpsInfo = readStoredCpsInfo(preferences, bytedanceInstalled ? 1 : 0, reyunInstalled ? 1 : 0);
        CpsInfoData mergedCpsInfo = mergeCpsInfoForStorage(storedCpsInfo, apkCpsInfo);

        // Only a record with a group is persisted; a record built from cps_id alone has an empty
        // group and clears any stored values instead.
        if (mergedCpsInfo.getCpsGroup().isEmpty()) {
            clearStoredCpsInfo(preferences);
        } else {
            saveStoredCpsInfo(preferences, mergedCpsInfo);
        }

        return mergedCpsInfo;
    }

    private static CpsInfoData resolveApkCpsInfo(Context context, int bytedanceInstalled, int reyunInstalled) {
        String apkCpsGroup = trimToEmpty(getCpsInfoByKey(context, META_KEY_CPS_GROUP));
        // Without cps_group, cps_id fills both cps and rCps while group, sub-group and rCpsGroup
        // stay empty.
        if (apkCpsGroup.isEmpty()) {
            String fallbackCps = trimToEmpty(getCpsInfoByKey(context, META_KEY_CPS_ID));
            return new CpsInfoData(
                    fallbackCps,
                    "",
                    "",
                    fallbackCps,
                    "",
                    bytedanceInstalled,
                    reyunInstalled);
        }

        String resolvedCps;
        // rCps keeps the raw channel value, without the default fallback
        String resolvedRCps;
        String resolvedCpsGroupSub;
        // The channel comes from the bridge: "xt_88" gives rCps and cps "xt_88" with sub-group
        // "xt"; an empty or placeholder result gives rCps "", cps "tt_001" and sub-group "tt";
        // "abc" gives cps "abc" and sub-group "tt" because the pattern fails.
        if ("tt".equals(apkCpsGroup)) {
            String humChannel = trimToEmpty(getHumChannelByReflection(context));
            resolvedRCps = humChannel;
            if (humChannel.isEmpty()) {
                humChannel = DEFAULT_HUM_CHANNEL;
            }
            resolvedCps = humChannel;
            resolvedCpsGroupSub = parseCpsGroupSub(humChannel);
            if (resolvedCpsGroupSub.isEmpty()) {
                resolvedCpsGroupSub = "tt";
            }
        } else if ("ks".equals(apkCpsGroup)) {
            resolvedCps = trimToEmpty(getCpsInfoByKey(context, META_KEY_CPS_ID));
            resolvedRCps = resolvedCps;
            resolvedCpsGroupSub = apkCpsGroup;
        } else if ("gdt".equals(apkCpsGroup)) {
            resolvedCps = trimToEmpty(getCpsInfoByKey(context, META_KEY_CPS_ID));
            resolvedRCps = resolvedCps;
            resolvedCpsGroupSub = apkCpsGroup;
        } else {
            resolvedCps = trimToEmpty(getCpsInfoByKey(context, META_KEY_CPS_ID));
            resolvedRCps = resolvedCps;
            resolvedCpsGroupSub = apkCpsGroup;
        }

        // The APK group fills both cpsGroup and rCpsGroup.
        return new CpsInfoData(
                trimToEmpty(resolvedCps),
                trimToEmpty(apkCpsGroup),
                trimToEmpty(resolvedCpsGroupSub),
                trimToEmpty(resolvedRCps),
                trimToEmpty(apkCpsGroup),
                bytedanceInstalled,
                reyunInstalled);
    }

    /**
     * The stored record wins only when its group equals the APK group, its cps is non-empty and
     * the APK rCps is empty. Example: stored group "tt" with cps "tt_5", APK group "tt" with rCps
     * "" and cps "tt_001" returns "tt_5" with the current flags, keeping an earlier channel over
     * the default. In every other case the APK record is returned.
     */
    static CpsInfoData mergeCpsInfoForStorage(CpsInfoData storedCpsInfo, CpsInfoData apkCpsInfo) {
        if (apkCpsInfo == null) {
            // A null APK record yields an empty record with both flags at 0.
            return withRuntimeFlags(EMPTY_CPS_INFO, apkCpsInfo);
        }

        String apkCpsGroup = trimToEmpty(apkCpsInfo.getCpsGroup());
        if (apkCpsGroup.isEmpty()) {
            String apkCps = trimToEmpty(apkCpsInfo.getCps());
            if (apkCps.isEmpty()) {
                return withRuntimeFlags(EMPTY_CPS_INFO, apkCpsInfo);
            }
            // A record carrying only cps is returned unchanged; resolveCpsInfo then clears storage
            // because its group is empty.
            return apkCpsInfo;
        }

        if (storedCpsInfo == null) {
            return apkCpsInfo;
        }

        String storedCpsGroup = trimToEmpty(storedCpsInfo.getCpsGroup());
        String storedCps = trimToEmpty(storedCpsInfo.getCps());
        String apkRCps = trimToEmpty(apkCpsInfo.getRCps());

        if (storedCpsGroup.equals(apkCpsGroup) && !storedCps.isEmpty() && apkRCps.isEmpty()) {
            return withRuntimeFlags(storedCpsInfo, apkCpsInfo);
        }

        return apkCpsInfo;
    }

    /**
     * Copies the record with every text field trimmed but takes the install flags from
     * runtimeFlagSource, or 0 when that is null.
     */
    private static CpsInfoData withRuntimeFlags(CpsInfoData cpsInfo, CpsInfoData runtimeFlagSource) {
        int bytedanceInstalled = runtimeFlagSource == null ? 0 : runtimeFlagSource.getBytedanceInstalled();
        int reyunInstalled = runtimeFlagSource == null ? 0 : runtimeFlagSource.getReyunInstalled();
        if (cpsInfo == null) {
            return new CpsInfoData("", "", "", "", "", bytedanceInstalled, reyunInstalled);
        }

        return new CpsInfoData(
                trimToEmpty(cpsInfo.getCps()),
                trimToEmpty(cpsInfo.getCpsGroup()),
                trimToEmpty(cpsInfo.getCpsGroupSub()),
                trimToEmpty(cpsInfo.getRCps()),
                trimToEmpty(cpsInfo.getRCpsGroup()),
                bytedanceInstalled,
                reyunInstalled);
    }

    private static SharedPreferences getCpsInfoPreferences(Context context) {
        return SPHelper.getSP(context);
    }

    private static CpsInfoData readStoredCpsInfo(SharedPreferences preferences, int bytedanceInstalled, int reyunInstalled) {
        if (preferences == null) {
            // With no preferences the stored record is empty, so the merge falls back to the APK
            // record.
            return new CpsInfoData("", "", "", "", "", bytedanceInstalled, reyunInstalled);
        }

        return new CpsInfoData(
                trimToEmpty(preferences.getString(PREF_KEY_CPS, "")),
                trimToEmpty(preferences.getString(PREF_KEY_CPS_GROUP, "")),
                trimToEmpty(preferences.getString(PREF_KEY_CPS_GROUP_SUB, "")),
                trimToEmpty(preferences.getString(PREF_KEY_R_CPS, "")),
                trimToEmpty(preferences.getString(PREF_KEY_R_CPS_GROUP, "")),
                bytedanceInstalled,
                reyunInstalled);
    }

    private static void saveStoredCpsInfo(SharedPreferences preferences, CpsInfoData cpsInfo) {
        if (preferences == null || cpsInfo == null) {
            return;
        }

        String cpsGroup = trimToEmpty(cpsInfo.getCpsGroup());
        // A record without a group is never written, matching the clear branch in resolveCpsInfo.
        if (cpsGroup.isEmpty()) {
            return;
        }

        // All five fields go in one edit; apply updates memory at once and writes to disk in the
        // background.
        preferences.edit()
                .putString(PREF_KEY_CPS, trimToEmpty(cpsInfo.getCps()))
                .putString(PREF_KEY_CPS_GROUP, cpsGroup)
                .putString(PREF_KEY_CPS_GROUP_SUB, trimToEmpty(cpsInfo.getCpsGroupSub()))
                .putString(PREF_KEY_R_CPS, trimToEmpty(cpsInfo.getRCps()))
                .putString(PREF_KEY_R_CPS_GROUP, trimToEmpty(cpsInfo.getRCpsGroup()))
                .apply();
    }

    private static void clearStoredCpsInfo(SharedPreferences preferences) {
        if (preferences == null) {
            return;
        }

        // All five keys are removed in one edit, so no partial record stays behind.
        preferences.edit()
                .remove(PREF_KEY_CPS)
                .remove(PREF_KEY_CPS_GROUP)
                .remove(PREF_KEY_CPS_GROUP_SUB)
                .remove(PREF_KEY_R_CPS)
                .remove(PREF_KEY_R_CPS_GROUP)
                .apply();
    }

    private static Context getApplicationContext(Context context) {
        if (context == null) {
            return null;
        }

        Context appContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        return appContext == null ? context : appContext;
    }

    private static String trimToEmpty(String value) {
        // Used throughout so that null, blank and padded values compare the same way.
        return value == null ? "" : value.trim();
    }

    private static boolean isClassAvailable(String className) {
        try {
            ClassLoader currentClassLoader = CpsInfoUtil.class.getClassLoader();
            // When this class has no loader, the thread's context loader is used instead.
            if (currentClassLoader == null) {
                Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            } else {
                Class.forName(className, false, currentClassLoader);
            }
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (LinkageError error) {
            SDKLog.w(TAG, "Optional advert class unavailable: " + className + ", error=" + error);
            return false;
        }
    }
}
