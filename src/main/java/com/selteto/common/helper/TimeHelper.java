package com.selteto.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具
 *
 */
public class TimeHelper {

    /**
     * 毫秒时间戳转 "yyyy-MM-dd HH:mm:ss"，按设备时区
     */
    public static String getTimeByUnixMs(long ms) {
        // Locale.US keeps ASCII digits whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(ms));
    }

    /**
     * 指定时区的当前日期 "yyyy-MM-dd"
     */
    public static String getDateByTimeZone(TimeZone timeZone) {
        return formatNow("yyyy-MM-dd", timeZone);
    }

    /**
     * 指定时区的当前小时，两位数 "00" 到 "23"
     */
    public static String getHourByTimeZone(TimeZone timeZone) {
        return formatNow("HH", timeZone);
    }

    /**
     * A null time zone means the device time zone. A new formatter per call, since
     * SimpleDateFormat is not thread-safe.
     */
    private static String formatNow(String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(new Date());
    }
}
