/*
 * Stores and reads single typed values in the private SharedPreferences file named config_data.
 * putConfig and removeConfig open an editor, change one key and hand the editor to
 * EditorCommitter. EditorCommitter saves it with apply(), found by reflection, or with commit()
 * when apply is absent or its call fails. getConfig picks the typed getter from the runtime class
 * of the default it is given.
 */
package com.android.data.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConfigPrefs {

    // Saves an editor with apply() when it is available, else with commit()
    public static class EditorCommitter {
        /**
         * Resolved once when the class is initialized; a null here means every later save goes
         * through commit().
         */
        public static final Method applyMethod = lookupApplyMethod();

        public static Method lookupApplyMethod() {
            try {
                return android.content.SharedPreferences.Editor.class.getMethod("apply", new Class[0]);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        /**
         * apply() queues the disk write and returns at once, while commit() writes synchronously;
         * any of the three caught reflection failures falls through to commit(), so the change is
         * still saved.
         */
        public static void commitEditor(android.content.SharedPreferences.Editor editor) {
            if (applyMethod != null) {
                try {
                    applyMethod.invoke(editor, new Object[0]);
                    return;
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e2) {
                } catch (InvocationTargetException e3) {
                }
            }
            editor.commit();
        }
    }

    public static void removeConfig(Context context, String key) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("config_data", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        EditorCommitter.commitEditor(editor);
    }

    /**
     * Only String, Integer, Boolean, Float and Long keep their type; anything else is saved as its
     * toString() text, e.g. a Double 2.5 becomes the string "2.5", and a null object throws
     * NullPointerException before anything is written.
     */
    public static void putConfig(Context context, String key, Object object) {
        String value_str;
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("config_data", Context.MODE_PRIVATE).edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, ((Integer) object).intValue());
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) object).booleanValue());
        } else if (object instanceof Float) {
            editor.putFloat(key, ((Float) object).floatValue());
        } else if (object instanceof Long) {
            editor.putLong(key, ((Long) object).longValue());
        } else {
            value_str = object.toString();
            editor.putString(key, value_str);
        }
        EditorCommitter.commitEditor(editor);
    }

    /**
     * The getter follows the default's class, so a value saved from a Double can only be read back
     * with a String default; a null or other default returns null, and reading a key stored under
     * a different type throws ClassCastException from SharedPreferences.
     */
    public static Object getConfig(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences("config_data", Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        }
        if (defaultObject instanceof Integer) {
            return Integer.valueOf(sp.getInt(key, ((Integer) defaultObject).intValue()));
        }
        if (defaultObject instanceof Boolean) {
            return Boolean.valueOf(sp.getBoolean(key, ((Boolean) defaultObject).booleanValue()));
        }
        if (defaultObject instanceof Float) {
            return Float.valueOf(sp.getFloat(key, ((Float) defaultObject).floatValue()));
        }
        if (defaultObject instanceof Long) {
            return Long.valueOf(sp.getLong(key, ((Long) defaultObject).longValue()));
        }
        return null;
    }
}
