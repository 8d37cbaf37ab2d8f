/*
 * Holds one fixed true/false flag for each optional channel feature, keyed by the string
 * constants. A channel builds one in its hasSupport method, and callers ask for a feature by its
 * constant name.
 */
package com.welnevia;

import java.util.HashMap;

public class FunctionStated {
    public static final String EXIT = "EXIT";
    public static final String ENABLE_FLOAT_BALL = "ENABLE_FLOAT_BALL";
    public static final String LOGOUT = "LOGOUT";
    public static final String USER_CENTER = "USER_CENTER";
    public static final String QUERY_SKU_DETAIL = "QUERY_SKU_DETAIL";
    public static final String GUEST_UPGRADE = "GUEST_UPGRADE";

    // 查询各项功能状态的索引表
    private final HashMap<String, Boolean> isSupportMap = new HashMap<>(5);

    /**
     * Each argument is stored under its constant in parameter order, so swapping two arguments
     * silently swaps those features' flags.
     */
    public FunctionStated(boolean exit, boolean enableFloatBall, boolean logout, boolean userCenter, boolean querySkuDetail,
            boolean guestUpgrade) {
        isSupportMap.put(EXIT, exit);
        isSupportMap.put(ENABLE_FLOAT_BALL, enableFloatBall);
        isSupportMap.put(LOGOUT, logout);
        isSupportMap.put(USER_CENTER, userCenter);
        isSupportMap.put(QUERY_SKU_DETAIL, querySkuDetail);
        isSupportMap.put(GUEST_UPGRADE, guestUpgrade);
    }

    /**
     * 获取主索引表
     *
     * @return 主索引表
     */
    public HashMap<String, Boolean> getFunctionStated() {
        // Returns the live map rather than a copy, so a caller's changes also change what
        // hasSupport reports.
        return isSupportMap;
    }

    /**
     * 判断是否支持某功能
     *
     * @param method 带判断的功能名称
     * @return 是否支持
     */
    public boolean hasSupport(String method) {
        // Any name that is not one of the six constants reports false instead of throwing.
        if (isSupportMap != null && isSupportMap.containsKey(method)) {
            return isSupportMap.get(method);
        }
        return false;
    }
}
