package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the entry point of the MSA OAID SDK (com.bun.miitmdid), which no Maven registry
 * serves. The device it runs on has no OAID service: InitCert checks the app's certificate for
 * real, and InitSdk then answers "device not supported" (or "cert not initialised" without a valid
 * certificate). It never makes up an identifier and never calls the listener itself for these
 * answers; the caller reports them.
 */
public class MdidSdkHelper {

    private static final String TAG = "MdidSdkHelper";

    /** InitSdk result: the device offers no OAID service. */
    private static final int RESULT_DEVICE_NOT_SUPPORTED = 1008612;
    /** InitSdk result: no certificate was initialised, or it did not pass the check. */
    private static final int RESULT_CERT_ERROR = 1008616;

    private static volatile boolean certValid;
    private static volatile long globalTimeoutMs;

    private MdidSdkHelper() {
    }

    /**
     * Checks the app's PEM certificate text. Returns true when it holds an X.509 certificate that
     * is valid now.
     */
    public static boolean InitCert(Context context, String cert) {
        boolean valid = false;
        if (cert != null && !cert.trim().isEmpty()) {
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(cert.getBytes(StandardCharsets.US_ASCII)));
                certificate.checkValidity();
                valid = true;
            } catch (CertificateException | RuntimeException e) {
                Log.w(TAG, "InitCert: certificate rejected: " + e);
            }
        }
        certValid = valid;
        return valid;
    }

    /**
     * Caps how long a lookup may wait, in milliseconds. The stand-in answers at once.
     */
    public static void setGlobalTimeout(long timeoutMs) {
        globalTimeoutMs = timeoutMs;
    }

    /**
     * Starts the identifier lookup and returns its result code.
     *
     * @param isDev    whether the app runs in development mode (more logging)
     * @param listener told of asynchronous results; this device produces none
     */
    public static int InitSdk(Context context, boolean isDev, boolean option1, boolean option2,
                              boolean option3, IIdentifierListener listener) {
        int code = certValid ? RESULT_DEVICE_NOT_SUPPORTED : RESULT_CERT_ERROR;
        if (isDev) {
            Log.d(TAG, "InitSdk: code " + code + ", timeout " + globalTimeoutMs + " ms");
        }
        return code;
    }
}
