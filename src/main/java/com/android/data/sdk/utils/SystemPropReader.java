/*
 * Reads Android system properties and small text files, and returns trimmed text with "" standing
 * in for null, unset or unreadable values. get first tries the hidden SystemProperties.get through
 * reflection. The lookup runs once under the class lock and is cached in getMethod and
 * getMethodLooked. If that path is unavailable or throws, get falls back to running the getprop
 * command. readFile joins a file's lines with '\n'.
 */
package com.android.data.sdk.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class SystemPropReader {
    /**
     * Cached result of the one-time lookup; it stays null after a failed lookup, and it is read
     * and written only under the class lock.
     */
    private static Method getMethod;
    /**
     * Set before the lookup is tried, so a failed lookup is never repeated; every later call then
     * throws NoSuchMethodException and goes straight to getprop.
     */
    private static boolean getMethodLooked;

    // Returns the system property value, or "" when it is unset or cannot be read; never null
    public static String get(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        String value;
        try {
            value = getByReflection(key);
        } catch (Exception e) {
            // Any exception from the reflection path ends here, including the thrown
            // NoSuchMethodException and an InvocationTargetException from the invoked method.
            value = getByCommand(key);
        }
        // The trim drops surrounding whitespace such as a trailing newline.
        return value == null ? "" : value.trim();
    }

    // Returns the trimmed text of the file, or "" when it is missing or unreadable; never null
    public static String readFile(File file) {
        if (file == null || !file.canRead()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // The separator goes only between lines, so lines "a" and "b" give "a\nb" with no
                // trailing newline.
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
        } catch (IOException e) {
            // Any text read before the error is discarded; the finally block still closes the
            // reader.
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return builder.toString().trim();
    }

    // android.os.SystemProperties.get(String) is hidden, so it is reached by reflection
    private static String getByReflection(String key) throws Exception {
        Method method;
        // The Method is copied to a local under the lock, so the invocation itself runs outside
        // the lock.
        synchronized (SystemPropReader.class) {
            if (!getMethodLooked) {
                getMethodLooked = true;
                try {
                    Class<?> clazz = Class.forName("android.os.SystemProperties");
                    getMethod = clazz.getMethod("get", String.class);
                } catch (Exception | LinkageError e) {
                    getMethod = null;
                }
            }
            method = getMethod;
        }
        if (method == null) {
            throw new NoSuchMethodException("android.os.SystemProperties.get");
        }
        // The target is static, so invoke takes null as its receiver.
        return (String) method.invoke(null, key);
    }

    // Fallback when reflection is blocked: the getprop shell command prints the value, or an empty line
    private static String getByCommand(String key) {
        Process process = null;
        BufferedReader reader = null;
        try {
            // Stderr is merged into the one stream that is read, and only the first line is kept;
            // a nonzero exit value discards it.
            process = new ProcessBuilder("getprop", key).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            process.waitFor();
            return process.exitValue() == 0 && line != null ? line : "";
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception e) {
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (process != null) {
                // This ends the process if it is still running, for example when reading threw
                // before waitFor.
                process.destroy();
            }
        }
    }
}
