package com.uqm.crashsight;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CrashSight crash-reporting SDK (com.uqm.crashsight), which no Maven registry serves. It
 * sends nothing anywhere: it remembers the app it was started for and the current user, and keeps every
 * report it is given (with that app and user) in {@link #reports}, where tests read them. Reports given
 * before {@link #init} are dropped, as an SDK that is not started would drop them.
 */
public final class CrashSight {

    private static final String TAG = "CrashSight";

    /** One caught exception handed to the SDK. */
    public static final class Report {
        public final String appId;
        public final String userId;
        public final Throwable throwable;
        public final Map<String, String> extras;

        Report(String appId, String userId, Throwable throwable, Map<String, String> extras) {
            this.appId = appId;
            this.userId = userId;
            this.throwable = throwable;
            this.extras = extras;
        }
    }

    /** Every report kept since the process started, oldest first. */
    public static final List<Report> reports = new CopyOnWriteArrayList<>();

    private static volatile String appId;
    private static volatile String userId = "";
    private static final Map<WebView, Boolean> monitoredWebViews = Collections.synchronizedMap(new HashMap<>());

    private CrashSight() {
    }

    /** Starts the SDK for this app; overseas selects the overseas data region. */
    public static void init(Context context, String appId, String appKey, boolean debug, boolean overseas) {
        CrashSight.appId = appId;
        Log.i(TAG, "init appId=" + appId + " debug=" + debug + " overseas=" + overseas);
    }

    public static void setUserId(String userId) {
        CrashSight.userId = userId == null ? "" : userId;
    }

    public static void postException(Throwable throwable, Map<String, String> extras) {
        String app = appId;
        if (app == null) {
            Log.w(TAG, "not initialised, report dropped: " + throwable);
            return;
        }
        reports.add(new Report(app, userId, throwable,
                extras == null ? Collections.<String, String>emptyMap() : new HashMap<>(extras)));
    }

    /** Watches the page's JavaScript errors in this WebView; rate asks for sampling. */
    public static void setJavascriptMonitor(WebView webView, boolean rate) {
        monitoredWebViews.put(webView, rate);
    }
}
