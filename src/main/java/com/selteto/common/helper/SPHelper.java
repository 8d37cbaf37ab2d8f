/*
 * Stores and reads key-value settings in Android SharedPreferences through static helpers. Most
 * methods fetch the context from Common and do nothing or return the default while it is null.
 * saveParams, getParams and getSP take the caller's Context instead. Unless another file name is
 * passed to save(sp_name, ...) or getSP, every method uses the SP_NAME file, so the key-only,
 * Params and GUID methods share one store. Writes use apply, which updates memory at once and
 * writes to disk in the background.
 */
package com.selteto.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selteto.common.Common;

/**
 * SP本地存储
 *
 */
public class SPHelper {

    private static final String TAG = "CommonSPHelper";
    /**
     * Default preferences file; changing it makes all keys saved under the old name unreachable.
     */
    private static final String SP_NAME = "WelneVia";

    private static final String KEY_GUID = "uuid";//guid缓存
    public static final String KEY_BAMBOO_TOKEN = "BambooToken";//token缓存
    public static final String KEY_TA_USER_UNIQ_APPEND_BINDING_INFO = "TaUserUniqAppendBindingInfoV2";//绑定ta统计id

    /**
     * 获取guid
     */
    public static String getGUID() {
        if (Common.get().getContext() == null) {
            return "";
        }
        // Reads the default file, the same one saveGUID writes to through SP_NAME.
        return SPHelper.get(KEY_GUID, "");
    }

    /**
     * 缓存Guid
     */
    public static void saveGUID(String value) {
        SPHelper.save(SP_NAME, KEY_GUID, value);
    }

    /**
     * save
     */
    public static void save(String sp_name, String key, String value) {
        // Only this overload writes to a chosen file; the matching read is getSP(context,
        // sp_name), since get reads only SP_NAME.
        Context context = Common.get().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = getSP(context, sp_name).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * get
     */
    public static String get(String key, String def) {
        Context context = Common.get().getContext();
        if (context == null) {
            return def;
        }
        SharedPreferences sp = getSP(context);
        return sp.getString(key, def);
    }

    /**
     * get
     */
    public static int get(String key, int def) {
        Context context = Common.get().getContext();
        if (context == null) {
            return def;
        }
        SharedPreferences sp = getSP(context);
        // Each key must be read with the type it was saved as: SharedPreferences typed getters
        // throw ClassCastException on another stored type, e.g. getInt on a key written by
        // save(key, "5").
        return sp.getInt(key, def);
    }

    /**
     * get
     */
    public static boolean get(String key, boolean def) {
        Context context = Common.get().getContext();
        if (context == null) {
            return def;
        }
        SharedPreferences sp = getSP(context);
        return sp.getBoolean(key, def);
    }

    /**
     * get
     */
    public static long get(String key, long def) {
        Context context = Common.get().getContext();
        if (context == null) {
            return def;
        }
        SharedPreferences sp = getSP(context);
        return sp.getLong(key, def);
    }

    /**
     * save
     */
    public static void save(String key, String value) {
        Context context = Common.get().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = getSP(context).edit();
        // putString and apply are chained, so each save call applies one key by itself.
        edit.putString(key, value).apply();
    }

    /**
     * save
     */
    public static void save(String key, int value) {
        Context context = Common.get().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = getSP(context).edit();
        edit.putInt(key, value).apply();
    }

    /**
     * save
     */
    public static void save(String key, boolean value) {
        Context context = Common.get().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = getSP(context).edit();
        edit.putBoolean(key, value).apply();
    }

    /**
     * save
     */
    public static void save(String key, long value) {
        Context context = Common.get().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = getSP(context).edit();
        edit.putLong(key, value).apply();
    }

    /**
     * del
     */
    public static void del(String key) {
        Context context = Common.get().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = getSP(context).edit();
        // Removing a key that is not stored changes nothing.
        edit.remove(key).apply();
    }

    /**
     * 存储boolean开关
     */
    public static void saveParams(Context context, String key, boolean value) {
        // Unlike the key-only methods, these use the caller's Context, so they work before Common
        // has a context; context must not be null.
        SharedPreferences sp = getSP(context, null);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 获取boolean类型缓存数据
     */
    public static boolean getParams(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = getSP(context, null);
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * 存储数据
     */
    public static void saveParams(Context context, String key, String value) {
        SharedPreferences sp = getSP(context, null);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 获取数据
     */
    public static String getParams(Context context, String key, String defaultValue) {
        SharedPreferences sp = getSP(context, null);
        return sp.getString(key, defaultValue);
    }

    /**
     * 获取 SP，名称为空时使用默认名称
     */
    public static SharedPreferences getSP(Context context, String sp_name) {
        // Only null selects SP_NAME; any other name opens that file in private mode, readable only
        // by apps with this app's user ID.
        if (sp_name == null) {
            sp_name = SP_NAME;
        }
        return context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
