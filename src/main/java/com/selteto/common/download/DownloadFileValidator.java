/*
 * Decides whether a finished download file can be trusted on disk. It checks in order that the
 * file exists as a regular file, that its length equals a positive expected size, and that its
 * digest matches an expected hash whose length names MD5, SHA-1 or SHA-256. A file whose name ends
 * in ".zip" must also open as a readable archive. Most failures return false, but a missing or
 * unrecognised hash passes.
 */
package com.selteto.common.download;

import com.selteto.common.util.log.SDKLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DownloadFileValidator {
    private static final String TAG = "DownloadFileValidator";

    private DownloadFileValidator() {
    }

    /**
     * Returns 0 for a null or empty path, a missing file, a directory or an error. A result of 0
     * therefore cannot tell an empty file from an absent one.
     */
    public static long getFileSize(String path) {
        if (path == null || path.isEmpty()) return 0L;
        try {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                return file.length();
            }
        } catch (Exception e) {
            SDKLog.w(TAG, "getFileSize failed: " + e.getMessage());
        }
        return 0L;
    }

    public static boolean isCompletedFileValid(String path, long expectedSize, String expectedHashOrEtag) {
        if (path == null || path.isEmpty()) return false;
        File file = new File(path);
        if (!file.exists() || !file.isFile()) return false;
        // An expectedSize of 0 or less skips the length check.
        if (expectedSize > 0L && file.length() != expectedSize) {
            return false;
        }
        if (!matchesExpectedHash(file, expectedHashOrEtag)) {
            return false;
        }
        // Files whose names do not end in ".zip" pass at this point without further checks.
        return !looksLikeZip(file.getName()) || isZipReadable(file);
    }

    private static boolean matchesExpectedHash(File file, String expectedHashOrEtag) {
        String expected = normalizeHash(expectedHashOrEtag);
        if (expected.isEmpty()) return true;

        // The algorithm is chosen by length alone. A quoted etag of 32 hex digits is 34 characters
        // long, so it counts as unsupported and the file is accepted without hashing.
        String algorithm = inferAlgorithm(expected);
        if (algorithm == null) {
            SDKLog.w(TAG, "Skip unsupported hash length=" + expected.length() + " for " + file.getAbsolutePath());
            return true;
        }

        String actual = computeHash(file, algorithm);
        // If the file can't be read or hashed, the check fails instead of passing.
        if (actual == null || actual.isEmpty()) {
            return false;
        }
        return expected.equals(actual);
    }

    private static String normalizeHash(String hash) {
        if (hash == null) return "";
        // Lowercasing lets uppercase hex match computeHash, which always emits lowercase.
        return hash.replace(" ", "").trim().toLowerCase(Locale.US);
    }

    private static String inferAlgorithm(String expectedHash) {
        int len = expectedHash.length();
        if (len == 32) return "MD5";
        if (len == 40) return "SHA-1";
        if (len == 64) return "SHA-256";
        return null;
    }

    private static String computeHash(File file, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Formatter treats a negative byte as unsigned, so each byte becomes two digits:
                // 10 gives "0a" and -1 gives "ff".
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            SDKLog.w(TAG, "computeHash failed: " + e.getMessage());
            return null;
        }
    }

    private static boolean looksLikeZip(String filename) {
        return filename != null && filename.toLowerCase(Locale.US).endsWith(".zip");
    }

    private static boolean isZipReadable(File file) {
        // Opening the archive and walking every entry header fails on a truncated or corrupt
        // central directory. Entry data is not decompressed.
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                entries.nextElement();
            }
            return true;
        } catch (Exception e) {
            SDKLog.w(TAG, "Zip validation failed for " + file.getAbsolutePath() + ": " + e.getMessage());
            return false;
        }
    }
}
