/*
 * Builds a device key from four hardware values, caching each value in static fields after its
 * first lookup. buildDeviceKey joins the Wi-Fi value, the persist.service.bdroid.bdaddr system
 * property, the storage serial from EmmcSerialReader and the serial from SerialNumberReader with
 * '|'. It then scrambles the bytes with chained XOR and Base64-encodes them. The three getters
 * lock this class, while the readers they call take their own locks.
 */
package com.android.data.sdk.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;

public class DeviceIdentifier {
    public static String wifiMac;
    public static String storageSerial;
    public static String deviceSerial;

    /**
     * Asks WifiManager only when the system property gives a zero-length value. That zero-length
     * value is cached, so after a call with a null context later calls return it without retrying.
     * Any exception returns whatever is cached so far, which may be null.
     */
    public static synchronized String getWifiMac(Context context) {
        try {
            if (wifiMac != null) {
                return wifiMac;
            }
            wifiMac = SystemPropReader.get("wlan.lge.wifimac");
            if (wifiMac.length() > 0) {
                return wifiMac;
            }
            if (context == null) {
                return wifiMac;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                return wifiMac;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return wifiMac;
            }
            wifiMac = wifiInfo.getMacAddress();
            return wifiMac;
        } catch (Exception e) {
            return wifiMac;
        }
    }

    public static synchronized String getDeviceSerial() {
        if (deviceSerial != null) {
            return deviceSerial;
        }
        deviceSerial = SerialNumberReader.getSerial();
        return deviceSerial;
    }

    public static synchronized String getStorageSerial() {
        if (storageSerial != null) {
            return storageSerial;
        }
        storageSerial = EmmcSerialReader.getEmmcSerial();
        return storageSerial;
    }

    /**
     * Accepts exactly 12 characters that are not all the same, without checking for hex digits:
     * "000000000000" fails and "a1b2c3d4e5f6" passes.
     */
    public static boolean isValidMac(String strMac) {
        if (strMac == null || strMac.length() != 12) {
            return false;
        }
        char c = strMac.charAt(0);
        for (int i = 1; i < strMac.length(); i++) {
            if (c != strMac.charAt(i)) {
                return true;
            }
        }
        return false;
    }

    public static String buildDeviceKey(Context context) {
        StringBuilder builder = new StringBuilder();
        String wifiMac = getWifiMac(context);
        if (wifiMac != null && (wifiMac = wifiMac.replaceAll("", "").toLowerCase(Locale.getDefault())) != null && isValidMac(wifiMac)) {
            builder.append(wifiMac);
        }

        // Separators are appended even when a value is missing, so each field keeps its position
        // in the key.
        builder.append('|');

        String device = SystemPropReader.get("persist.service.bdroid.bdaddr");
        if (device.length() > 0 && ((device = device.replaceAll("", "").toLowerCase(Locale.getDefault())) != null && isValidMac(device))) {
            builder.append(device);
        }

        builder.append('|');

        String storageSerial = getStorageSerial();
        if (storageSerial != null) {
            builder.append(storageSerial.toLowerCase(Locale.getDefault()));
        }

        builder.append('|');
        String deviceSerial = getDeviceSerial();
        if (deviceSerial != null) {
            builder.append(deviceSerial.toLowerCase(Locale.getDefault()));
        }

        // The three separators always add three characters, so fewer than 4 means all four fields
        // were empty and "|||" is returned unscrambled.
        if (builder.length() < 4) {
            return builder.toString();
        }

        // Chain-XOR the bytes (first one seeded with the length), then Base64-encode
        byte[] guid = builder.toString().getBytes(Charset.defaultCharset());
        int cByteLength = guid.length;
        // Each byte is XORed with the already scrambled byte before it; for "|||x" (0x7C, 0x7C,
        // 0x7C, 0x78) with length 4 the bytes become 0x78, 0x04, 0x78, 0x00.
        guid[0] = (byte) ((byte) (cByteLength & 255) ^ guid[0]);
        for (int i = 1; i < guid.length; i++) {
            guid[i] = (byte) ((guid[i] ^ guid[i - 1]) & 255);
        }
        try {
            // Flag 0 is Base64.DEFAULT, which wraps long output into lines and ends it with a
            // newline.
            return new String(Base64.encode(guid, 0), Charset.defaultCharset());
        } catch (Exception e) {
            return builder.toString();
        }
    }
}
