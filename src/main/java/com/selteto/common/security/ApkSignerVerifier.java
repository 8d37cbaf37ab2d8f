/*
 * Checks that the running package is signed by a known certificate. verifyOrThrow collects SHA-256
 * fingerprints of the package's signer certificates through getCurrentSignerSha256Fingerprints and
 * getSignatures, and passes if any one is in TRUSTED_CERT_SHA256. On failure, reportAndThrow sends
 * a client error event, logs, and throws SecurityException. Fingerprints are built as lowercase
 * hex with no separators, so they compare directly with the trusted set. When the trusted set is
 * empty, the check only logs a warning and returns.
 */
package com.selteto.common.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.selteto.common.helper.EventUtil;
import com.selteto.common.util.log.SDKLog;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class ApkSignerVerifier {

    private static final String TAG = "ApkSignerVerifier";
    private static final String ERROR_TYPE_APK_SIGNER_VERIFY_FAILED = "apkSignerVerifyFailed";

    // Trusted signer fingerprints as lowercase hex without separators.
    private static final Set<String> TRUSTED_CERT_SHA256 = createTrustedCertSha256();

    private ApkSignerVerifier() {
    }

    public static void verifyOrThrow(Context context) {
        if (TRUSTED_CERT_SHA256.isEmpty()) {
            SDKLog.w(TAG, "skip APK signer check because no trusted SHA-256 fingerprints are configured");
            return;
        }

        Set<String> currentFingerprints = getCurrentSignerSha256Fingerprints(context);
        // reportAndThrow never returns, so an empty set stops here; read or hash errors inside
        // getCurrentSignerSha256Fingerprints also arrive here as an empty set.
        if (currentFingerprints.isEmpty()) {
            reportAndThrow("APK signer check failed: no signer certificate found");
        }

        // One matching certificate is enough, even when the package has several signers or a
        // certificate history.
        for (String fingerprint : currentFingerprints) {
            if (TRUSTED_CERT_SHA256.contains(fingerprint)) {
                SDKLog.i(TAG, "APK signer verified");
                return;
            }
        }

        reportAndThrow("APK signer check failed: signer certificate mismatch");
    }

    /**
     * Never throws: any failure while reading or hashing is logged, and whatever was collected so
     * far is returned, possibly empty. The LinkedHashSet drops duplicate fingerprints and keeps
     * signer order.
     */
    public static Set<String> getCurrentSignerSha256Fingerprints(Context context) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        try {
            Signature[] signatures = getSignatures(context);
            if (signatures == null) {
                return result;
            }
            for (Signature signature : signatures) {
                if (signature == null) {
                    continue;
                }
                String fingerprint = sha256(signature.toByteArray());
                if (!TextUtils.isEmpty(fingerprint)) {
                    result.add(fingerprint);
                }
            }
        } catch (Exception e) {
            SDKLog.e(TAG, "read APK signer failed: " + e.getMessage());
        }
        return result;
    }

    private static Signature[] getSignatures(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        PackageInfo packageInfo;
        // API 33 and later use the PackageInfoFlags overload, API 28 to 32 pass the same flag as
        // an int, and older levels fall back to GET_SIGNATURES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES)
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            //noinspection deprecation
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageInfo.signingInfo == null) {
                return new Signature[0];
            }
            // With several signers only the current APK signers are returned; with one signer the
            // whole rotation history is returned, so any earlier certificate in that lineage can
            // match.
            if (packageInfo.signingInfo.hasMultipleSigners()) {
                return packageInfo.signingInfo.getApkContentsSigners();
            }
            return packageInfo.signingInfo.getSigningCertificateHistory();
        }

        //noinspection deprecation
        return packageInfo.signatures == null ? new Signature[0] : packageInfo.signatures;
    }

    private static Set<String> createTrustedCertSha256() {
        LinkedHashSet<String> fingerprints = new LinkedHashSet<>();

        return Collections.unmodifiableSet(fingerprints);
    }

    private static String sha256(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return normalizeFingerprint(bytesToHex(digest.digest(data)));
    }

    /**
     * Strips every non-hex character and lowercases, so "AB:CD" becomes "abcd"; on bytesToHex
     * output it changes nothing.
     */
    private static String normalizeFingerprint(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.US);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // %02x on a byte prints its unsigned value in two digits, so (byte) -1 gives "ff" and
            // 5 gives "05"; a 32-byte digest yields 64 characters.
            builder.append(String.format(Locale.US, "%02x", item));
        }
        return builder.toString();
    }

    private static void reportAndThrow(String message) {
        EventUtil.reportClientError(ERROR_TYPE_APK_SIGNER_VERIFY_FAILED, message);
        SDKLog.e(TAG, message);
        throw new SecurityException(message);
    }
}
