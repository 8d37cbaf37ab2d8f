/*
 * Stand-in for the ThinkingData analytics SDK's preset properties: what the device and the app
 * say about themselves, read when asked for.
 */
package cn.thinkingdata.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a snapshot of device and app facts from Android's Build values, the default locale and
 * time zone, the package manager, display metrics, and the telephony and connectivity services
 * each time read is called, and toEventPresetProperties copies the fields into a new JSON object
 * under "#" keys. A failed package or telephony lookup leaves that field empty, and the zone
 * offset is in hours, so a 19800000 ms offset gives 5.5.
 */
public class TDPresetProperties {
    public String os = "Android";
    public String osVersion = "";
    public String deviceId = "";
    public String carrier = "";
    public String networkType = "";
    public double zoneOffset;
    public String bundleId = "";
    public String appVersion = "";
    public String systemLanguage = "";
    public String manufacture = "";
    public String deviceModel = "";
    public int screenWidth;
    public int screenHeight;

    static TDPresetProperties read(Context context, String deviceId) {
        TDPresetProperties p = new TDPresetProperties();
        p.osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        p.deviceId = deviceId;
        p.manufacture = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        p.deviceModel = Build.MODEL == null ? "" : Build.MODEL;
        p.systemLanguage = Locale.getDefault().getLanguage();
        p.zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        p.bundleId = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) p.appVersion = info.versionName;
        } catch (Exception ignored) {
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        p.screenWidth = metrics.widthPixels;
        p.screenHeight = metrics.heightPixels;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getNetworkOperatorName() != null) p.carrier = tm.getNetworkOperatorName();
        } catch (Exception ignored) {
        }
        p.networkType = networkType(context);
        return p;
    }

    /**
     * "WIFI", "MOBILE", "ETHERNET", "NULL" when there is no network, "UNKNOWN" when it cannot be
     * read (for example without the network-state permission).
     */
    private static String networkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "UNKNOWN";
            android.net.Network network = cm.getActiveNetwork();
            if (network == null) return "NULL";
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return "NULL";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WIFI";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "MOBILE";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ETHERNET";
            return "UNKNOWN";
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * The same values under the "#"-prefixed names each event carries.
     */
    public JSONObject toEventPresetProperties() {
        JSONObject json = new JSONObject();
        try {
            json.put("#os", os);
            json.put("#os_version", osVersion);
            json.put("#device_id", deviceId);
            json.put("#carrier", carrier);
            json.put("#network_type", networkType);
            json.put("#zone_offset", zoneOffset);
            json.put("#bundle_id", bundleId);
            json.put("#app_version", appVersion);
            json.put("#system_language", systemLanguage);
            json.put("#manufacturer", manufacture);
            json.put("#device_model", deviceModel);
            json.put("#screen_width", screenWidth);
            json.put("#screen_height", screenHeight);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
