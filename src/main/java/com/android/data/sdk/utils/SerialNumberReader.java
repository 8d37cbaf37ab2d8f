/*
 * Looks for a serial that passes isValidSerial, first in the android_usb iSerial sysfs file and
 * then in a fixed list of system properties tried in order. The first accepted value is cached for
 * the process. When none qualifies, null is returned and nothing is cached, so the next call
 * searches again.
 */
package com.android.data.sdk.utils;

import java.io.File;

public class SerialNumberReader {
    public static String serialCache;

    public static String getSerial() {
        String serial;
        synchronized (SerialNumberReader.class) {
            if (serialCache != null) {
                return serialCache;
            }
            serial = SystemPropReader.readFile(new File("/sys/class/android_usb/android0/iSerial"));
            if (isValidSerial(serial)) {
                serialCache = serial;
                return serialCache;
            }
            String[] builds = new String[]{"ro.serialno", "ro.boot.serialno", "", "gsm.baseband.imei", "gsm.sim.imei", "persist.radio.device.imei", "ro.aliyun.clouduuid", "ril.barcode"};
            int length = builds.length;
            for (int i = 0; i < length; i++) {
                serial = builds[i];
                serial = SystemPropReader.get(serial);
                if (serial.length() != 0) {
                    // Property values are trimmed before the check, unlike the sysfs value read
                    // above.
                    serial = serial.trim();
                    if (isValidSerial(serial)) {
                        serialCache = serial;
                        return serialCache;
                    }
                }
            }

            return null;
        }
    }

    /**
     * True only for a non-empty string with at least two different characters: "0000" and "7" are
     * rejected, "0001" is accepted.
     */
    public static boolean isValidSerial(String serial) {
        if (serial != null && serial.length() != 0) {
            char j = serial.charAt(0);
            for (int i = 1; i < serial.length(); i++) {
                if (j != serial.charAt(i)) {
                    return true;
                }
            }
        }
        return false;
    }
}
