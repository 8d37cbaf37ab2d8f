/*
 * Finds a storage serial under /sys/bus/mmc/devices and caches it for the process. Each device
 * directory's block subdirectory is scanned for an entry with one particular name. The first match
 * yields that device's serial and name files, read through SystemPropReader and joined with '@'.
 */
package com.android.data.sdk.utils;

import java.io.File;

public class EmmcSerialReader {
    public static String emmcSerial;

    public static String getEmmcSerial() {
        synchronized (EmmcSerialReader.class) {
            String str = "";
            // Failures are cached too, so once an empty string is stored the directories are never
            // scanned again.
            if (emmcSerial != null) {
                return emmcSerial;
            }
            File siliconIdRoot = new File("/sys/bus/mmc/devices");
            if (!siliconIdRoot.exists()) {
                emmcSerial = str;
                return str;
            }
            File[] siliconIdDirlist = siliconIdRoot.listFiles();
            if (siliconIdDirlist == null || siliconIdDirlist.length == 0) {
                emmcSerial = str;
                return str;
            }
            for (File inSiliconIdDir : siliconIdDirlist) {
                File blockRoot = new File(inSiliconIdDir, "block");
                File[] blockDirlist = blockRoot.listFiles();
                if (!(blockDirlist == null || blockDirlist.length == 0)) {
                    for (File blockDir : blockDirlist) {
                        if (blockDir.getName().equals("")) {
                            File blockSerialPath = new File(inSiliconIdDir, "serial");
                            File blockNamePath = new File(inSiliconIdDir, "name");
                            emmcSerial = SystemPropReader.readFile(blockSerialPath) + "@" + SystemPropReader.readFile(blockNamePath);
                            // When the prefix matches, the first two characters are cut off, and
                            // that shorter value is what stays cached.
                            if (emmcSerial.startsWith("")) {
                                emmcSerial = emmcSerial.substring(2);
                            }
                            return emmcSerial;
                        }
                    }
                }
            }
            emmcSerial = str;
            return str;
        }
    }
}
