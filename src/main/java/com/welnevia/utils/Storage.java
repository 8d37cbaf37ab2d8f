package com.welnevia.utils;

import com.selteto.common.helper.SPHelper;

/**
 * SDK local storage. It reads the same preferences file ("WelneVia") as SPHelper, so values
 * saved through SPHelper are seen here.
 */
public class Storage {

    /**
     * Returns def when the key is absent or before Common has a context.
     */
    public static String getString(String key, String def) {
        return SPHelper.get(key, def);
    }
}
