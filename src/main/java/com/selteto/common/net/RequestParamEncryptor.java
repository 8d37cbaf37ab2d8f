/*
 * Encrypts request parameter strings with RequestSecurity's AES-GCM routine under a
 * parameter-specific key and prefixes the result with "v1:". The result can optionally be
 * URL-encoded for use in a query or form. Null input is treated as the empty string.
 */
package com.selteto.common.net;

import com.selteto.common.util.log.SDKLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class RequestParamEncryptor {

    private static final String TAG = "RequestParamEncryptor";
    private static final String VERSION_PREFIX = "v1:";
    // 参数加密密钥
    private static final String[] PARAM_ENCRYPTION_SECRET_PARTS = {
            "PARAM_SECRET_PART_1", "PARAM_SECRET_PART_2", "PARAM_SECRET_PART_3", "PARAM_SECRET_PART_4",
            "PARAM_SECRET_PART_5", "PARAM_SECRET_PART_6", "PARAM_SECRET_PART_7", "PARAM_SECRET_PART_8"
    };

    private RequestParamEncryptor() {
    }

    public static String encrypt(String plainText) throws Exception {
        return VERSION_PREFIX + RequestSecurity.encryptAesGcmToBase64(
                plainText == null ? "" : plainText,
                getParamEncryptionSecret()
        );
    }

    public static String encryptUrlEncoded(String plainText) throws Exception {
        return encryptUrlEncoded("", plainText);
    }

    public static String encryptUrlEncoded(String tag, String plainText) throws Exception {
        String safePlainText = plainText == null ? "" : plainText;
        String encrypted = encrypt(safePlainText);
        // Needed because the prefix colon and the Base64 characters '+', '/' and '=' are reserved;
        // URLEncoder turns them into %3A, %2B, %2F and %3D.
        String encoded = URLEncoder.encode(encrypted, StandardCharsets.UTF_8.name());
        if (tag != null && tag.length() > 0) {
            SDKLog.i(TAG, tag + " encrypted, plainLength=" + safePlainText.length()
                    + ", rawCipher=" + encrypted + ", encoded=" + encoded);
        }
        return encoded;
    }

    /**
     * Joins the parts in array order; RequestSecurity then hashes the joined string, so a change
     * to any part changes the key.
     */
    private static String getParamEncryptionSecret() {
        StringBuilder builder = new StringBuilder(32);
        for (String secretPart : PARAM_ENCRYPTION_SECRET_PARTS) {
            builder.append(secretPart);
        }
        return builder.toString();
    }
}
