/*
 * Adds signed authentication headers, through the header hook, to requests bound for the two
 * service domains. Bodies and results pass through unchanged. The signature covers the method, the
 * URL path, the fixed app id and platform, the device id, a random nonce and a timestamp in
 * seconds. It is an HMAC-SHA256 keyed with the app secret from RequestSecurity, and its lowercase
 * hex digest is then encrypted to Base64 by RequestSecurity. One shared instance holds the
 * SecureRandom used for nonces.
 */
package com.selteto.common.net.interceptor;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.selteto.common.net.HttpResponse;
import com.selteto.common.net.RequestSecurity;
import com.selteto.common.util.AppInfoUtil;
import com.selteto.common.util.log.SDKLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureInterceptor implements HttpInterceptor {
    private static final String TAG = "SignatureInterceptor";
    private static final String SIGN_APP_ID = "1001";
    private static final String SIGN_PLATFORM = "Android";
    private static final String HEADER_X_APP_ID = "x_app_id";
    private static final String HEADER_X_NONCE = "x_nonce";
    private static final String HEADER_X_TIMESTAMP = "x_timestamp";
    private static final String HEADER_X_DEVICE_ID = "x_device_id";
    private static final String HEADER_X_PLATFORM = "x_platform";
    private static final String HEADER_X_SIGNATURE = "x_signature";
    private static final SignatureInterceptor INSTANCE = new SignatureInterceptor();
    private static final int NONCE_LENGTH = 32;
    /**
     * These are 62 characters, digits and both letter cases, and each nonce character is drawn
     * uniformly from them.
     */
    private static final char[] NONCE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private final SecureRandom secureRandom = new SecureRandom();

    private SignatureInterceptor() {
    }

    public static SignatureInterceptor getInstance() {
        return INSTANCE;
    }

    @Override
    public byte[] beforeRequest(HttpURLConnection connection, byte[] body) {
        return body;
    }

    @Override
    public void beforeRequestHeaders(String url, String method, ArrayMap<String, String> headers) {
        // Signing is skipped for an empty url or method, null headers, a host outside the two
        // domains, or an empty device id. In each of these cases headers is left unchanged.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method) || headers == null) {
            return;
        }
        if (!shouldSign(url)) {
            return;
        }
        String deviceId = resolveDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            SDKLog.e(TAG, "skip signature because device id is empty");
            return;
        }
        // Every value is computed before any header is written. A failure anywhere, including a
        // null secret or a malformed url, is caught and leaves no partial set of signature
        // headers.
        try {
            String appSecret = RequestSecurity.getAppSecret();
            String xNonce = generateNonce();
            // Seconds since the epoch, truncated: 1234567 ms gives 1234.
            String xTimestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            // The nonce and timestamp in the sign string are the same values sent in the headers,
            // so the string can be rebuilt from the request.
            String signString = buildSignString(method, new URL(url).getPath(), deviceId, xNonce, xTimestamp, appSecret);
            String xSignature = encryptSignature(signString, appSecret);
            headers.put(HEADER_X_APP_ID, SIGN_APP_ID);
            headers.put(HEADER_X_DEVICE_ID, deviceId);
            headers.put(HEADER_X_NONCE, xNonce);
            headers.put(HEADER_X_PLATFORM, SIGN_PLATFORM);
            headers.put(HEADER_X_TIMESTAMP, xTimestamp);
            headers.put(HEADER_X_SIGNATURE, xSignature);
        } catch (Exception e) {
            SDKLog.e(TAG, "generate signature failed: " + e.getMessage());
        }
    }

    @Override
    public HttpResponse.Result afterResponse(HttpURLConnection connection, HttpResponse.Result result) {
        return result;
    }

    @Override
    public HttpResponse.Result onRequestFailure(HttpURLConnection connection, Exception requestFailureException, byte[] requestBody, HttpResponse.Result result) {
        return result;
    }

    private String resolveDeviceId() {
        return AppInfoUtil.getUrlEncodedDeviceId();
    }

    private boolean shouldSign(String url) {
        try {
            String host = new URL(url).getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            // The host is matched by suffix, so subdomains of either domain are signed. A URL that
            // fails to parse is not signed.
            return host.endsWith("cn-service.example") || host.endsWith("global-service.example");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The method is upper-cased and URL-encoded, then joined to the URL-encoded path with no
     * separator, followed by the fields in fixed order and the secret as key. Example: post with
     * /v1/login gives
     * POST%2Fv1%2Flogin&x_app_id=1001&x_device_id=…&x_nonce=…&x_platform=Android&x_timestamp=…&key=secret.
     */
    private String buildSignString(String method, String path, String deviceId, String xNonce, String xTimestamp, String appSecret) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append(urlEncode(method.toUpperCase(Locale.US)));
        builder.append(urlEncode(path));
        builder.append("&").append(HEADER_X_APP_ID).append("=").append(SIGN_APP_ID);
        builder.append("&").append(HEADER_X_DEVICE_ID).append("=").append(deviceId);
        builder.append("&").append(HEADER_X_NONCE).append("=").append(xNonce);
        builder.append("&").append(HEADER_X_PLATFORM).append("=").append(SIGN_PLATFORM);
        builder.append("&").append(HEADER_X_TIMESTAMP).append("=").append(xTimestamp);
        builder.append("&key=").append(appSecret);
        return builder.toString();
    }

    /**
     * The HMAC key is the secret's UTF-8 bytes. The 32-byte digest becomes 64 lowercase hex
     * characters before encryption.
     */
    private String encryptSignature(String signString, String appSecret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] hmacBytes = mac.doFinal(signString.getBytes(StandardCharsets.UTF_8));
        String lowerHex = bytesToHex(hmacBytes);
        return RequestSecurity.encryptAesGcmToBase64(lowerHex);
    }

    private String generateNonce() {
        char[] nonceChars = new char[NONCE_LENGTH];
        for (int i = 0; i < NONCE_LENGTH; i++) {
            nonceChars[i] = NONCE_CHARS[secureRandom.nextInt(NONCE_CHARS.length)];
        }
        return new String(nonceChars);
    }

    /**
     * URLEncoder turns / into %2F and a space into +.
     */
    private String urlEncode(String value) throws Exception {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * %02x prints a byte as its unsigned value in two digits, so -1 gives ff and 10 gives 0a.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }
}
