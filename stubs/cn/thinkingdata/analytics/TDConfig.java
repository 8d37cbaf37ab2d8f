/*
 * Stand-in for the ThinkingData analytics SDK's configuration, which the project builds with its
 * app id and its own ta_server_url. One config is kept per app id. DEBUG mode only makes the
 * stand-in log every upload and its answer.
 */
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class TDConfig {
    public enum ModeEnum {
        NORMAL,
        DEBUG
    }

    private static final Map<String, TDConfig> CONFIGS = new HashMap<>();

    final Context context;
    final String appId;
    final String serverUrl;
    private volatile ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.appId = appId;
        String url = serverUrl == null ? "" : serverUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.serverUrl = url;
    }

    /**
     * One config per app id: a later call with the same context and server URL returns the same
     * config, so the same tracker; a new context or URL (a recreated application) replaces it.
     */
    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        synchronized (CONFIGS) {
            TDConfig fresh = new TDConfig(context, appId, serverUrl);
            TDConfig config = CONFIGS.get(appId);
            if (config == null || config.context != fresh.context || !config.serverUrl.equals(fresh.serverUrl)) {
                config = fresh;
                CONFIGS.put(appId, config);
            }
            return config;
        }
    }

    public void setMode(ModeEnum mode) {
        if (mode != null) this.mode = mode;
    }

    boolean isDebug() {
        return mode == ModeEnum.DEBUG;
    }
}
