/*
 * Stand-in for the ThinkingData analytics SDK's tracker. It keeps the super properties, the
 * distinct id, the account id and the device id in preferences, and sends every event and user
 * property change, one at a time and in order on a background thread, as a JSON POST to
 * "<server url>/sync" with the body {"#app_id", "data":[{"#type", "#event_name", "#time",
 * "#distinct_id", "#account_id", "properties"}]}. Events carry the preset properties, then the
 * super properties, then their own. Nothing is cached or retried when a send fails.
 */
package cn.thinkingdata.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds each upload in three steps: eventProperties merges preset, super and caller properties (a
 * later key overwrites an earlier one) and adds "#duration" for a timed event, record wraps them
 * with the type, the shifted time and the current ids, and send queues the wrapped body on the
 * single daemon sender thread, where post writes it and reads the answer. Ids, super properties,
 * timed events and foreground state are shared between callers and the lifecycle callbacks under
 * one lock, while the network call runs outside it. A tracker is obtained through sharedInstance,
 * and automatic events begin only after enableAutoTrack.
 */
public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final String SYNC_PATH = "/sync";
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public enum AutoTrackEventType {
        APP_INSTALL,
        APP_START,
        APP_END
    }

    private static final Map<String, ThinkingAnalyticsSDK> INSTANCES = new HashMap<>();

    /**
     * One sender for every instance, so uploads leave in the order they were tracked.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ta-sender");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Server time minus device time, set by calibrateTime; added to every event time.
     */
    private static volatile long timeOffsetMs;

    private final TDConfig config;
    private final SharedPreferences prefs;
    private final Object lock = new Object();
    private final String deviceId;
    private final JSONObject superProperties;
    private String distinctId;
    private String accountId;
    private final Map<String, Long> timedEvents = new HashMap<>();

    private boolean autoTrackEnabled;
    private EnumSet<AutoTrackEventType> autoTrackTypes = EnumSet.noneOf(AutoTrackEventType.class);
    private int startedActivities;
    private boolean foreground;
    private long foregroundSince;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        this.prefs = config.context.getSharedPreferences("thinkingdata_" + config.appId, Context.MODE_PRIVATE);
        String storedDeviceId = prefs.getString("device_id", "");
        if (TextUtils.isEmpty(storedDeviceId)) {
            storedDeviceId = readAndroidId(config.context);
            if (TextUtils.isEmpty(storedDeviceId)) storedDeviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", storedDeviceId).apply();
        }
        deviceId = storedDeviceId;
        String storedDistinctId = prefs.getString("distinct_id", "");
        if (TextUtils.isEmpty(storedDistinctId)) {
            storedDistinctId = UUID.randomUUID().toString();
            prefs.edit().putString("distinct_id", storedDistinctId).apply();
        }
        distinctId = storedDistinctId;
        accountId = prefs.getString("account_id", "");
        JSONObject stored;
        try {
            stored = new JSONObject(prefs.getString("super_properties", "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        superProperties = stored;
    }

    private static String readAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One tracker per config, so one per app id while the config stays the same.
     */
    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        synchronized (INSTANCES) {
            ThinkingAnalyticsSDK instance = INSTANCES.get(config.appId);
            if (instance == null || instance.config != config) {
                instance = new ThinkingAnalyticsSDK(config);
                INSTANCES.put(config.appId, instance);
            }
            return instance;
        }
    }

    /**
     * Takes server time in epoch ms; event times are shifted by its distance from the device
     * clock, for every tracker.
     */
    public static void calibrateTime(long timestamp) {
        timeOffsetMs = timestamp - System.currentTimeMillis();
    }

    private static long now() {
        return System.currentTimeMillis() + timeOffsetMs;
    }

    /**
     * Install is sent once per install, start at once (the app is running), and then start and
     * end as the app's activities come to the foreground and all leave it; end carries the
     * foreground time as "#duration" in seconds. Later calls change nothing.
     */
    public void enableAutoTrack(List<AutoTrackEventType> types) {
        if (types == null || types.isEmpty()) return;
        synchronized (lock) {
            if (autoTrackEnabled) return;
            autoTrackEnabled = true;
            autoTrackTypes = EnumSet.copyOf(types);
            foreground = true;
            foregroundSince = SystemClock.elapsedRealtime();
        }
        if (autoTrackTypes.contains(AutoTrackEventType.APP_INSTALL) && !prefs.getBoolean("installed", false)) {
            prefs.edit().putBoolean("installed", true).apply();
            track("ta_app_install", null);
        }
        if (autoTrackTypes.contains(AutoTrackEventType.APP_START)) {
            track("ta_app_start", null);
        }
        if (config.context instanceof Application) {
            ((Application) config.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    boolean sendStart;
                    synchronized (lock) {
                        startedActivities++;
                        sendStart = !foreground;
                        if (sendStart) {
                            foreground = true;
                            foregroundSince = SystemClock.elapsedRealtime();
                        }
                    }
                    if (sendStart && autoTrackTypes.contains(AutoTrackEventType.APP_START)) {
                        track("ta_app_start", null);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    long duration = -1;
                    synchronized (lock) {
                        if (startedActivities > 0) startedActivities--;
                        if (startedActivities == 0 && foreground) {
                            foreground = false;
                            duration = SystemClock.elapsedRealtime() - foregroundSince;
                        }
                    }
                    if (duration >= 0 && autoTrackTypes.contains(AutoTrackEventType.APP_END)) {
                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("#duration", duration / 1000.0);
                        } catch (JSONException ignored) {
                        }
                        track("ta_app_end", properties);
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    // ---- super properties and ids ----

    public void setSuperProperties(JSONObject properties) {
        if (properties == null) return;
        synchronized (lock) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    superProperties.put(key, properties.opt(key));
                } catch (JSONException ignored) {
                }
            }
            saveSuperProperties();
        }
    }

    public JSONObject getSuperProperties() {
        synchronized (lock) {
            return copy(superProperties);
        }
    }

    public void unsetSuperProperty(String key) {
        if (key == null) return;
        synchronized (lock) {
            superProperties.remove(key);
            saveSuperProperties();
        }
    }

    public void clearSuperProperties() {
        synchronized (lock) {
            JSONArray names = superProperties.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                superProperties.remove(names.optString(i));
            }
            saveSuperProperties();
        }
    }

    private void saveSuperProperties() {
        prefs.edit().putString("super_properties", superProperties.toString()).apply();
    }

    public String getDistinctId() {
        synchronized (lock) {
            return distinctId;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The logged-in account id, or "" when none.
     */
    public String getStatusAccountId() {
        synchronized (lock) {
            return accountId;
        }
    }

    public void login(String accountId) {
        if (TextUtils.isEmpty(accountId)) return;
        synchronized (lock) {
            this.accountId = accountId;
            prefs.edit().putString("account_id", accountId).apply();
        }
    }

    public void logout() {
        synchronized (lock) {
            accountId = "";
            prefs.edit().remove("account_id").apply();
        }
    }

    public TDPresetProperties getPresetProperties() {
        return TDPresetProperties.read(config.context, deviceId);
    }

    /**
     * Formats in the device's time zone, "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public String getTimeString(Date date) {
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(date);
    }

    // ---- events ----

    /**
     * Starts the clock for the next track of this event name, which then carries "#duration".
     */
    public void timeEvent(String eventName) {
        if (eventName == null) return;
        synchronized (lock) {
            timedEvents.put(eventName, SystemClock.elapsedRealtime());
        }
    }

    public void track(String eventName, JSONObject properties) {
        if (TextUtils.isEmpty(eventName)) return;
        send(record("track", eventName, eventProperties(eventName, properties)));
    }

    /**
     * Sent as "track_first" with "#first_check_id" set to the device id.
     */
    public void track(TDFirstEvent event) {
        if (event == null || TextUtils.isEmpty(event.eventName)) return;
        JSONObject record = record("track_first", event.eventName, eventProperties(event.eventName, event.properties));
        try {
            record.put("#first_check_id", deviceId);
        } catch (JSONException ignored) {
        }
        send(record);
    }

    private JSONObject eventProperties(String eventName, JSONObject properties) {
        JSONObject merged = getPresetProperties().toEventPresetProperties();
        Long startedAt;
        synchronized (lock) {
            merge(merged, superProperties);
            startedAt = timedEvents.remove(eventName);
        }
        merge(merged, copy(properties));
        if (startedAt != null) {
            try {
                merged.put("#duration", (SystemClock.elapsedRealtime() - startedAt) / 1000.0);
            } catch (JSONException ignored) {
            }
        }
        return merged;
    }

    // ---- user properties ----

    public void user_set(JSONObject properties) {
        sendUser("user_set", copy(properties));
    }

    public void user_setOnce(JSONObject properties) {
        sendUser("user_setOnce", copy(properties));
    }

    public void user_add(JSONObject properties) {
        sendUser("user_add", copy(properties));
    }

    public void user_append(JSONObject properties) {
        sendUser("user_append", copy(properties));
    }

    public void user_uniqAppend(JSONObject properties) {
        sendUser("user_uniq_append", copy(properties));
    }

    /**
     * Each named property is sent with the value 0.
     */
    public void user_unset(String... properties) {
        if (properties == null || properties.length == 0) return;
        JSONObject json = new JSONObject();
        for (String name : properties) {
            if (name == null) continue;
            try {
                json.put(name, 0);
            } catch (JSONException ignored) {
            }
        }
        sendUser("user_unset", json);
    }

    public void user_delete() {
        sendUser("user_del", new JSONObject());
    }

    private void sendUser(String type, JSONObject properties) {
        send(record(type, null, properties));
    }

    // ---- upload ----

    private JSONObject record(String type, String eventName, JSONObject properties) {
        JSONObject record = new JSONObject();
        try {
            record.put("#type", type);
            if (eventName != null) record.put("#event_name", eventName);
            record.put("#time", getTimeString(new Date(now())));
            synchronized (lock) {
                record.put("#distinct_id", distinctId);
                record.put("#account_id", accountId);
            }
            record.put("properties", properties);
        } catch (JSONException ignored) {
        }
        return record;
    }

    /**
     * Each record is posted on its own as soon as it is tracked, whereas the ThinkingData SDK
     * keeps records in a local store and uploads them in batches.
     */
    private void send(JSONObject record) {
        final String url = config.serverUrl;
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "no server url, dropped: " + record);
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("#app_id", config.appId);
            body.put("data", new JSONArray().put(record));
        } catch (JSONException ignored) {
        }
        final boolean debug = config.isDebug();
        SENDER.execute(() -> post(url + SYNC_PATH, body.toString(), debug));
    }

    private static void post(String url, String body, boolean debug) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        answer.write(buffer, 0, read);
                    }
                }
            }
            if (debug || code >= 400) {
                Log.d(TAG, "POST " + url + " " + body + " -> " + code + " "
                        + new String(answer.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "send failed: " + url, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // ---- helpers ----

    private static JSONObject copy(JSONObject source) {
        if (source == null) return new JSONObject();
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void merge(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }
}
